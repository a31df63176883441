package com.mivorio.dev137436.app270580;

/**
 * What an info task found for one track: the status line of a live stream's SHOUTcast v1 server
 * (/7.html: current listeners, stream status, peak, max, unique listeners, bitrate, song title),
 * or only the song title for a file, read from its tags.
 */
public class PlaybackState {

	private static final PlaybackState EMPTY = new PlaybackState("");

	/** Nonzero while the server has a source, so the station is online. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String songTitle;

	PlaybackState(String songTitle) {
		this.songTitle = songTitle;
	}

	/**
	 * The one instance that means no info. Callers compare it by reference.
	 */
	public static PlaybackState empty() {
		return EMPTY;
	}

	/**
	 * Empty when there is no title.
	 */
	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads a /7.html page, for example "&lt;body&gt;2,1,5,32,3,128,Band - Song&lt;/body&gt;". The song
	 * title is the rest of the line, so it may hold commas.
	 */
	static PlaybackState parseStatusPage(String html) {
		String line = html.replaceAll("<[^>]*>", "").trim();
		String[] values = line.split(",", 7);
		if(values.length < 7) {
			throw new IllegalArgumentException("Not a status line: " + line);
		}
		PlaybackState playbackState = new PlaybackState(values[6].trim());
		playbackState.currentListeners = Integer.parseInt(values[0].trim());
		playbackState.status = Integer.parseInt(values[1].trim());
		playbackState.peakListeners = Integer.parseInt(values[2].trim());
		playbackState.maxListeners = Integer.parseInt(values[3].trim());
		playbackState.uniqueListeners = Integer.parseInt(values[4].trim());
		playbackState.bitrate = Integer.parseInt(values[5].trim());
		return playbackState;
	}
}
