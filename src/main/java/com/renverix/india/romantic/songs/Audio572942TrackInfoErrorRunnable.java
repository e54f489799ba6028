package com.renverix.india.romantic.songs;

import android.widget.Toast;

/**
 * Closes the track info progress dialog on the given Audio572942 and shows a long toast saying the
 * track info could not be fetched.
 */
final class Audio572942TrackInfoErrorRunnable implements Runnable {
    final Audio572942 audio;

    Audio572942TrackInfoErrorRunnable(Audio572942 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio572942.DIALOG_GET_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
