package com.renverix.india.romantic.songs;

import android.widget.Toast;

/**
 * Dismisses the retrieval progress dialog and tells the user the track info is unavailable.
 */
final class Audio572955TrackInfoErrorRunnable implements
Runnable
{
	final
	Audio572955
	outer;

	Audio572955TrackInfoErrorRunnable(
			final Audio572955 activity)
	{
		outer =
				activity;
	}

	@Override
	public final void run()
	{
	//Ensure dialog indicating that track info was being retrieved is dismissed ...
		outer.removeDialog(3);

	//Inform user that track info cannot be retrieved in this instance ...
		Toast
		.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
		.show();
	}
}
