package com.renverix.india.romantic.songs;

/**
 * Shows the item's details with artist, title, album and year left blank.
 */
final class Audio572955ClearTrackInfoRunnable implements
Runnable
{
	final
	Audio572955
	outer;

	final
	AudioItem item;

	Audio572955ClearTrackInfoRunnable(
			final Audio572955 activity,
			final AudioItem audioItem)
	{
		outer =
				activity;

		item =
				audioItem;
	}

	@Override
	public final void run()
	{
//Ensure dialog indicating that track info was being retrieved is dismissed ...
		outer.removeDialog(3);

//Ensure all previous dialogs are dismissed ...
		outer.cancelExistingDialogs();

		// This refresh runs before the fields below are set and before the ready flag, so it
		// reflects the earlier state.
		outer.updateSeekBar();

//Store the item's source ...
		outer.trackSource =
				item.title;

		outer.trackArtist = "";
		outer.trackTitle = "";
		outer.trackAlbum = "";
		outer.trackYear = "";

		outer.trackShoutcast
		=
				"";
		outer.trackDescription =
				item.description;

		outer.formatTrackDetails();

		outer.showingTrackInfo = true;

		outer.showDialog(2);
	}
}
