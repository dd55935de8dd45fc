/*
 * Keeps an insertion-ordered map from track URI to CacheItem. Setters create an entry on first use
 * through item(), while getters fall back to CacheItem.empty() and add nothing. Only status
 * changes reach the listener. The same order is kept when the map is flattened into a Parcel and
 * rebuilt, and when AudioCacheSaver writes it.
 */
package com.lornevik.dta.birma.bangkok;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: an entry per track URI, with the cached files kept in the app's cache
 * folder under names made from the URIs. Parcelable, so it travels to the services that save and
 * load it.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Keyed by URI; insertion order is the order in which writeToParcel and items() yield entries.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Get-or-create: every setter and CREATOR go through it, so setting any field of an unknown
	 * URI adds an entry for that URI.
	 */
	private CacheItem item(String filePath) {
		CacheItem item = items.get(filePath);
		if (item == null) {
			item = new CacheItem(filePath);
			items.put(filePath, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String filePath) {
		CacheItem item = items.get(filePath);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		Context context = AndromoApplication.getContext();
		return new File(context.getCacheDir(), "audio").getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setItemProgress(String filePath, int progress) {
		item(filePath).progress = progress;
	}

	@Override
	public void setItemProgressAndStatus(String filePath, int progress, CacheItem.CacheStatus status) {
		// Progress is stored first so a listener told of the new status already sees the new
		// progress.
		setItemProgress(filePath, progress);
		setItemStatus(filePath, status);
	}

	@Override
	public void setItemStatus(String filePath, CacheItem.CacheStatus status) {
		item(filePath).status = status;
		// Changes to progress, path and downloaded do not notify the listener.
		if (listener != null) {
			listener.onStatusChanged(filePath, status);
		}
	}

	@Override
	public void setItemPath(String filePath, String cacheFilePath) {
		item(filePath).path = cacheFilePath;
	}

	@Override
	public void setItemDownloaded(String filePath, boolean isDownloaded) {
		item(filePath).downloaded = isDownloaded;
	}

	@Override
	public boolean hasItem(String filePath) {
		return items.containsKey(filePath);
	}

	@Override
	public boolean isCached(String filePath) {
		return getItem(filePath).downloaded;
	}

	@Override
	public CacheItem.CacheStatus getItemStatus(String filePath) {
		return getItem(filePath).status;
	}

	@Override
	public String getItemPath(String filePath) {
		return getItem(filePath).path;
	}

	@Override
	public String getItemTempPath(String filePath) {
		String path = getItemPath(filePath);
		// Assumes a non-null path; "/cache/audio/ab12.mp3" gives "/cache/audio/ab12.mp3.part", and
		// an empty path gives "".
		return path.length() > 0 ? path + ".part" : "";
	}

	/** The MD5 of the URI in hex, with the extension of the URI's file name. */
	@Override
	public String createItemPath(String filePath) {
		String name;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(filePath.getBytes(StandardCharsets.UTF_8));
			// BigInteger(1, ...) reads the digest as positive, and %032x pads it with leading
			// zeros to all 32 hex digits.
			name = String.format("%032x", new BigInteger(1, digest));
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		String last = filePath.substring(filePath.lastIndexOf('/') + 1);
		int dot = last.lastIndexOf('.');
		// Keeps an extension of at most four characters after a dot that is not the first
		// character: "song.mp3" gives ".mp3", while "x.mp3?id=7" (dot at 1, length 10) keeps none.
		if (dot > 0 && last.length() - dot <= 5) {
			name += last.substring(dot);
		}
		return new File(getCacheDirectory(), name).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The layout is a count, then five fields per entry; CREATOR reads them back in exactly
		// this order, and a null status would throw here.
		out.writeInt(items.size());
		for (CacheItem item : items.values()) {
			out.writeString(item.uri);
			out.writeString(item.path);
			out.writeInt(item.progress);
			out.writeString(item.status.name());
			out.writeInt(item.downloaded ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.item(in.readString());
				item.path = in.readString();
				item.progress = in.readInt();
				item.status = CacheItem.CacheStatus.valueOf(in.readString());
				item.downloaded = in.readInt() != 0;
			}
			return map;
		}

		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	Iterable<CacheItem> items() {
		return items.values();
	}

	void put(CacheItem item) {
		items.put(item.uri, item);
	}
}
