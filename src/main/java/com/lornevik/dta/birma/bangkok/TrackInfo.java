package com.lornevik.dta.birma.bangkok;

/**
 * The tags of an audio file; a tag the file does not have is "".
 */
public class TrackInfo {
	/**
	 * Empty, never null, so callers can show a tag without checking for null.
	 */
	public String artist = "", album = "", year = "", genre = "";
}
