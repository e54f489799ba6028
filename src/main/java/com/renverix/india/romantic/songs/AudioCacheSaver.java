package com.renverix.india.romantic.songs;

import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to that index file;
 * broadcasts SAVED, ERROR, or CANCELLED when the service is torn down first. It runs as the loader
 * does, in the foreground.
 */
public class AudioCacheSaver extends AudioCacheLoader {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so this has to come within seconds.
		Notification notification = new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.audio_manager_notification_channel))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
		startForeground(NotificationIds.next(), notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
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
