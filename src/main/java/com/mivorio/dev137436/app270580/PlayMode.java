package com.mivorio.dev137436.app270580;

/**
 * How the episode screen plays a remote episode that is not downloaded: by streaming it, or by
 * downloading it first and playing it when the download is done. The names are the values stored
 * under DEFAULT_PLAY_MODE.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD_AND_PLAY
}
