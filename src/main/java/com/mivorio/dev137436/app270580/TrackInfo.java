package com.mivorio.dev137436.app270580;

/**
 * The artist, track name and album of a track, for RadioTrackInfoListener.
 */
final class TrackInfo {
	String artist;
	String track;
	String album;
}
