package com.lornevik.dta.birma.bangkok;

/**
 * One entry of the audio cache: a track's URI, where its cached copy is kept, how far its
 * download or playback is, and its status.
 */
public class CacheItem {

	public enum CacheStatus {
		/**
		 * The statuses cover both download progress and playback of the cached track.
		 */
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	/**
	 * Its URI is "", which no listed track has.
	 */
	private static final CacheItem EMPTY = new CacheItem("");

	public final String uri;
	/**
	 * Starts as "" rather than null, so a saved entry always has a "path" key.
	 */
	public String path = "";
	public int progress;
	public CacheStatus status = CacheStatus.NONE;
	public boolean downloaded;

	public CacheItem(String uri) {
		this.uri = uri;
	}

	/** The shared entry given for a track the cache does not list. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
