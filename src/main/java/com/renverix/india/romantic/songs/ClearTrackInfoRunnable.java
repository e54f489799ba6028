/*
 * Runnable that closes the progress dialog on Audio572939 and stops blinking. It then replaces the
 * track info with only the item's title and description, blanking artist, album, year and
 * shoutcast, formats the result and shows the track info dialog.
 */
package com.renverix.india.romantic.songs;

final class ClearTrackInfoRunnable implements Runnable {
    final Audio572939 audio; final AudioItem audioItem;

    ClearTrackInfoRunnable(Audio572939 audio, AudioItem audioItem) {
        this.audio = audio; this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio572939.DIALOG_GET_TRACK_INFO);
        audio.stopBlinking();
        // Dialog 2 is removed before the new values are set, so it is built afresh with them.
        audio.removeTrackInfoDialog();
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.doTrackInfoFormatting();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio572939.DIALOG_TRACK_INFO);
    }
}
