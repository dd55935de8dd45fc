package com.lornevik.dta.birma.bangkok;

/**
 * What a live stream's server says about it on its status page.
 */
public class StreamMetadata {
	/**
	 * Shared, so a change to its fields would show in every empty result.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata();

	public int currentListeners, online, peakListeners, maxListeners, uniqueListeners, bitrate;
	private String songTitle = "";

	/** The shared result that stands for no data. */
	public static StreamMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Parses a status page whose body is the line "current listeners, stream status, peak
	 * listeners, max listeners, unique listeners, bitrate, song title"; null when it is not one.
	 */
	static StreamMetadata parse(String html) {
		// Drops everything up to the body's start tag and from its end tag on; a page without
		// those tags is used whole.
		String body = html.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
		// A limit of 7 keeps commas in the song title: "3,1,5,100,2,128,Artist, Song" gives the
		// title "Artist, Song".
		String[] fields = body.split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		StreamMetadata metadata = new StreamMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e) {
			return null;
		}
		metadata.songTitle = fields[6].trim();
		return metadata;
	}
}
