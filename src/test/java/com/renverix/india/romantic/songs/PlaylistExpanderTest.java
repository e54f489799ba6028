/*
 * Drives Playlist.PlaylistExpander directly. Tracks from resource arrays and from a local HTTP
 * server are added, and build() replaces each playlist-type entry with the tracks of its M3U list
 * while keeping the blank list's id and folder. It also checks the two ways build() can give null,
 * a list that fails to fetch and a cancel, and that isCancelled tells them apart. The second test
 * races cancel against a build blocked on a remote list a hundred times.
 */
package com.renverix.india.romantic.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {
	/**
	 * The folder path a screen gives its blank list; the expanded list must keep it as its folder.
	 */
	private static final String PATH = "Audio572939/playlist_1012891_800077_572939";

	@Test
	public void m3uEntriesReplaceThePlaylistEntryAndKeepTheId() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Resources res = c.getResources();
		// The blank list the screen hands to the manager before expanding.
		Playlist.Builder builder = new Playlist.Builder(c);
		builder.path = PATH;
		Playlist blank = builder.build();

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/lists/remote.m3u", exchange -> {
			// One M3U entry with a relative path, so the test can see it resolved against the
			// list's own URL.
			byte[] body = "#EXTM3U\n#EXTINF:12,Remote Song\nsongs/remote.wav\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
			// Built from the blank list's id and title, so the result can be compared with the
			// blank list through isSameList.
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(blank.id, blank.title);
			expander.addTracks(res.getStringArray(R.array.Audio572939_track_files),
					res.getStringArray(R.array.Audio572939_track_titles),
					res.getStringArray(R.array.Audio572939_track_descriptions),
					res.getStringArray(R.array.Audio572939_track_types));
			// A remote M3U given as a playlist-type track; its entry takes its title from the
			// EXTINF line and its description from the array passed here.
			expander.addTracks(new String[] {base + "remote.m3u"}, new String[] {"Remote"}, new String[] {"From the test"},
					new String[] {"playlist"});
			Playlist p = expander.build();
			assertTrue(expander.isFinished());
			assertTrue(p.isSameList(blank));
			assertEquals(PATH, p.folder);
			// asset, the two entries of the asset M3U, url, the entry of the remote M3U
			assertEquals(5, p.size());
			assertEquals("track_1.wav", p.getItemUri(0));
			assertEquals("track_2.wav", p.getItemUri(1));
			assertEquals("Evening Song", p.getItem(1).title);
			assertTrue(p.getItem(1).isAsset());
			// A url-type track keeps its absolute address and is cacheable.
			assertEquals("http://localhost:8000/Audio572939/playlist_1012891_800077_572939/track_4.wav", p.getItemUri(2));
			assertTrue(p.getItem(2).isCacheable());
			assertEquals("Starlight Song", p.getItem(3).title);
			assertEquals(base + "songs/remote.wav", p.getItemUri(4));
			assertEquals("Remote Song", p.getItem(4).title);
			assertEquals("From the test", p.getItem(4).description);

			// A list that can't be fetched fails the expansion.
			Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander(blank.id, blank.title);
			// Titles and descriptions may be null here.
			failing.addTracks(new String[] {base + "missing.m3u"}, null, null, new String[] {"playlist"});
			assertNull(failing.build());
			// A fetch failure gives null without marking the expander cancelled, so a caller can
			// tell a failure from a cancel.
			assertFalse(failing.isCancelled());

			Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander(blank.id, blank.title);
			cancelled.addTracks(new String[] {base + "remote.m3u"}, null, null, new String[] {"playlist"});
			// A cancel made before build makes build return null, with isCancelled true.
			cancelled.cancel();
			assertNull(cancelled.build());
			assertTrue(cancelled.isCancelled());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void cancelWhileARemoteListIsAwaitedAlwaysEndsCancelled() throws Exception {
		Semaphore requested = new Semaphore(0);
		CountDownLatch release = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every handler blocks until the test ends, so each needs its own thread; on the server's
		// single default thread the second request would never be answered.
		server.setExecutor(Executors.newCachedThreadPool());
		// A list that answers only when the test ends
		server.createContext("/slow.m3u", exchange -> {
			requested.release();
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.m3u";
			// Repeated a hundred times, so cancels landing at different moments of the blocked
			// fetch are exercised.
			for (int i = 0; i < 100; i++) {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
				expander.addTracks(new String[] {url}, null, null, new String[] {"playlist"});
				FutureTask<Playlist> worker = new FutureTask<>(expander::build);
				new Thread(worker).start();
				// The handler has been reached, so build is waiting on the server when cancel is
				// called.
				assertTrue(requested.tryAcquire(10, TimeUnit.SECONDS));
				expander.cancel();
				// An exception on the worker fails get()
				assertNull(worker.get(10, TimeUnit.SECONDS));
				assertTrue(expander.isCancelled());
			}
		} finally {
			release.countDown();
			server.stop(0);
		}
	}
}
