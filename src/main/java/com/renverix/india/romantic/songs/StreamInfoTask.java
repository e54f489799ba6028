package com.renverix.india.romantic.songs;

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
		return (readTags(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>())));
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onInfoLoaded(info);
	}
}
