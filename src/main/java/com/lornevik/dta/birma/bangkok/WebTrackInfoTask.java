/*
 * Reads a web file's tags in the background with the platform's MediaMetadataRetriever, then
 * passes them, or null when reading failed, to the callback on the main thread.
 */
package com.lornevik.dta.birma.bangkok;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a web file from its URL.
 */
public class WebTrackInfoTask extends TrackInfoLoader<String, TrackInfo> {
	private final TrackInfoCallback callback;

	public WebTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo load(String url) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			return LocalTrackInfoTask.read(retriever);
		}
		catch (RuntimeException e) {
			return null;
		}
		finally {
			// The retriever is handed to LocalTrackInfoTask.close on every path, whether reading
			// succeeded or failed.
			LocalTrackInfoTask.close(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
