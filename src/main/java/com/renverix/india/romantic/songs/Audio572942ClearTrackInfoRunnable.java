/*
 * Fills the track info fields of the given Audio572942 with only the item's title and description,
 * sets the artist, album, year and stream fields empty, formats them and shows the track info
 * dialog. It first removes the progress dialog and any old track info dialog so the new one is
 * built from these values.
 */
package com.renverix.india.romantic.songs;

final class Audio572942ClearTrackInfoRunnable implements Runnable {
    final Audio572942 audio;
    final AudioItem item;

    Audio572942ClearTrackInfoRunnable(Audio572942 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio572942.DIALOG_GET_TRACK_INFO);
        audio.removeTrackInfoDialog();
        audio.updateControls();
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.doTrackInfoFormatting();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio572942.DIALOG_TRACK_INFO);
    }
}
