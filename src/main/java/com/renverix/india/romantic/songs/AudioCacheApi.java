/*
 * Declares the cache operations, each keyed by an item's url: setters for status, progress and
 * saved state, lookups, and requests to download, cancel or delete.
 */
package com.renverix.india.romantic.songs;

public interface AudioCacheApi {
	void setItemStatus(String url, CacheItem.Status status);
	void setItemProgress(String url, int progressPercent);
	void setItemSaved(String url, boolean saved);
	boolean isCached(String url);
	boolean hasItem(String url);
	CacheItem getItem(String url);
	boolean deleteItem(String url);
	boolean downloadItem(String url);
	void cancelDownload(String url);
}
