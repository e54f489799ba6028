/*
 * Closes dialog 3 on Audio572989 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.renverix.india.romantic.songs;

import android.widget.Toast;

final class Audio572989TrackInfoErrorRunnable implements Runnable
{
	final Audio572989 audio;

	Audio572989TrackInfoErrorRunnable(final Audio572989 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
