/*
 * Holds one MediaPlayer at a time for the current track of the playlist a screen hands it. Start
 * commands carry the actions. play() releases the old player, builds a new one and prepares it
 * asynchronously, and onPrepared, onCompletion and onError carry playback on from there. Every
 * state change is mirrored into the playlist's playerState and broadcast, and a run of failures
 * skips ahead until MAX_FAILED_TRACKS. Audio focus is requested before each start, and losing it
 * pauses playback.
 */
package com.lornevik.dta.birma.bangkok;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of the playlist it is given: a bundled asset from the playlist's
 * folder, a web file (its cached copy where the cache holds one) or a live stream. Screens bind it
 * to read its state and send it the actions its getters name; it broadcasts every change.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
		AudioManager.OnAudioFocusChangeListener {

	public enum PlayerState {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String PREFIX = "com.lornevik.dta.birma.bangkok.";
	static final String ACTION_START = PREFIX + "audio.action.START";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	/** Tracks that may fail in a row before the service stops trying the next one. */
	static final int MAX_FAILED_TRACKS = 3;

	/** How many tracks in a row have failed to play; a screen resets it when it gives a playlist. */
	public int startIndex;

	private Playlist playlist;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	/**
	 * Set only in onPrepared and cleared by releasePlayer; the getters and seekTo check it before
	 * touching the player.
	 */
	private boolean prepared;
	/**
	 * Remembers that a transient focus loss interrupted playback, so regaining focus may resume
	 * it.
	 */
	private boolean autoPlay;
	private String nowPlayingText = "";

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null ? intent.getAction() : null);
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
			// Resumes only a paused, prepared player, and only when the request names the current
			// track or no track. Anything else, including a different index, starts that track
			// from the beginning.
			if (state == PlayerState.Paused && prepared && (index == -1 || playlist.isCurrent(index))) {
				resume();
			}
			else if (playlist != null) {
				// An index of -1 means the playlist's current track.
				play(index == -1 ? playlist.getCurrentIndex() : index);
			}
		}
		else if (ACTION_PAUSE.equals(action)) {
			autoPlay = false;
			pause();
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
		}
		else if (ACTION_NEXT.equals(action) && playlist != null) {
			// When advance reports no next track, the current playback is left as it is.
			if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			// Plays even when previous() leaves the index unchanged, so the current track
			// restarts.
			playlist.previous();
			play(playlist.getCurrentIndex());
		}
		// START_NOT_STICKY: the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// Copying the service state into the new playlist lets the list rows show whether the
			// current track is playing.
			playlist.playerState = state;
		}
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** True once the current track is ready: its position and duration are known. */
	public boolean isPrepared() {
		return prepared;
	}

	/** True when the current track plays from the network rather than from a local file. */
	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		return item != null && item.isStream() && !new File(cachePath(item)).exists();
	}

	public int getPosition() {
		// Returns -1 until onPrepared, and again after releasePlayer.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		if (prepared) {
			player.seekTo(millis);
		}
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	/** Whether playback resumes by itself when the audio focus that paused it comes back. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	private static String cachePath(AudioItem item) {
		// A fresh map is enough: the path depends only on the URI and the cache folder, not on any
		// index entries.
		return new AudioCacheMap().createItemPath(item.uri);
	}

	private void play(int index) {
		// The old player is released first so only one exists; this also clears prepared.
		releasePlayer();
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getCurrentItem();
		// With no item, the service is left without a player and with its state unchanged.
		if (item == null) {
			return;
		}
		nowPlayingText = item.title;
		setState(PlayerState.Preparing);
		broadcast("NOW_PLAYING_TEXT_CHANGED", PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
		broadcast("TRACK_CHANGED", PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex());

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		File cached;
		try {
			if (item.isAsset()) {
				// Folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens
				// "a.mp3".
				String path = (playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" : "") + item.uri;
				// The descriptor is closed once setDataSource returns, which MediaPlayer allows.
				try (AssetFileDescriptor fd = getAssets().openFd(path)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			}
			else if (!item.trackType.isLiveStream() && (cached = new File(cachePath(item))).exists()) {
				player.setDataSource(cached.getPath());
			}
			else {
				player.setDataSource(item.uri);
			}
			// Returns at once; onPrepared or onError continues later.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			// A failure to open or set the source counts toward the run of failed tracks, just
			// like a playback error.
			fail(item);
		}
	}

	private void resume() {
		// Without focus the player stays paused.
		if (requestFocus()) {
			player.start();
			setState(PlayerState.Playing);
		}
	}

	private void pause() {
		// Only a playing player is paused; Preparing and Stopped are left alone.
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		autoPlay = false;
		nowPlayingText = "";
		setState(PlayerState.Stopped);
		broadcast("NOW_PLAYING_TEXT_CHANGED", PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
	}

	private void releasePlayer() {
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private boolean requestFocus() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		return am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (autoPlay && state == PlayerState.Paused) {
				resume();
			}
			autoPlay = false;
		}
		else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			// Read before pause() changes the state, so it records whether audio was playing.
			autoPlay = isPlaying();
			pause();
		}
		else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			autoPlay = false;
			pause();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// A track that prepares ends the run of failures.
		startIndex = 0;
		if (requestFocus()) {
			mp.start();
			setState(PlayerState.Playing);
		}
		else {
			// Denied focus leaves a prepared, paused player, so a later PLAY for this track
			// resumes it.
			setState(PlayerState.Paused);
		}
	}

	/** At the end of a track the playlist's repeat and shuffle modes pick the next one. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			play(playlist.getCurrentIndex());
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getCurrentItem());
		return true;
	}

	/** Reports the failure, then tries the next track unless too many have failed in a row. */
	private void fail(AudioItem item) {
		releasePlayer();
		broadcast("ERROR", PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, item.title));
		// Counts from 0: the first and second failures try the next track, and the third
		// (startIndex 3) stops. A run also ends when advance finds no next track.
		if (++startIndex < MAX_FAILED_TRACKS && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			play(playlist.getCurrentIndex());
		}
		else {
			setState(PlayerState.Stopped);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		broadcast("POSITION_CHANGED", PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition());
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		// Always sends PlayerType.STREAM's ordinal, whatever the track's kind.
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
		sendBroadcast(intent);
	}

	private void broadcast(String name, String extra, Object value) {
		Intent intent = new Intent(PREFIX + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Integer values go in as int extras; anything else is cast to String and must be one.
		if (value instanceof Integer) {
			intent.putExtra(extra, (Integer) value);
		}
		else {
			intent.putExtra(extra, (String) value);
		}
		sendBroadcast(intent);
	}
}
