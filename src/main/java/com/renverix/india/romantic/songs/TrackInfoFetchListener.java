/*
 * Callback that turns loaded TrackInfo into the fields Audio572939 displays. The title and
 * description come from the audio item, while artist, album and year come from the result. It then
 * formats the fields and shows the track info dialog again.
 */
package com.renverix.india.romantic.songs;

final class TrackInfoFetchListener implements InfoListener {
    final Audio572939 audio; final AudioItem audioItem;

    TrackInfoFetchListener(Audio572939 audio, AudioItem audioItem) {
        this.audio = audio; this.audioItem = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(Audio572939.DIALOG_GET_TRACK_INFO);
        audio.stopBlinking();
        audio.trackInfoTitle = audioItem.title;

        // A null result blanks the three fields rather than leaving the previous track's values in
        // place.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.doTrackInfoFormatting();
        audio.showingTrackInfo = true;
        // The old dialog is removed after the fields are set but before showDialog, so it is
        // rebuilt with the new values.
        audio.removeTrackInfoDialog();
        audio.showDialog(Audio572939.DIALOG_TRACK_INFO);
    }
}
