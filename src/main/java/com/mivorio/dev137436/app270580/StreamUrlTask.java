package com.mivorio.dev137436.app270580;

import java.io.ByteArrayOutputStream;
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
			HttpURLConnection connection = (HttpURLConnection)new URL(new URL(streamUrl), "7.html").openConnection();
			// A SHOUTcast server sends the stream instead of the page to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[4096];
				int n;
				while((n = in.read(buffer)) != -1 && !isCancelled()) {
					page.write(buffer, 0, n);
				}
				in.close();
				return PlaybackState.parseStatusPage(page.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			throw new IOException(streamUrl, e);
		}
	}
}
