/*
 * Reads the artist, album, year and genre tags of a bundled file through MediaMetadataRetriever
 * and passes them to the callback, or passes null when the file cannot be read. read and close are
 * static, so other code in the package can use them with its own retriever.
 */
package com.lornevik.dta.birma.bangkok;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file.
 */
public class LocalTrackInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	public LocalTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo load(AssetFileDescriptor fd) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are given because an asset descriptor can be a slice of a
			// larger file.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return read(retriever);
		}
		catch (RuntimeException e) {
			return null;
		}
		finally {
			// Runs whether or not reading succeeded, so the retriever and the descriptor are
			// released in both cases.
			close(retriever);
			try {
				fd.close();
			}
			catch (IOException e) {
				// nothing left to read from it
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}

	static TrackInfo read(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
		return info;
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// A missing tag becomes "", so callers need not check for null.
		return value != null ? value : "";
	}

	static void close(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		}
		catch (IOException e) {
			// already released
		}
	}
}
