package com.mivorio.dev137436.app270580;

/**
 * Hears the tags found for a track; the result is null when none were found.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo result);
}
