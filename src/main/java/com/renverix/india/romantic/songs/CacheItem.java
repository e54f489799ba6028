package com.renverix.india.romantic.songs;

/**
 * One entry of the download cache index. status is what is happening to the url now, saved tells
 * that a downloaded file exists, fileName is that file's name in AudioCacheMap.getDirectory() and
 * progress the played position in percent.
 */
public class CacheItem {
	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public boolean saved;
	public String fileName = "";
	public Status status = Status.NONE;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.saved = saved;
		item.fileName = fileName;
		item.status = status;
		item.progress = progress;
		return item;
	}
}
