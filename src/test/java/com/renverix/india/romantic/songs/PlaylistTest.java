/*
 * Checks Playlist through its builder and resource arrays: build955 makes a list from the four
 * Audio572955 string arrays under a fixed folder path, and each test reads that list or moves its
 * position. The tests cover track order and types, a build with no tracks, next and previous at
 * both ends under every repeat mode, and shuffling, which must keep the playing item current and
 * move it to the front.
 */
package com.renverix.india.romantic.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static final String PATH = "Audio572955/playlist_1012891_800077_572955";

	/**
	 * Each call builds a fresh list from the same four arrays, so two results compare as the same
	 * list; the path set on the builder comes back as the list's folder.
	 */
	static Playlist build955() {
		Context c = RuntimeEnvironment.getApplication();
		Playlist.Builder builder = new Playlist.Builder(c);
		builder.path = PATH;
		return builder.fromResources(c, R.array.Audio572955_track_files, R.array.Audio572955_track_titles,
				R.array.Audio572955_track_descriptions, R.array.Audio572955_track_types).build();
	}

	@Test
	public void builtFromScreenArraysHoldsTracksInOrder() {
		Context c = RuntimeEnvironment.getApplication();
		Playlist p = build955();
		String[] files = c.getResources().getStringArray(R.array.Audio572955_track_files);
		String[] titles = c.getResources().getStringArray(R.array.Audio572955_track_titles);
		// The list must hold one item per entry of the files array, with the title at the same
		// index.
		assertEquals(files.length, p.size());
		for (int i = 0; i < files.length; i++) {
			assertEquals(files[i], p.getItem(i).uri);
			assertEquals(titles[i], p.getItem(i).title);
		}
		// These checks depend on the resource order: the arrays' first entry is an asset and the
		// third a live stream.
		assertEquals(AudioItem.Type.ASSET, p.getItem(0).type);
		assertTrue(p.getItem(2).type.isLiveStream());
		assertEquals(PATH, p.folder);
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.isSameList(build955()));
		assertFalse(p.isSameList(null));
		// Indices outside 0..size-1 give null rather than throwing.
		assertNull(p.getItem(-1));
		assertNull(p.getItem(p.size()));
		// A list with an M3U entry goes through the manager.
		assertTrue(Playlist.isExpandable(c, R.array.Audio572939_track_types, R.array.Audio572939_track_files));
	}

	@Test
	public void builderWithoutTracksGivesEmptyListNamedByPath() {
		Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
		builder.path = PATH;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With no tracks the index is -1 and the title is the path's last segment; next returns
		// false even under ALL_TRACKS, and previous leaves the index at -1.
		Playlist p = builder.build();
		assertEquals(0, p.size());
		assertEquals(-1, p.getCurrentIndex());
		assertEquals(PATH, p.id);
		assertEquals("playlist_1012891_800077_572955", p.title);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
		p.previous();
		assertEquals(-1, p.getCurrentIndex());
	}

	@Test
	public void nextAndPreviousAtBothEndsUnderEachRepeatMode() {
		Playlist p = build955();
		int last = p.size() - 1;
		// Every mode runs on the same list, but each step sets the index first, so no case depends
		// on the one before.
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
			p.repeatMode = mode;
			// Only ALL_TRACKS wraps: next from the last index goes to 0 and returns true, and
			// previous from 0 goes to the last index; the other modes stay where they are and next
			// returns false.
			boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;
			p.setCurrentIndex(last);
			assertEquals(mode.name(), wraps, p.next(Playlist.AdvanceReason.MANUAL));
			assertEquals(mode.name(), wraps ? 0 : last, p.getCurrentIndex());
			p.setCurrentIndex(0);
			p.previous();
			assertEquals(mode.name(), wraps ? last : 0, p.getCurrentIndex());
			// The end of a track repeats it under ONE_TRACK; a tap on next still moves on.
			p.setCurrentIndex(0);
			assertTrue(p.next(Playlist.AdvanceReason.AUTOMATIC));
			assertEquals(mode.name(), mode == Playlist.RepeatMode.ONE_TRACK ? 0 : 1, p.getCurrentIndex());
			p.setCurrentIndex(0);
			assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
			assertEquals(1, p.getCurrentIndex());
		}
	}

	@Test
	public void shuffleKeepsThePlayingItemCurrent() {
		Playlist p = build955();
		// An unshuffled second build serves as the reference contents and order.
		Playlist original = build955();
		p.setCurrentIndex(2);
		AudioItem playing = p.getCurrentItem();
		p.shuffle();
		assertSame(playing, p.getCurrentItem());
		assertEquals(p.getCurrentIndex(), p.indexOf(playing));
		// Sorting both URI arrays checks that shuffle keeps the same items, each once, without
		// asserting any order.
		String[] before = new String[p.size()], after = new String[p.size()];
		for (int i = 0; i < p.size(); i++) {
			before[i] = original.getItemUri(i);
			after[i] = p.getItemUri(i);
		}
		java.util.Arrays.sort(before);
		java.util.Arrays.sort(after);
		assertArrayEquals(before, after);
		// The playing track moved to the front: the same list, but not identical.
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.isSameList(original));
		assertFalse(p.isIdentical(original));
	}
}
