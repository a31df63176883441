/*
 * Finishes a track info request for one audio item by closing the progress dialog, filling the
 * now-playing fields with the item's title and description and blank track details, and showing
 * the track info dialog.
 */
package com.mivorio.dev137436.app270580;

final class RadioResetRunnable implements Runnable {
    final Radio71045 radio;
    final AudioItem item;

    RadioResetRunnable(Radio71045 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio71045.DIALOG_GETTING_TRACK_INFO);
        radio.finishTrackInfoRequest();
        radio.prepareNowPlayingDialog();
        radio.nowPlayingItemTitle = item.title;
        radio.nowPlayingArtist = "";
        radio.nowPlayingTrack = "";
        radio.nowPlayingAlbum = "";
        radio.nowPlayingDetails = "";
        radio.nowPlayingItemDescription = item.description;
        radio.updateNowPlaying();
        // Raised after the fields are filled and updateNowPlaying has run, and before the dialog
        // is shown.
        radio.hasNowPlayingInfo = true;

        radio.showDialog(Radio71045.DIALOG_TRACK_INFO);
    }
}
