package com.lornevik.dta.birma.bangkok;

/**
 * How the player gets its tracks: streamed as they play.
 */
public enum PlayerType {
	/**
	 * The only type, and the fallback PodcastPreferences gives when nothing is set.
	 */
	STREAM
}
