/*
 * Checks the in-memory index of cached audio on its own: setters that add unknown URLs, a status
 * callback that fires only on a change, file names derived from URLs, replacement of a recorded
 * file, and merging two indexes. Each test builds fresh maps, and the events list collects what
 * the status and deletion callbacks report, so the count and order of calls can be asserted.
 */
package com.renverix.india.romantic.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The index rules of AudioCacheMap that AudioCacheService and the screens rely on. */
@RunWith(RobolectricTestRunner.class)
public class CacheMapTest {
	/**
	 * Filled by the callbacks, one string per call; JUnit makes a new instance for each test
	 * method, so every test starts with an empty list.
	 */
	private final List<String> events = new ArrayList<>();

	@Test
	public void settersCreateItemsAndOnlyStatusChangesAreReported() {
		// A null listener is accepted; only the deletion test passes one.
		AudioCacheMap map = new AudioCacheMap(null);
		map.statusCallback = (url, status) -> events.add(url + " " + status);
		map.setProgress("u1", 10);
		map.setStatus("u2", CacheItem.Status.QUEUED);
		// The repeated QUEUED adds no event, because the expected list holds one QUEUED and then
		// one DOWNLOADING.
		map.setStatus("u2", CacheItem.Status.QUEUED);
		map.setStatus("u2", CacheItem.Status.DOWNLOADING);
		assertTrue(map.hasItem("u1"));
		assertFalse(map.isCached("u1"));
		// An entry that has progress but no path, and a URL never seen, both answer an empty path
		// rather than null.
		assertEquals("", map.getPath("u1"));
		assertEquals("", map.getPath("http://host/unknown.mp3"));
		assertEquals(List.of("u2 QUEUED", "u2 DOWNLOADING"), events);
	}

	@Test
	public void aReplacedFileIsDeletedAndReported() throws Exception {
		AudioCacheMap map = new AudioCacheMap((url, path, success) -> events.add(url + " " + path + " " + success));
		new File(map.getDirectory()).mkdirs();
		// The same URL is asked for twice. The first name comes from the last path segment, with
		// the query dropped and the percent sign turned into an underscore.
		String first = map.createPath("http://host/a%20song.mp3?x=1");
		new File(first).createNewFile();
		map.setPath("u", first);
		String second = map.createPath("http://host/a%20song.mp3?x=1");
		assertEquals(new File(map.getDirectory(), "a_20song.mp3").getPath(), first);
		// The second request gets a -1 suffix before the extension, because the first name is
		// already taken.
		assertEquals(new File(map.getDirectory(), "a_20song-1.mp3").getPath(), second);
		map.setPath("u", second);
		// Recording a new path for the same URL deletes the old file and reports it once, with
		// success true.
		assertFalse(new File(first).exists());
		assertEquals(List.of("u " + first + " true"), events);
	}

	@Test
	public void mergeKeepsOwnEntriesAndLetsTheOtherMapWin() {
		AudioCacheMap map = new AudioCacheMap(null);
		AudioCacheMap other = new AudioCacheMap(null);
		map.setStatus("mine", CacheItem.Status.READY);
		map.setStatus("both", CacheItem.Status.QUEUED);
		other.setStatus("both", CacheItem.Status.DOWNLOADED);
		// Only other marks the shared URL as saved, so isCached being true after the merge shows
		// that other's entry won; mine exists only in map and survives.
		other.setSaved("both", true);
		map.mergeFrom(other);
		assertEquals(CacheItem.Status.READY, map.getStatus("mine"));
		assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("both"));
		assertTrue(map.isCached("both"));
	}
}
