package com.lornevik.dta.birma.bangkok;

/**
 * Gets the tags of a file, or null when they could not be read.
 */
public interface TrackInfoCallback {
	/**
	 * Called on the main thread; trackInfo is null when the tags could not be read.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
