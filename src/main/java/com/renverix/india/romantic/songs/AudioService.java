package com.renverix.india.romantic.songs;

/**
 * TEMPORARY stand-in so the playlist model compiles before the real service lands: only the
 * PlayerState that Playlist.playerState needs. The real AudioService replaces this file.
 */
public class AudioService {
	public enum PlayerState { Preparing, Playing, Paused, Stopped }
}
