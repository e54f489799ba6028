/*
 * Passes StatusFetchTask callbacks on to Audio572939. Loaded track info goes to showTrackInfo
 * together with the audio item, and on certain errors the url is stored in lastBadHtml.
 */
package com.renverix.india.romantic.songs;

final class TrackInfoLoadListener implements StatusFetchTask.LoadListener {
    final Audio572939 audio; final AudioItem audioItem;

    TrackInfoLoadListener(Audio572939 audio, AudioItem audioItem) {
        this.audio = audio; this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackStatus) {
        audio.showTrackInfo(audioItem, trackStatus);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two codes keep the url; other errors are dropped silently.
        if (errorCode == StatusFetchTask.ERROR_UNREACHABLE || errorCode == StatusFetchTask.ERROR_NOT_A_STATUS_PAGE)
            audio.lastBadHtml = url;
    }
}
