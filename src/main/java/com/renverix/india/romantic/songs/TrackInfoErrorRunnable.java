/*
 * Runnable that dismisses the track-info progress dialog on Audio572939 and shows a long toast
 * saying track info could not be fetched.
 */
package com.renverix.india.romantic.songs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio572939 audio;

    TrackInfoErrorRunnable(Audio572939 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio572939.DIALOG_GET_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
