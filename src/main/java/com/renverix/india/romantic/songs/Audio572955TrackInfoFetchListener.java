package com.renverix.india.romantic.songs;

/**
 * Artist lookup callback that fills the outer screen's track fields and shows the details dialog.
 */
final class Audio572955TrackInfoFetchListener implements
InfoListener
{
	final
	Audio572955
	outer;

	final
	AudioItem item;

	Audio572955TrackInfoFetchListener(
			final Audio572955 activity,
			final AudioItem audioItem)
	{
		outer =
				activity;

		item =
				audioItem;
	}

	@Override
	public final void onInfoLoaded(final TrackInfo artistDetails)
	{
	//Ensure dialog indicating that track info was being retrieved is dismissed ...
		outer.removeDialog(3);

//Ensure all previous dialogs are dismissed ...
		outer.cancelExistingDialogs();

//Store the item's source ...
		outer.trackSource =
				item.title;

	//Store artist, title, album and year, if known ...
		if (artistDetails != null)
		{
		outer.trackArtist =
				artistDetails.artist;

		outer.trackTitle
		=
				artistDetails.title;

	outer.trackAlbum =
				artistDetails.album;

		outer.trackYear =
				artistDetails.year;
		}
		else
		{
			// Without artist details, artist, title, album and year are cleared, so values from a
			// previous track are never shown.
			outer.trackArtist = "";
			outer.trackTitle = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}

		//Clear extra details ...
				outer.trackShoutcast =
						"";

		outer.trackDescription =
				item.description;

		outer.formatTrackDetails();

		// The ready flag is set only after formatting, just before the refresh and the dialog.
		outer.showingTrackInfo = true;

		outer.updateSeekBar();

		outer.showDialog(2);
	}
}
