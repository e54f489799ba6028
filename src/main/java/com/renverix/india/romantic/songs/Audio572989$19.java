package com.renverix.india.romantic.songs;

import android.widget.Toast;

final class Audio572989$19 implements Runnable
{
	final Audio572989 audio;

	Audio572989$19(final Audio572989 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
