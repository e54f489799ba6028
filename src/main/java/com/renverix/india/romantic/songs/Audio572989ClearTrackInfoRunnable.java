/*
 * Shows the track-info dialog for an item without fetched tags: it removes dialog 3 and the old
 * info dialog, fills title and description from the item, blanks the other fields, formats them,
 * then shows dialog 2.
 */
package com.renverix.india.romantic.songs;

final class Audio572989ClearTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Audio572989 audio;
	Audio572989ClearTrackInfoRunnable(final Audio572989 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.removeTrackInfoDialog();
		this.audio.updatePlaybackUi();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.doTrackInfoFormatting();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
