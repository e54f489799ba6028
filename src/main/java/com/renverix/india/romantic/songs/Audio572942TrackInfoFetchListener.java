package com.renverix.india.romantic.songs;

/**
 * Receives fetched track info and fills the fields of the given Audio572942. The title and
 * description come from the item, and artist, album and year come from the result. It then formats
 * them, updates the controls and shows the track info dialog in place of the progress dialog.
 */
final class Audio572942TrackInfoFetchListener implements InfoListener {
    final Audio572942 audio;
    final AudioItem item;

    Audio572942TrackInfoFetchListener(Audio572942 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo audioInfo) {
        audio.removeDialog(Audio572942.DIALOG_GET_TRACK_INFO);
        audio.removeTrackInfoDialog();
        audio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with the artist, album and year left empty.
        if (audioInfo != null) {
            audio.trackInfoArtist = audioInfo.artist;
            audio.trackInfoAlbum = audioInfo.album;
            audio.trackInfoYear = audioInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.doTrackInfoFormatting();
        audio.showingTrackInfo = true;
        audio.updateControls();
        audio.showDialog(Audio572942.DIALOG_TRACK_INFO);
    }
}
