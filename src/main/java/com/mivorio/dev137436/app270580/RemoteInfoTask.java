package com.mivorio.dev137436.app270580;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file that is neither a bundled asset nor a live stream, by its URI.
 */
public class RemoteInfoTask extends ProgressRunner<String> {

	public RemoteInfoTask(ProgressListener listener) {
		super(listener);
	}

	@Override
	protected PlaybackState load(String uri) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uri, new HashMap<String, String>());
			return readTags(retriever);
		} finally {
			retriever.release();
		}
	}
}
