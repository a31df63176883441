/*
 * Forwards the result of a stream URL lookup for one audio item to the Radio71045 screen: stream
 * info goes to handleStreamInfo with the item, and only error levels -3 and -1 store their message
 * in streamErrorMessage.
 */
package com.mivorio.dev137436.app270580;

final class RadioEntryListener implements StreamUrlTask.EntryListener {
    final Radio71045 radio;
    final AudioItem item;

    RadioEntryListener(Radio71045 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void onStreamInfo(PlaybackState result) {
        radio.handleStreamInfo(item, result);
    }

    @Override
    public final void onError(String err, int entryLevel) {
        // Keep the message only for these two error codes
        if (entryLevel == -3 ||
            entryLevel == -1) {
            radio.streamErrorMessage = err;
        }
    }
}
