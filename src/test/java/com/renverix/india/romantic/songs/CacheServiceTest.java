/*
 * Runs AudioCacheService end to end against a local HTTP server. A test sends intents, or calls
 * the service object taken from its binder, then starts by hand each helper service the cache
 * service asked the system for (downloader, saver, loader, updater). It then drains the main
 * looper until the expected local broadcasts arrive. setUp builds the server, the broadcast
 * recorder and the service in that order; tearDown unblocks slow responses and unregisters the
 * named cache maps, so no test sees another's index.
 */
package com.renverix.india.romantic.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** AudioCacheService driven through its intents and binder, with its helper services run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
	/**
	 * Prefix of every action, extra and broadcast name the service uses.
	 */
	private static final String P = "com.renverix.india.romantic.songs.";
	/**
	 * 40000 zero bytes, sent in two writes so that a slow response can pause between them.
	 */
	private static final byte[] SONG = new byte[40000];

	private Application app;
	private HttpServer server;
	private String base;
	/**
	 * Written on the server's thread and read on the test thread, hence volatile.
	 */
	private volatile String acceptHeader;
	/**
	 * Holds back the rest of a ?slow response until it is counted down. It has a single count, so
	 * once it is down, later slow requests run straight through.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final List<String> broadcasts = new ArrayList<>();
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system choose a free port, and base is built from the port it gave.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> {
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, SONG.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// The first 1000 bytes are sent and flushed before any wait, so the client is
				// already receiving when a slow request pauses.
				out.write(SONG, 0, 1000);
				out.flush();
				// /song.mp3?slow waits here until the test has cancelled
				if ("slow".equals(exchange.getRequestURI().getQuery())) {
					release.await(10, TimeUnit.SECONDS);
				}
				out.write(SONG, 1000, SONG.length - 1000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.createContext("/page.html", exchange -> {
			byte[] page = "<html>Not found</html>".getBytes();
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED" }) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts are recorded in arrival order: status changes as status:<STATUS>, so
				// a test can wait for one given status, and the others by bare name such as
				// DOWNLOADED.
				String action = intent.getAction().replace(P + "AudioCache.broadcast.", "");
				broadcasts.add(action.equals("STATUS_CHANGE") ? "status:" + intent.getStringExtra(P + "extra.STATUS") : action);
			}
		}, filter);
		// The service is created last, so the recorder already listens for anything the service
		// sends while it is created.
		startCacheService();
	}

	@After
	public void tearDown() {
		// Counting down frees any server thread still held in a slow response, so no handler stays
		// blocked after the test.
		release.countDown();
		server.stop(0);
		for (String name : new String[] { "audio_cache.dat", "a.dat", "b.dat" }) {
			// Maps registered by name live outside any one service instance; clearing the three
			// names used here keeps one test's index out of the next.
			AudioCacheService.putCacheMap(name, null);
		}
	}

	/** A new service, reached through its binder as the screens reach it. */
	private void startCacheService() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// onBind returns a ServiceBinder whose serviceReference yields the service itself;
		// create() has run first, so the service is set up before it is bound.
		ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent());
		service = (AudioCacheService) binder.serviceReference.get();
	}

	private void send(String action, String extra, String value) {
		// Each call delivers one start command with start id 1 through the same controller, as a
		// startService from a screen would.
		controller.withIntent(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(P + "extra." + extra, value)).startCommand(0, 1);
	}

	/** Starts the next helper service of this type that the cache service asks for, as the system would. */
	private <T extends Service> ServiceController<T> runStarted(Class<T> type) throws InterruptedException {
		Intent[] started = new Intent[1];
		waitFor(() -> {
			// getNextStartedService removes the intent it returns, so started intents of other
			// types are dropped while this waits. The loop polls until the cache service has asked
			// for the wanted type.
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null && type.getName().equals(intent.getComponent().getClassName())) {
				started[0] = intent;
			}
			return started[0] != null;
		});
		// The helper is built with the very intent the cache service sent, so it gets the same
		// action and extras.
		return Robolectric.buildService(type, started[0]).create().startCommand(0, 1);
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls for up to ten seconds. Each round sleeps 10 ms and then runs the queued
		// main-looper work, which is where local broadcasts are delivered; on a timeout the
		// failure lists the broadcasts heard so far.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out; broadcasts " + broadcasts);
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private File download(String url) throws Exception {
		send("DOWNLOAD", "FROM_URI", url);
		runStarted(FileDownloader.class);
		waitFor(() -> broadcasts.contains("DOWNLOADED"));
		// The service resolves the item's fileName to a full path; the returned file is used for
		// content and location checks.
		return new File(service.getItemPath(service.getItem(url).fileName));
	}

	@Test
	public void downloadKeepsTheFileInTheCacheAndMarksTheItem() throws Exception {
		String url = base + "song.mp3";
		File file = download(url);
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
		// The downloader asked for audio content in its Accept header.
		assertEquals("audio/*", acceptHeader);
		CacheItem item = service.getItem(url);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.saved);
		assertTrue(service.isCached(url));
	}

	@Test
	public void htmlAnswerEndsInErrorWithoutAFile() throws Exception {
		String url = base + "page.html";
		send("DOWNLOAD", "FROM_URI", url);
		runStarted(FileDownloader.class);
		waitFor(() -> broadcasts.contains("ERROR"));
		assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
		assertFalse(service.isCached(url));
		// Although the reply has status 200, its text/html type ends the download in ERROR and
		// leaves the audio directory empty.
		assertEquals(0, new File(app.getCacheDir(), "audio").list().length);
	}

	@Test
	public void cancelDuringADownloadEndsInCancelled() throws Exception {
		String url = base + "song.mp3?slow";
		send("DOWNLOAD", "FROM_URI", url);
		ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class);
		// Waiting for DOWNLOADING makes the cancel land during the transfer, while the server
		// holds back the rest of the body.
		waitFor(() -> broadcasts.contains("DOWNLOADING"));
		service.cancelDownload(url);
		// cancelDownload asks the system to start the downloader again; that intent reaches the
		// running downloader as start id 2, as a second startService would.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// Only now may the server finish the body, after the cancel is in place.
		release.countDown();
		waitFor(() -> broadcasts.contains("status:CANCELLED"));
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
		assertEquals(0, new File(app.getCacheDir(), "audio").list().length);
	}

	@Test
	public void offlineDownloadLeavesNoNotification() throws Exception {
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// With no active network, download returns false and no notification is posted.
		assertFalse(service.download(base + "song.mp3?offline", false, false, null));
		assertEquals(0, shadowOf(notifications).size());
		shadowOf(connectivity).setActiveNetworkInfo(online);
		// After the network is restored, a full download also leaves no notification behind.
		download(base + "song.mp3");
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void deleteRemovesTheFileOffline() throws Exception {
		String url = base + "song.mp3";
		File file = download(url);
		// Only a local file is deleted
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		send("DELETE", "FROM_URI", url);
		waitFor(() -> broadcasts.contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		// The delete runs with the network off; the item stays in the index as READY but is no
		// longer cached.
		assertEquals(CacheItem.Status.READY, service.getItem(url).status);
	}

	@Test
	public void downloadBeforeTheFirstCacheFileIsRecorded() throws Exception {
		String url = base + "song.mp3?slow";
		send("DOWNLOAD", "FROM_URI", url);
		runStarted(FileDownloader.class);
		// The first cache file is selected while the download is still in flight, and the finished
		// download must still be recorded in the index that is now current.
		service.selectCacheFile("a.dat");
		release.countDown();
		waitFor(() -> broadcasts.contains("DOWNLOADED"));
		assertTrue(service.isCached(url));
	}

	@Test
	public void downloadForAFileNoLongerCurrentIsRecordedThere() throws Exception {
		String url = base + "song.mp3?slow";
		service.selectCacheFile("a.dat");
		send("DOWNLOAD", "FROM_URI", url);
		runStarted(FileDownloader.class);
		// Switching to b.dat mid-download: the result belongs to a.dat, so the service starts
		// AudioCacheUpdater to record it there, and the item never appears in the current index.
		service.selectCacheFile("b.dat");
		release.countDown();
		runStarted(AudioCacheUpdater.class);
		waitFor(() -> broadcasts.contains("DOWNLOADED"));
		// Reading a.dat through AudioCacheMap.load shows that the downloaded and saved state was
		// written for that file.
		CacheItem item = AudioCacheMap.load(app, "a.dat").getItem(url);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.saved);
		assertTrue(new File(service.getItemPath(item.fileName)).exists());
		assertFalse(service.hasItem(url));
	}

	@Test
	public void downloadThatFailsAfterASwitchEndsItsNotification() throws Exception {
		String url = base + "page.html";
		service.selectCacheFile("a.dat");
		send("DOWNLOAD", "FROM_URI", url);
		service.selectCacheFile("b.dat");
		runStarted(FileDownloader.class);
		// The failing download belongs to a.dat but runs after the switch to b.dat; once it is no
		// longer pending, its notification must be gone too.
		waitFor(() -> !service.isPending(url));
		assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
	}

	@Test
	public void deleteThatEndsAfterASwitchAndDestroyMarksTheItemInItsOwnMap() throws Exception {
		service.selectCacheFile("a.dat");
		String url = base + "song.mp3";
		File file = download(url);
		assertTrue(service.deleteItem(url));
		service.selectCacheFile("b.dat");
		// Destroying the service right after the switch must not lose the pending delete. DELETED
		// still arrives, the file is gone, and a.dat's map, not b.dat's, holds the item as READY
		// and unsaved.
		controller.destroy();
		waitFor(() -> broadcasts.contains("DELETED"));
		assertFalse(file.exists());
		CacheItem item = AudioCacheService.getCacheMap("a.dat").getItem(url);
		assertEquals(CacheItem.Status.READY, item.status);
		assertFalse(item.saved);
		assertFalse(AudioCacheService.getCacheMap("b.dat").hasItem(url));
	}

	@Test
	public void savedIndexLoadsIntoANewService() throws Exception {
		String url = base + "song.mp3";
		File file = download(url);
		// Setting progress to 42 just before the save checks that progress survives the round
		// trip, not only the status.
		service.setItemProgress(url, 42);
		send("SAVE_CACHE", "FILENAME", "audio_cache.dat");
		runStarted(AudioCacheSaver.class);
		waitFor(() -> broadcasts.contains("SAVED"));
		controller.destroy();
		// A new process has no maps registered
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		// Old start requests are cleared, so runStarted below picks up the new service's loader
		// and not a leftover saver request.
		shadowOf(app).clearStartedServices();

		startCacheService();
		send("LOAD_CACHE", "FILENAME", "audio_cache.dat");
		// LOAD_CACHE is sent before audio_cache.dat is selected as the current file.
		service.selectCacheFile("audio_cache.dat");
		runStarted(AudioCacheLoader.class);
		waitFor(() -> broadcasts.contains("LOADED"));
		CacheItem item = service.getItem(url);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.saved);
		assertEquals(42, item.progress);
		// The reloaded entry resolves to the same file path the download wrote.
		assertEquals(file.getPath(), service.getItemPath(item.fileName));
	}
}
