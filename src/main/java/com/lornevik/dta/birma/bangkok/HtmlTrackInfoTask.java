package com.lornevik.dta.birma.bangkok;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream: fetches its server's status page (the stream URL's /7.html) and parses
 * it. The listener gets onError first when that fails, then always onMetadata, with
 * StreamMetadata.empty() when there is no data.
 */
public class HtmlTrackInfoTask extends TrackInfoLoader<String, StreamMetadata> {
	/** The page is no status line. */
	public static final int ERROR_PARSE = -1;
	/** The page could not be fetched. */
	public static final int ERROR_FETCH = -2;
	/** The page was empty. */
	public static final int ERROR_EMPTY = -3;

	public interface Listener {
		void onMetadata(StreamMetadata metadata);

		/** url is the stream whose page gave no data; code is one of the ERROR constants. */
		void onError(String url, int code);
	}

	private final Listener listener;
	private String url;
	private int error;

	public HtmlTrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata load(String streamUrl) {
		url = streamUrl;
		String page = (streamUrl.endsWith("/") ? streamUrl.substring(0, streamUrl.length() - 1) : streamUrl) + "/7.html";
		String html;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
			// The status server sends its short page only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// When the task is cancelled, reading stops and only the page so far is kept.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
				html = bytes.toString("UTF-8");
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			error = ERROR_FETCH;
			return null;
		}
		// A page of only whitespace counts as empty.
		if (html.trim().length() == 0) {
			error = ERROR_EMPTY;
			return null;
		}
		StreamMetadata metadata = StreamMetadata.parse(html);
		if (metadata == null) {
			error = ERROR_PARSE;
		}
		// Null on every failure, with error set so onPostExecute can report it.
		return metadata;
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		if (metadata == null) {
			listener.onError(url, error);
			metadata = StreamMetadata.empty();
		}
		listener.onMetadata(metadata);
	}
}
