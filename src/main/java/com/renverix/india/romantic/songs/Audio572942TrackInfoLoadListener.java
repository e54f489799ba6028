/*
 * Passes the result of a StatusFetchTask lookup for one audio item to the screen's showTrackInfo.
 * On error it passes null instead, so each outcome reaches that one method.
 */
package com.renverix.india.romantic.songs;

final class Audio572942TrackInfoLoadListener implements StatusFetchTask.LoadListener {
    final Audio572942 audio;
    final AudioItem item;

    Audio572942TrackInfoLoadListener(Audio572942 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo stationInfo) {
        audio.showTrackInfo(item, stationInfo);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only these two error codes keep the stream's url; any error shows the title-only info.
        if (code == StatusFetchTask.ERROR_UNREACHABLE || code == StatusFetchTask.ERROR_NOT_A_STATUS_PAGE) {
            // Overwrites any url kept from an earlier failure, so only the latest one is held.
            audio.lastBadHtml = url;
        }
        audio.showTrackInfo(item, null);
    }
}
