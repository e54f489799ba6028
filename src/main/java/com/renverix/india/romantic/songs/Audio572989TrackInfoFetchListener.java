/*
 * Called once track tags arrive: it removes dialog 3 and the old info dialog, takes title and
 * description from the item and artist, album and year from the tags, or blanks them when tags is
 * null, then formats, refreshes the playback UI and shows dialog 2.
 */
package com.renverix.india.romantic.songs;

final class Audio572989TrackInfoFetchListener implements InfoListener
{
	final AudioItem item;
	final Audio572989 audio;
	Audio572989TrackInfoFetchListener(final Audio572989 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final TrackInfo tags) {
		this.audio.removeDialog(3);
		this.audio.removeTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		if (tags != null) {
			this.audio.trackInfoArtist = tags.artist;
			this.audio.trackInfoAlbum = tags.album;
			this.audio.trackInfoYear = tags.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.doTrackInfoFormatting();
		this.audio.showingTrackInfo = true;
		this.audio.updatePlaybackUi();
		this.audio.showDialog(2);
	}
}
