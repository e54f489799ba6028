package com.renverix.india.romantic.songs;

/**
 * Track info callback bound to one audio item of the outer screen.
 */
final class Audio572955TrackInfoLoadListener implements
StatusFetchTask.LoadListener
{
	final
	Audio572955
	outer;

	final
	AudioItem item;

	Audio572955TrackInfoLoadListener(
			final Audio572955 activity,
			final AudioItem audioItem)
	{
		outer =
				activity;

		item =
				audioItem;
	}

	@Override
	public final void onTrackInfo(
			final TrackInfo info)
	{
	//Show track info ...
		outer
		.showTrackInfo(
				item,
				info);
	}

	@Override
	public final void onError(
			final String url,
			final int errorCode)
	{
		// These two error codes record the failed stream's url; all other codes are ignored.
		switch(errorCode)
		{
			case
			StatusFetchTask.ERROR_UNREACHABLE:

			case
			StatusFetchTask.ERROR_NOT_A_STATUS_PAGE:
			{
				outer.lastBadHtml
				=
				url;
			}
			break;

			default:
			{
			break;
			}
		}
	}
}
