/*
 * Receives the track info result for one audio item and fills the Radio71045 now-playing fields
 * from it, then shows the track info dialog. A null result still completes the flow, with empty
 * artist, track and album, so the dialog appears either way. The item's title and description are
 * copied on both paths, and details are always cleared. Unlike the reset path, the dialog is
 * prepared only after the fields are set.
 */
package com.mivorio.dev137436.app270580;

final class RadioTrackInfoListener implements TrackInfoListener {
    final Radio71045 radio;
    final AudioItem item;

    RadioTrackInfoListener(Radio71045 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        radio.removeDialog(Radio71045.DIALOG_GETTING_TRACK_INFO);
        radio.finishTrackInfoRequest();
        radio.nowPlayingItemTitle = item.title;
        if (result != null) {
            radio.nowPlayingArtist = result.artist;
            radio.nowPlayingTrack = result.track;
            radio.nowPlayingAlbum = result.album;
        } else {
            radio.nowPlayingArtist = "";
            radio.nowPlayingTrack = "";
            radio.nowPlayingAlbum = "";
        }
        radio.nowPlayingDetails = "";
        radio.nowPlayingItemDescription = item.description;
        radio.updateNowPlaying();
        radio.hasNowPlayingInfo = true;
        radio.prepareNowPlayingDialog();
        radio.showDialog(Radio71045.DIALOG_TRACK_INFO);
    }
}
