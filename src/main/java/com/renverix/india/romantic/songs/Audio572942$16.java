package com.renverix.india.romantic.songs;

final class Audio572942$16 implements StatusFetchTask.LoadListener {
    final Audio572942 audio;
    final AudioItem item;

    Audio572942$16(Audio572942 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo stationInfo) {
        Audio572942.access$3100(audio, item, stationInfo);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -3 and -1 keep the returned text; any error shows the title-only info.
        if (n == -3 || n == -1) {
            audio.lastBadHtml = s;
        }
        Audio572942.access$3100(audio, item, null);
    }
}
