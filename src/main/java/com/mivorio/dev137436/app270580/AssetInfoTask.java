package com.mivorio.dev137436.app270580;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset, opened by the caller as an AssetFileDescriptor, which this
 * task closes.
 */
public class AssetInfoTask extends ProgressRunner<AssetFileDescriptor> {

	public AssetInfoTask(ProgressListener listener) {
		super(listener);
	}

	@Override
	protected PlaybackState load(AssetFileDescriptor afd) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} finally {
			retriever.release();
			afd.close();
		}
	}
}
