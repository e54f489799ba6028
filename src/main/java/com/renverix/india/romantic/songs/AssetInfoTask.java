package com.renverix.india.romantic.songs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, opened by the screen. The descriptor is closed when the tags have
 * been read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	private final InfoListener listener;

	public AssetInfoTask(InfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
		AssetFileDescriptor asset = assets[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		TrackInfo info = null;
		try {
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
					asset.getLength());
			info = readTags(retriever);
		} catch (RuntimeException e) {
			// An asset that can't be decoded has no tags to show.
			e.printStackTrace();
			release(retriever);
		}
		try {
			asset.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return (info);
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onInfoLoaded(info);
	}
}
