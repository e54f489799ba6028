package com.renverix.india.romantic.songs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * A track info lookup, kept by a screen so that it can cancel it. The result reaches the listener
 * on the UI thread; after cancel(true) the listener is not called.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

	/**
	 * Reads the title, artist, album and year tags of the data source that setSource gives a
	 * retriever, and releases the retriever. Null when the source can't be read or has none of them.
	 */
	static TrackInfo readTags(Consumer<MediaMetadataRetriever> setSource) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setSource.accept(retriever);
		} catch (RuntimeException e) {
			// A source that can't be reached or decoded has no tags to show.
			e.printStackTrace();
			release(retriever);
			return (null);
		}
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		release(retriever);
		if ((info.title == null) && (info.artist == null) && (info.album == null)
				&& (info.year == null)) {
			info = null;
		}
		return (info);
	}

	private static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
