package com.mivorio.dev137436.app270580;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from its SHOUTcast v1 server: the page 7.html beside the
 * stream URL (at the server root for http://host:port/). A failure is reported with the stream URL
 * as its text, so the caller can skip that stream next time.
 */
public class StreamUrlTask extends ProgressRunner<String> {

	/**
	 * Hears the result of a lookup for one station entry. The entry level tells which step failed.
	 */
	public interface EntryListener {
		void onStreamInfo(PlaybackState playbackState);

		void onError(String err, int entryLevel);
	}

	public StreamUrlTask(ProgressListener listener) {
		super(listener);
	}

	@Override
	protected PlaybackState load(String streamUrl) throws IOException {
		try {
			// A SHOUTcast server sends the stream instead of the page to clients that are not browsers.
			HttpURLConnection connection = Downloads.open(new URL(new URL(streamUrl), "7.html").toString(), null, "Mozilla/5.0", 10000, 10000);
			try (InputStream in = connection.getInputStream()) {
				return PlaybackState.parseStatusPage(new String(Downloads.readAll(in), "UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			throw new IOException(streamUrl, e);
		}
	}
}
