/*
 * Runs when track info could not be fetched: closes the progress dialog on the Radio71045 screen
 * and shows a long toast with the failure message.
 */
package com.mivorio.dev137436.app270580;

import android.widget.Toast;

final class RadioTrackInfoFailedRunnable implements Runnable {

    final Radio71045 radio;

    RadioTrackInfoFailedRunnable(Radio71045 _radio) {
        radio = _radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio71045.DIALOG_GETTING_TRACK_INFO);

        Toast.makeText(radio,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
