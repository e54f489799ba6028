/*
 * Runs StatusFetchTask against a local HTTP server that serves the page field at /7.html, and
 * records each listener callback in results. Each task is given a /stream URL on that server, and
 * only /7.html answers with the page, so the tests expect the status page to be fetched from
 * there. The task parses the page into TrackInfo or reports an error code, and run idles the main
 * looper after waiting for the background work so the callback is delivered.
 */
package com.renverix.india.romantic.songs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private HttpServer server;
	/**
	 * volatile because the server's handler thread reads it while the test thread sets it.
	 */
	private volatile String page;
	/**
	 * Holds TrackInfo objects or "url code" strings, in callback order.
	 */
	private final List<Object> results = new ArrayList<>();

	private final StatusFetchTask.LoadListener loadListener = new StatusFetchTask.LoadListener() {
		@Override
		public void onTrackInfo(TrackInfo info) {
			results.add(info);
		}

		@Override
		public void onError(String url, int code) {
			results.add(url + " " + code);
		}
	};

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String streamUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	/**
	 * get waits up to ten seconds for the background work, but the result is posted to the main
	 * looper, so results fill only after the idle.
	 */
	private void run(AsyncTask<?, ?, TrackInfo> task) throws Exception {
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusPageGivesTheStreamsTrackInfo() throws Exception {
		// The body's comma fields map in order: 12 current, 1 status, 40 peak, 100 max, 11 unique,
		// 128 bitrate; the rest, commas included, is the song title.
		page = "<html><head></head><body>12,1,40,100,11,128,Artist - Song, Live</body></html>";
		run(new StatusFetchTask(loadListener).execute(streamUrl()));

		TrackInfo info = (TrackInfo) results.get(0);
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(40, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(11, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist - Song, Live", info.getSongTitle());
		assertEquals(1, results.size());
	}

	@Test
	public void badPageAndClosedPortGiveErrorWithTheUrl() throws Exception {
		page = "<html><body>Not found</body></html>";
		run(new StatusFetchTask(loadListener).execute(streamUrl()));

		int closedPort;
		// Binding port 0 and then closing the socket gives a port that is free, so nothing answers
		// there.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String closedUrl = "http://127.0.0.1:" + closedPort + "/stream";
		run(new StatusFetchTask(loadListener).execute(closedUrl));

		// A page without the fields gives code -1 and a refused connection gives -3; both report
		// the stream URL that was given, not the page URL.
		assertEquals(List.of(streamUrl() + " -1", closedUrl + " -3"), results);
	}

	@Test
	public void cancelledTaskCallsNothingBack() throws Exception {
		page = "<html><body>1,1,1,1,1,1,Song</body></html>";
		AsyncTask<String, Void, TrackInfo> task = new StatusFetchTask(loadListener).execute(streamUrl());
		// The fetch has ended but its result is not yet delivered when the wait dialog is cancelled
		task.get(10, TimeUnit.SECONDS);
		// The cancel comes after get but before the idle, so when the posted completion runs the
		// task is cancelled, and AsyncTask then skips onPostExecute and neither listener method is
		// called.
		task.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of(), results);
	}
}
