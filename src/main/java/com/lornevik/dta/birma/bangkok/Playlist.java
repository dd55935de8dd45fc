package com.lornevik.dta.birma.bangkok;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track and the shuffle and repeat modes that pick the
 * next one. A playlist's id is the key of its screen, which is also the asset folder of its
 * bundled tracks.
 */
public class Playlist {

	public enum PlaylistMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/** Why the playlist moves on: the user asked, or the current track ended. */
	public enum AdvanceReason {
		MANUAL,
		TRACK_ENDED
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	public final String id;
	public String title, description, author, genre, source, folder, className;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	/**
	 * -1 only while the list is empty; setCurrentIndex takes in-range values only, so a non-empty
	 * playlist always has a valid current index.
	 */
	private int currentIndex = -1;
	/** The shuffled play order: positions into items. */
	private List<Integer> shuffleOrder;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		// The folder starts as the id, since the id is also the asset folder of the bundled
		// tracks.
		this.folder = id;
		// The list is kept as given, not copied; the expander and the loader each pass a new list.
		this.items = items;
		if (!items.isEmpty()) {
			currentIndex = 0;
		}
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null for an index out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An out-of-range index is ignored, and the current track stays as it was.
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrent(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		// A null uri matches no track and gives -1.
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** True when other is the same screen's playlist, whatever its state. */
	public boolean isSameAs(Playlist other) {
		// A playlist with a null id is the same as none, not even itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** True when other is this very playlist object. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** True when other holds the same tracks in the same order. */
	public boolean hasSameTracks(Playlist other) {
		// Tracks are compared pairwise in order, so the same tracks in another order do not match.
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.isSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Makes a new random play order, used while the playlist mode is SHUFFLE. */
	public void shuffle() {
		// Holds positions 0 to size-1 in random order, so each track comes once per pass.
		shuffleOrder = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder);
	}

	private List<Integer> playOrder() {
		if (playlistMode == PlaylistMode.SHUFFLE) {
			// A missing order, or one of another length, is made again so every position in it is
			// in range.
			if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		// SEQUENTIAL order is simply 0 to size-1, made new on each call.
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Moves to the next track in play order. When a track ended, ONE_TRACK stays on it and OFF
	 * stops after the last track (false is returned, the index stays); otherwise the end wraps to
	 * the first track.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK holds only when a track ended; a manual advance still moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> order = playOrder();
		// indexOf gives -1 when the current index is not in the order, so play starts at its first
		// position. For order [2, 0, 1] with current 0: position 1, next position 2, track 1.
		int next = order.indexOf(currentIndex) + 1;
		// Past the end, only OFF with a track that ended stops; ALL_TRACKS and manual moves wrap
		// to the first position.
		if (next >= order.size()) {
			if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
				return false;
			}
			next = 0;
		}
		currentIndex = order.get(next);
		return true;
	}

	/** Moves to the previous track in play order, from the first to the last. */
	public void previous() {
		if (!items.isEmpty()) {
			List<Integer> order = playOrder();
			// From the first position, or when the current index is not found (-1 - 1 = -2), this
			// goes to the last.
			int previous = order.indexOf(currentIndex) - 1;
			currentIndex = order.get(previous >= 0 ? previous : order.size() - 1);
		}
	}

	/**
	 * Makes the changes that other threads made to playlists visible to the caller before it
	 * compares them.
	 */
	public static synchronized void sync() {
	}

	/**
	 * A playlist is expandable, and so kept and refreshed by its manager, when any of its tracks
	 * comes from the web.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		// Only entries that have both a type and a file are looked at.
		int count = Math.min(types.length, res.getStringArray(filesResId).length);
		for (int i = 0; i < count; i++) {
			if (AudioItem.TrackType.parse(types[i]) != AudioItem.TrackType.ASSET) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist from the four arrays of a screen (files, titles, descriptions, types);
	 * another thread can cancel it while it works.
	 */
	public static class PlaylistExpander {
		private enum State {
			PENDING,
			RUNNING,
			FINISHED,
			CANCELLED
		}

		/**
		 * Volatile, so a cancel made from another thread is seen by the addTracks loop.
		 */
		private volatile State state = State.PENDING;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		/** The screen's playlist key: the playlist's id and asset folder. */
		public String key;
		public String title, description, author, genre, source, className;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.key = id;
			this.title = title;
		}

		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/** Adds a track for each file; a missing title, description or type is left empty. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Only PENDING becomes RUNNING; once cancelled or finished, addTracks adds nothing.
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			// The state is checked for each track, so a cancel stops part-way and the tracks added
			// so far stay.
			for (int i = 0; i < files.length && state == State.RUNNING; i++) {
				tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
						AudioItem.TrackType.parse(at(types, i))));
			}
			return this;
		}

		private static String at(String[] values, int index) {
			// A shorter array gives "" for the missing entries.
			return index < values.length ? values[index] : "";
		}

		/** The playlist, or null once cancelled. */
		public Playlist build() {
			if (state == State.CANCELLED) {
				return null;
			}
			// A copy, so the playlist does not share the expander's list.
			Playlist playlist = new Playlist(key, new ArrayList<AudioItem>(tracks));
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.genre = genre;
			playlist.source = source;
			playlist.className = className;
			playlist.expandMode = expandMode;
			playlist.playlistMode = playlistMode;
			playlist.repeatMode = repeatMode;
			state = State.FINISHED;
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}

	/**
	 * Writes a playlist to a JSON file in the app's private files, with the time it was saved, and
	 * reads it back. open reads the file and its time; readPlaylist then builds the playlist.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING,
			RUNNING,
			FINISHED,
			CANCELLED,
			FAILED
		}

		/**
		 * Volatile, so a state set from another thread, such as CANCELLED, stops the read loops.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the opened file was saved, in milliseconds since the epoch. */
		public long lastModified;

		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		private boolean start() {
			// Only a cancel blocks a start; a finished or failed loader runs again.
			if (state == LoaderState.CANCELLED) {
				return false;
			}
			state = LoaderState.RUNNING;
			return true;
		}

		private void finish() {
			// Only RUNNING becomes FINISHED, so a cancel made during the work is kept.
			if (state == LoaderState.RUNNING) {
				state = LoaderState.FINISHED;
			}
		}

		private IOException fail(Exception e) {
			// CANCELLED is kept over FAILED; other exceptions are wrapped so callers handle only
			// IOException.
			if (state != LoaderState.CANCELLED) {
				state = LoaderState.FAILED;
			}
			return (e instanceof IOException ? (IOException) e : new IOException(e));
		}

		/** Reads the file; FileNotFoundException when there is none. */
		public void open(Context context, String filename) throws IOException {
			if (!start()) {
				return;
			}
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Stops at the end of the stream or once the state leaves RUNNING.
				for (int n; (n = in.read(buffer)) > 0 && state == LoaderState.RUNNING; ) {
					bytes.write(buffer, 0, n);
				}
				// A cancelled read is not parsed, and lastModified keeps its old value.
				if (state == LoaderState.CANCELLED) {
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without savedAt fails with a JSONException, and so FAILED.
				lastModified = json.getLong("savedAt");
			}
			catch (java.io.FileNotFoundException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			catch (IOException | JSONException e) {
				throw fail(e);
			}
			finish();
		}

		/** Builds the playlist from the opened file, or gives null once cancelled. */
		public Playlist readPlaylist(Context context) throws IOException {
			// Null when open has not read a file, or after a cancel.
			if (json == null || !start()) {
				return null;
			}
			try {
				JSONObject p = json.getJSONObject("playlist");
				JSONArray tracks = p.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length() && state == LoaderState.RUNNING; i++) {
					JSONObject t = tracks.getJSONObject(i);
					// uri and type are required; a missing title or description reads back as "".
					AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"),
							t.optString("description"), AudioItem.TrackType.valueOf(t.getString("type")));
					// Tags left out by save read back as null.
					item.artist = (String) t.opt("artist");
					item.album = (String) t.opt("album");
					item.year = (String) t.opt("year");
					items.add(item);
				}
				// A cancel during the track list gives null, never a partial playlist.
				if (state != LoaderState.RUNNING) {
					return null;
				}
				Playlist playlist = new Playlist(p.getString("id"), items);
				playlist.title = (String) p.opt("title");
				playlist.description = (String) p.opt("description");
				playlist.author = (String) p.opt("author");
				playlist.genre = (String) p.opt("genre");
				playlist.source = (String) p.opt("source");
				playlist.className = (String) p.opt("className");
				playlist.expandMode = ExpandMode.valueOf(p.getString("expandMode"));
				playlist.playlistMode = PlaylistMode.valueOf(p.getString("playlistMode"));
				playlist.repeatMode = RepeatMode.valueOf(p.getString("repeatMode"));
				playlist.playerState = AudioService.PlayerState.valueOf(p.getString("playerState"));
				// An out-of-range saved index is ignored, leaving the first track current, or -1
				// when empty.
				playlist.setCurrentIndex(p.getInt("currentIndex"));
				finish();
				return playlist;
			}
			catch (JSONException | IllegalArgumentException e) {
				throw fail(e);
			}
		}

		/** Writes the playlist given to the constructor, with the current time as its saved time. */
		public void save(Context context, String filename) throws IOException {
			if (!start()) {
				return;
			}
			// MODE_PRIVATE replaces any earlier file of that name.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					// Tags go through putOpt, so a null one is left out of the file.
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.trackType.name())
							.putOpt("artist", item.artist).putOpt("album", item.album).putOpt("year", item.year));
				}
				JSONObject p = new JSONObject().put("id", playlist.id).putOpt("title", playlist.title)
						.putOpt("description", playlist.description).putOpt("author", playlist.author)
						.putOpt("genre", playlist.genre).putOpt("source", playlist.source)
						.putOpt("className", playlist.className).put("expandMode", playlist.expandMode.name())
						.put("playlistMode", playlist.playlistMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("playerState", playlist.playerState.name()).put("currentIndex", playlist.currentIndex)
						.put("tracks", tracks);
				// savedAt is what open reads back into lastModified.
				out.write(new JSONObject().put("savedAt", System.currentTimeMillis()).put("playlist", p)
						.toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (IOException | JSONException e) {
				throw fail(e);
			}
			finish();
		}
	}
}
