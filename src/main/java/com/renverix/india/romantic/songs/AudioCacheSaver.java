package com.renverix.india.romantic.songs;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the map that AudioCacheService registered under a file name to that index file, in the
 * foreground and on a worker thread, one request at a time; broadcasts SAVED, ERROR, or CANCELLED
 * when the service is torn down first.
 */
public class AudioCacheSaver extends Service {
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	volatile boolean destroyed;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// Started with startForegroundService, so this has to come within seconds.
		Notification notification = new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
		startForeground(NotificationIds.next(), notification);
		worker.execute(new Runnable() {
			@Override
			public void run() {
				handle(intent);
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		worker.shutdown();
		super.onDestroy();
	}

	/** Runs on the worker thread. */
	void handle(Intent request) {
		String filename = request.getStringExtra("com.renverix.india.romantic.songs.extra.FILENAME");
		String result = "SAVED";
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		if (destroyed) {
			result = "CANCELLED";
		} else if (map == null) {
			result = "ERROR";
		} else {
			try {
				map.save(this, filename);
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent intent = new Intent("com.renverix.india.romantic.songs.AudioCacheSaver.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renverix.india.romantic.songs.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
