/*
 * Callback that receives the new cache status for the item at a URL.
 */
package com.renverix.india.romantic.songs;

public interface StatusListener {
	void onItemStatusChanged(String url, CacheItem.Status status);
}
