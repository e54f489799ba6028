package com.renverix.india.romantic.songs;

final class Audio572989TrackInfoLoadListener implements StatusFetchTask.LoadListener
{
	final AudioItem item;
	final Audio572989 audio;

	Audio572989TrackInfoLoadListener(final Audio572989 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.audio.showTrackInfo(this.item, trackInfo);
	}

	/**
	 * Only these two error codes keep the stream's url as the last bad one; any other code is ignored.
	 */
	@Override
	public final void onError(final String url, final int code) {
		switch (code) {
		case StatusFetchTask.ERROR_UNREACHABLE:
		case StatusFetchTask.ERROR_NOT_A_STATUS_PAGE:
			this.audio.lastBadHtml = url;
			break;
		}
	}
}
