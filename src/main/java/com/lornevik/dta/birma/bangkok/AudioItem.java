package com.lornevik.dta.birma.bangkok;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset file (uri is its name in the playlist's folder), a web
 * file or a live stream (uri is its URL).
 */
public class AudioItem implements Parcelable {

	/** The kinds of track, as written in the screens' track_types arrays. */
	public enum TrackType {
		ASSET("asset"),
		URL("url"),
		LIVE_STREAM("stream");

		final String value;

		TrackType(String value) {
			this.value = value;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** An unknown or missing value is read as a bundled asset. */
		static TrackType parse(String value) {
			for (TrackType type : values()) {
				// Matching trims and ignores case, so " URL " gives URL; a null value is compared
				// as "" and falls through to ASSET.
				if (type.value.equalsIgnoreCase(value != null ? value.trim() : "")) {
					return type;
				}
			}
			return ASSET;
		}
	}

	/**
	 * Its URI is empty, so matches() is false both for it and against it.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String uri, title, description, artist, album, year;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** The shared item that stands for no track; it matches no item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when the track is played from a URL (a web file or a live stream). */
	public boolean isStream() {
		return trackType != TrackType.ASSET;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** Only web files can be kept in the cache. */
	public boolean isCacheable() {
		return trackType == TrackType.URL;
	}

	/** True when both items are the same track: same kind and the same non-empty URI. */
	public boolean matches(AudioItem other) {
		// An empty or null URI never matches, even another empty one; the kind must agree too, so
		// an asset and a web file with the same URI differ.
		return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri)
				&& trackType == other.trackType;
	}

	/** Null-safe matches: two nulls are the same. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The array order is the parcel format and must match the indices in createFromParcel: 0
		// uri, 1 title, 2 description, 3 artist, 4 album, 5 year, 6 kind.
		out.writeStringArray(new String[] {uri, title, description, artist, album, year, trackType.name()});
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			String[] values = in.createStringArray();
			// The kind travels as its enum name ("LIVE_STREAM"), not its track_types value
			// ("stream"), so it is read back with valueOf and not with parse.
			AudioItem item = new AudioItem(values[0], values[1], values[2], TrackType.valueOf(values[6]));
			item.artist = values[3];
			item.album = values[4];
			item.year = values[5];
			return item;
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
