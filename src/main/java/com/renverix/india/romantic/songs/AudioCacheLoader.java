package com.renverix.india.romantic.songs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads a cache index file on a worker thread, one request at a time, registers the map with
 * AudioCacheService.putCacheMap under the file name and broadcasts LOADED; or FILE_NOT_FOUND,
 * ERROR, or CANCELLED when the service is torn down first. The file itself is left in place.
 */
public class AudioCacheLoader extends Service {
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	volatile boolean destroyed;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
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
		boolean mergeAndDelete = request.getBooleanExtra("com.renverix.india.romantic.songs.extra.MERGE_AND_DELETE", false);
		String result = "LOADED";
		AudioCacheMap map = null;
		try {
			map = AudioCacheMap.load(this, filename);
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		if (destroyed) {
			result = "CANCELLED";
		} else if (map != null) {
			// Registered before the broadcast, as the service looks the map up when LOADED arrives.
			AudioCacheService.putCacheMap(filename, map);
		}
		Intent intent = new Intent("com.renverix.india.romantic.songs.AudioCacheLoader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renverix.india.romantic.songs.extra.FILENAME", filename);
		intent.putExtra("com.renverix.india.romantic.songs.extra.MERGE_AND_DELETE", mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
