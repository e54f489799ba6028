package com.renverix.india.romantic.songs;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records a finished download (KEY = url, PATH = file) as DOWNLOADED and saved in a cache index
 * file that is not the current one (AUDIO_CACHE_FILENAME), in the foreground and on a worker
 * thread. The map registered under that name is used if there is one, else the file is read.
 * Broadcasts SAVED with the autoplay extras, ERROR, or CANCELLED when torn down first.
 */
public class AudioCacheUpdater extends Service {
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private volatile boolean destroyed;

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
				update(intent);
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

	private void update(Intent request) {
		String filename = request.getStringExtra("com.renverix.india.romantic.songs.extra.AUDIO_CACHE_FILENAME");
		String url = request.getStringExtra("com.renverix.india.romantic.songs.extra.KEY");
		String path = request.getStringExtra("com.renverix.india.romantic.songs.extra.PATH");
		String result = "SAVED";
		if (destroyed) {
			result = "CANCELLED";
		} else {
			try {
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null) {
					try {
						map = AudioCacheMap.load(this, filename);
					} catch (FileNotFoundException e) {
						map = new AudioCacheMap(null);
					}
				}
				map.setPath(url, path);
				map.setSaved(url, true);
				map.setStatus(url, CacheItem.Status.DOWNLOADED);
				map.save(this, filename);
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent intent = new Intent("com.renverix.india.romantic.songs.AudioCacheUpdater.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renverix.india.romantic.songs.extra.KEY", url);
		if (result.equals("SAVED")) {
			intent.putExtra("com.renverix.india.romantic.songs.extra.PATH", path);
			intent.putExtra("com.renverix.india.romantic.songs.extra.AUTOPLAY", request.getBooleanExtra("com.renverix.india.romantic.songs.extra.AUTOPLAY", false));
			intent.putExtra("com.renverix.india.romantic.songs.extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra("com.renverix.india.romantic.songs.extra.AUTOPLAY_INTENT"));
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
