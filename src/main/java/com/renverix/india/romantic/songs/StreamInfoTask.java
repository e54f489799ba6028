package com.renverix.india.romantic.songs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file that is not a live stream.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
	private final InfoListener listener;

	public StreamInfoTask(InfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
		} catch (RuntimeException e) {
			// A file that can't be reached or decoded has no tags to show.
			e.printStackTrace();
			release(retriever);
			return (null);
		}
		return (readTags(retriever));
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onInfoLoaded(info);
	}
}
