package com.lornevik.dta.birma.bangkok;

/**
 * The audio cache index as its users see it: an entry per track URI.
 */
public interface AudioCache {

	/** Told of every status change of an entry. */
	interface CacheListener {
		void onStatusChanged(String filePath, CacheItem.CacheStatus status);
	}

	/**
	 * Keys named filePath are the track URIs the entries are indexed by.
	 */
	CacheItem getItem(String filePath);

	String getCacheDirectory();

	void setListener(CacheListener listener);

	/**
	 * Progress and status are kept apart; setItemProgressAndStatus sets both.
	 */
	void setItemProgress(String filePath, int progress);

	void setItemProgressAndStatus(String filePath, int progress, CacheItem.CacheStatus status);

	void setItemStatus(String filePath, CacheItem.CacheStatus status);

	void setItemPath(String filePath, String cacheFilePath);

	void setItemDownloaded(String filePath, boolean isDownloaded);

	/**
	 * True only when an entry exists for the URI, which tells a missing entry apart from an empty
	 * one.
	 */
	boolean hasItem(String filePath);

	/** True when the track's file has been downloaded into the cache. */
	boolean isCached(String filePath);

	CacheItem.CacheStatus getItemStatus(String filePath);

	/**
	 * cacheFilePath in setItemPath is where the cached file lives; the filePath argument is the
	 * entry's key.
	 */
	String getItemPath(String filePath);

	String getItemTempPath(String filePath);

	/** The path of the cache file for a track, made from its URI. */
	String createItemPath(String filePath);
}
