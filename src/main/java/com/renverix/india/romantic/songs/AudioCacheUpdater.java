package com.renverix.india.romantic.songs;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY = url, PATH = file) as DOWNLOADED and saved in a cache index
 * file that is not the current one (AUDIO_CACHE_FILENAME), in the foreground and on a worker
 * thread. The map registered under that name is used if there is one, else the file is read.
 * Broadcasts SAVED with the autoplay extras, ERROR, or CANCELLED when torn down first. It runs
 * as the saver does.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
	@Override
	void handle(Intent request) {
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
