/*
 * Round-trips a playlist through Playlist.PlaylistLoader: save writes the list with its current
 * index, shuffle mode, player state and a save time to a named file, and load followed by
 * toPlaylist rebuilds it. A loader whose state is already CANCELLED gives no list and keeps a zero
 * timestamp.
 */
package com.renverix.india.romantic.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {
	@Test
	public void saveThenLoadGivesTheSameListIndexAndSaveTime() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Playlist saved = PlaylistTest.build955();
		// The index, shuffle mode and player state are set to values the test can recognise after
		// reloading.
		saved.setCurrentIndex(2);
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.playerState = AudioService.PlayerState.Paused;
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(saved);
		saver.save(c, "Audio572955_playlist.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(c, "Audio572955_playlist.json");
		Playlist loaded = loader.toPlaylist(c);
		assertEquals(saver.timestamp, loader.timestamp);
		// The save time is wall-clock time taken at save, so it lies within a minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
		assertTrue(loaded.isIdentical(saved));
		assertEquals(2, loaded.getCurrentIndex());
		// The description and live-stream type of item 2 are checked field by field.
		assertEquals(saved.getItem(2).description, loaded.getItem(2).description);
		assertTrue(loaded.getItem(2).type.isLiveStream());
		assertEquals(saved.folder, loaded.folder);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(AudioService.PlayerState.Paused, loaded.playerState);
	}

	// A missing file is PlaylistManagerTest's: the managers answer NOT_FOUND on the loader's FileNotFoundException
	@Test
	public void cancelledLoadStops() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		new Playlist.PlaylistLoader(PlaylistTest.build955()).save(c, "list.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// With the state set to CANCELLED before load, load yields no list and the timestamp stays
		// 0.
		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		loader.load(c, "list.json");
		assertTrue(loader.isCancelled());
		assertNull(loader.toPlaylist(c));
		assertEquals(0, loader.timestamp);
	}
}
