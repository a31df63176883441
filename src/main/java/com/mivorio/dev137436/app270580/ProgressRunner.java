package com.mivorio.dev137436.app270580;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info tasks. The lookup runs in the background and the listener hears the
 * result, or the error, on the UI thread once it ends. A cancelled task reports nothing.
 */
public abstract class ProgressRunner<Params> extends AsyncTask<Params, Void, PlaybackState> {

	public interface ProgressListener {
		void onResult(PlaybackState playbackState);

		/**
		 * Unless overridden, a failed lookup is reported as a result with no info.
		 */
		default void onError(String message) {
			onResult(null);
		}
	}

	private final ProgressListener listener;
	private String error;

	protected ProgressRunner(ProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * Looks up the info of one source. A failure throws, with the text to report as its message.
	 */
	protected abstract PlaybackState load(Params source) throws Exception;

	@SafeVarargs
	@Override
	protected final PlaybackState doInBackground(Params... sources) {
		try {
			return load(sources[0]);
		} catch (Exception e) {
			error = e.getMessage() != null ? e.getMessage() : e.toString();
			return null;
		}
	}

	@Override
	protected void onPostExecute(PlaybackState playbackState) {
		if(error != null) {
			listener.onError(error);
		} else {
			listener.onResult(playbackState);
		}
	}

	/**
	 * The song title of a file from its title, artist, album and year tags, for example
	 * "Song - Band - Album - 1999", leaving out the missing ones.
	 */
	static PlaybackState readTags(MediaMetadataRetriever retriever) {
		String songTitle = "";
		int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
		for(int key : keys) {
			String tag = retriever.extractMetadata(key);
			if(tag != null && tag.trim().length() > 0) {
				songTitle += (songTitle.length() > 0 ? " - " : "") + tag.trim();
			}
		}
		return new PlaybackState(songTitle);
	}
}
