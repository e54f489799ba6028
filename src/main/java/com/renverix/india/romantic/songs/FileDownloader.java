/*
 * Downloads run on a single worker thread in the order their start intents arrive. Cancel intents
 * are handled at once on the main thread, where onStartCommand records their cancel time. Intents
 * without an action are downloads; download streams the HTTP body into the file and checks that
 * cancel time before each buffer write. It sends throttled progress and then one outcome
 * broadcast, all built by event. Each queued task ends with stopSelf(startId), so the service
 * lasts until the last start request has been worked off.
 */
package com.renverix.india.romantic.songs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP on a worker thread, one download at a time, and
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with FROM_URI and
 * AUDIO_CACHE_FILENAME. The CANCEL action stops the download of its url that was requested before
 * the cancel. A cancelled or failed download leaves no file.
 */
public class FileDownloader extends Service {
	private static final String EXTRA = "com.renverix.india.romantic.songs.extra.";
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * With one thread, a cancel's own queued task would wait behind the running download, so it
	 * carries no work besides stopSelf.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/** url to the time of its last cancel */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if ("com.renverix.india.romantic.songs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Taken here, so that it reaches the download the worker is running.
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// Cancel intents are still queued, so their stopSelf(startId) runs in order with
				// the downloads.
				if (intent.getAction() == null) {
					download(intent);
				}
				// stopSelf with a start id stops the service only if no later start request has
				// come in, so a queued download keeps it alive.
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}

	/**
	 * A cancel counts only for requests made at or before it. A cancel at 100 stops a request
	 * stamped 90 or 100, but not one stamped 120 that came after it. A missing TIMESTAMP reads as
	 * 0.
	 */
	private boolean isCancelled(String url, long requestTime) {
		Long cancelTime = cancelTimes.get(url);
		return cancelTime != null && cancelTime >= requestTime;
	}

	private void download(Intent request) {
		String url = request.getStringExtra(EXTRA + "FROM_URI");
		String path = request.getStringExtra(EXTRA + "TO_PATH");
		long requestTime = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
		ArrayList<String> refusedTypes = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
		File file = new File(path);
		HttpURLConnection connection = null;
		String error = null;
		// A download cancelled while it waited in the queue never opens a connection.
		boolean cancelled = isCancelled(url, requestTime);
		try {
			if (!cancelled) {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				int code = connection.getResponseCode();
				String type = connection.getContentType();
				// Only the media type counts, without parameters such as the charset.
				type = (type == null ? "" : type.replaceAll(";.*$", "").trim().toLowerCase());
				if (code != HttpURLConnection.HTTP_OK) {
					error = "HTTP " + code + " " + url;
				} else if (refusedTypes != null && refusedTypes.contains(type)) {
					error = "Refused " + type + " from " + url;
				} else {
					// getContentLength gives -1 when the size is unknown, so a TOTAL_BYTES of 0
					// means unknown.
					long total = Math.max(connection.getContentLength(), 0);
					long done = 0;
					// Starting one interval in the past makes the first chunk send PROGRESS at
					// once.
					long lastProgress = -PROGRESS_INTERVAL_MILLIS;
					send(request, "DOWNLOADING", true);
					try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
						byte[] buffer = new byte[16384];
						for (int count; (count = in.read(buffer)) != -1; ) {
							// The check runs before every write, so a cancel takes effect within
							// one 16384-byte read.
							if (isCancelled(url, requestTime)) {
								cancelled = true;
								break;
							}
							out.write(buffer, 0, count);
							done += count;
							if (SystemClock.elapsedRealtime() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
								lastProgress = SystemClock.elapsedRealtime();
								Intent progress = event(request, "PROGRESS", true);
								progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
								progress.putExtra(EXTRA + "TOTAL_BYTES", total);
								LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
							}
						}
					}
				}
			}
		} catch (IOException e) {
			// Failures to connect, read or open the output file all end up here and become the
			// ERROR message.
			error = e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// The streams are already closed by try-with-resources, so the partial file can be
		// deleted. On an HTTP or type refusal no file was opened, and the delete has nothing to
		// remove.
		if (cancelled || error != null) {
			file.delete();
			if (cancelled) {
				send(request, "CANCELLED", false);
			} else {
				Intent intent = event(request, "ERROR", false);
				intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			}
		} else {
			Intent intent = event(request, "DOWNLOADED", true);
			intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	/**
	 * CANCELLED and ERROR leave out TO_PATH, since their file has just been deleted.
	 */
	private Intent event(Intent request, String name, boolean withPath) {
		Intent intent = new Intent("com.renverix.india.romantic.songs.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		if (withPath) {
			intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		}
		return intent;
	}

	private void send(Intent request, String name, boolean withPath) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(event(request, name, withPath));
	}
}
