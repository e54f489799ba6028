package com.renverix.india.romantic.songs;

import android.content.res.AssetFileDescriptor;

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
		TrackInfo info = readTags(retriever -> retriever.setDataSource(asset.getFileDescriptor(),
				asset.getStartOffset(), asset.getLength()));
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
