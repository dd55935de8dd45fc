/*
 * Shows a list of audio tracks with transport controls and keeps a local Playlist in step with a
 * bound playback service, whose state flows back through broadcasts and direct queries. The
 * playlist either comes from a playlist manager service, which loads, expands and saves a JSON
 * copy and reports through PlaylistManagerReceiver, or is built directly from resource arrays when
 * nothing needs expanding. AudioServiceReceiver broadcasts and AudioService queries drive the seek
 * bar, the play/pause buttons, the blinking time text and list row redraws. Shuffle and repeat
 * modes are written to and read back from shared preferences. onStart binds the player service and
 * registers the receivers, and onStop unbinds and unregisters them. Track info dialogs and setting
 * a track as ringtone, notification or alarm sound go through permission checks that park their
 * request in pendingRequestCode and pendingSoundType until the answer arrives.
 */
package com.lornevik.dta.birma.bangkok;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lornevik.dta.birma.bangkok.Playlist.PlaylistMode;
import com.lornevik.dta.birma.bangkok.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for its own control buttons and as item-click and context-menu listener
 * for AudioListAdapter rows, so every user action lands in onClick, onItemClick or
 * onContextItemSelected; the menu item id carries the list position and the group id selects the
 * action.
 */
public class Audio332370 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Context menu group ids, dispatched in onContextItemSelected; each must be distinct because
	 * the item id is reused for the row position. The ringtone, notification and alarm groups call
	 * setTrackAsSound with request codes 1, 2 and 3 respectively.
	 */
	private static final int RINGTONE_MENU_GROUP_ID = 1;
	private static final int NOTIFY_MENU_GROUP_ID = 2;
	private static final int ALARM_MENU_GROUP_ID = 3;
	private static final int SHARE_MENU_GROUP_ID = 4;
	private static final int INFO_MENU_GROUP_ID = 6;
	private static final int CACHE_MENU_GROUP_ID = 11;
	private static final int CACHE_QUEUE_MENU_GROUP_ID = 12;
	private static final int CACHE_CANCEL_MENU_GROUP_ID = 13;
	private static final int PLAY_NOW_MENU_GROUP_ID = 14;
	private static final int PLAY_MENU_GROUP_ID = 15;
	private static final int CACHE_PAUSE_MENU_GROUP_ID = 16;
	private static final int CACHE_STOP_MENU_GROUP_ID = 17;
	private static final int CACHE_RESET_MENU_GROUP_ID = 18;
	private static final int CACHE_DELETE_MENU_GROUP_ID = 19;

	private static boolean enabledByDefault = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent activity can be
	 * reached for the "material" check.
	 */
	private final static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo, and the share paths pass it when
	 * fetching the app name for the fallback message.
	 */
	int accentColor = -1;
	private Playlist playlist;
	private Toast toast = null;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;
	private TextView trackTitleText, currentTimeText, totalTimeText;
	/**
	 * Both tints start equal; applyColorScheme replaces them from the toolbar theme, after which
	 * the shuffle and repeat icons switch between them to show on and off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private boolean serviceBound = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Toggled on each blinker tick so the current-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	private View trackInfoView;
	private MenuItem refreshMenuItem;
	private String statusText;
	private int toolbarColor;
	/**
	 * Set when bindService has been issued but the connection has not arrived yet, so onStart does
	 * not bind twice and onStop still unbinds a pending bind.
	 */
	private boolean serviceStartRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound = false;
	private AudioService audioService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Despite the name this holds a playlist position, not a RingtoneManager type: the context
	 * menu passes the row position as the second argument of setTrackAsSound. -1 means no pending
	 * request.
	 */
	private int pendingSoundType = -1;
	private CacheUpdateTask infoTask;
	/**
	 * Reconciles cache entries with disk and player state in the background; onStop cancels and
	 * drops it.
	 */
	private CacheUpdateTask cacheUpdateTask;

	protected RecyclerView recyclerView;

	/**
	 * Builds the share text for one item: title, then any of artist, album and year in parentheses
	 * joined by ", ", then for streams the URI after a space. With no title it falls back to the
	 * URI alone; a null item or one with neither gives an empty message. The result is always
	 * wrapped in the listening_to string resource.
	 */
	private String formatNowPlaying(AudioItem item) {
		String message = "";

		if (item != null) {
			String trackName = item.title;

			if (trackName != null && trackName.length() > 0) {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;

				boolean hasArtist =	(trackArtist != null && trackArtist.length() > 0);
				boolean hasAlbum =	(trackAlbum != null && trackAlbum.length() > 0);
				boolean hasYear =	(trackYear != null && trackYear.length() > 0);

				// Append whatever extra meta info we have
				if (hasArtist ||	hasAlbum ||	hasYear) {
					// Example: title "Song", no artist, album "LP", year "1999" takes the else
					// branch and yields "Song (LP, 1999)"; with only a year it yields "Song
					// (1999)".
					String text = trackName + " (";
					if (hasArtist)	{
						text += trackArtist;
						if (hasAlbum) {
							text += ", " + trackAlbum;
						}
						if (hasYear) {
							text += ", " + trackYear;
						}
					}
					else {
						if (hasAlbum) {
							text += trackAlbum;
							if (hasYear) {
								text += ", " + trackYear;
							}
						}
						else {
							if (hasYear) {
								text += trackYear;
							}
						}
					}
					trackName = text + ")";
				}

				if (item.isStream()) {
					message = (trackName.length() > 0 ? trackName + " " : trackName) + item.uri;
				}
				else {
					message = trackName;
				}
			}
			else {
				if (item.uri != null && item.uri.length() > 0) {
					message = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, message);
	}

	/**
	 * Request code of a ringtone, notification or alarm request waiting for a permission answer:
	 * 1, 2 or 3, or -1 when none. setTrackAsSound, requestWriteSettings, onActivityResult and
	 * onRequestPermissionsResult share it with pendingSoundType.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Maps requestCode 1, 2 or 3 to the ringtone, notification or alarm type and starts
	 * SetRingtoneService for playlist position soundType. Without WRITE_EXTERNAL_STORAGE it only
	 * parks both values and asks for the permission, returning early; onRequestPermissionsResult
	 * later finishes the job with the same request code.
	 */
	private void setTrackAsSound(int requestCode, int soundType) {
		pendingRequestCode = requestCode;
		pendingSoundType = soundType;

		// We may have to ask for permission to write the file to storage
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// When the system says a rationale should be shown, a confirm dialog explains first;
			// only its OK button goes on to request the permission, while Cancel, back or outside
			// touch clear the pending values so nothing is replayed later.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads pendingRequestCode at click time, which equals requestCode
								// unless another request replaced it while the dialog was open.
								ActivityCompat.requestPermissions(Audio332370.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
			}
			else {
				// The request code is 1, 2 or 3, exactly the cases onRequestPermissionsResult
				// handles; other codes go to the superclass there.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}

			return;
		}

		// Example: requestCode 2 with soundType 5 calls startRingtoneService(5,
		// TYPE_NOTIFICATION), setting the sixth playlist entry as notification sound.
		switch (requestCode) {
			case 1: {
				startRingtoneService(soundType, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2: {
				startRingtoneService(soundType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3: {
				startRingtoneService(soundType, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				break;
		}

		// Cleared after dispatch so a later settings-screen result in onActivityResult does not
		// replay this request.
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is younger than
	 * maxAge milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast; the latter makes PlaylistManagerReceiver expand the playlist from resources
	 * instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager.action.LOAD", null, this,
				Audio332370_PlaylistManager.class);
		intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME", "Audio332370_playlist.json");
		intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Content and scroll offset of the track info dialog (id 2); filled by fillTrackInfo, read by
	 * onPrepareDialog, and saved and restored across instance state so a rotated dialog shows the
	 * same text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	AudioItem trackInfoItem;

	/**
	 * Lookup started by onPrepareDialog for the progress dialog (id 3); cancelled when that dialog
	 * is cancelled or the activity is destroyed, and cleared by showTrackInfo when a result
	 * arrives.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Saved under "LastBad7Html" and restored in onCreate; isNewUrl compares against it to choose
	 * between a fresh stream lookup and empty metadata.
	 */
	volatile String lastBadUrl;
	boolean showingTrackInfo;  // Persist after a restart

	/**
	 * Fills the dialog fields from an item and optional stream metadata. With metadata, the title
	 * gets the current song after a blank line and the statistics block lists online status,
	 * current and unique listeners, peak, maximum and bitrate on separate lines; without it the
	 * block is empty and onPrepareDialog hides that section. Artist, album and year are always
	 * cleared here, so those sections are always hidden for this dialog.
	 */
	private void fillTrackInfo(AudioItem item, StreamMetadata result) {
		String shoutcast;

		// The empty marker is matched by identity against StreamMetadata.empty(), so an empty
		// metadata object that is a different instance would take the first branch.
		if (result != null && result != StreamMetadata.empty()) {
			String eol = System.getProperty("line.separator");

			// Example: item title "Radio One" and song "Artist - Tune" gives "Radio One", two line
			// separators, then "Artist - Tune"; an empty song title leaves just "Radio One".
			trackInfoTitle = (result.getSongTitle().length() > 0 ? item.title + eol + eol + result.getSongTitle()
					: item.title);

			shoutcast = getString(result.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + eol;
			shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners,
					result.uniqueListeners) + eol;
			shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + eol;
			shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + eol;
			shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = item.description;
	}

	/**
	 * Result callback for a track info lookup. The dialog work is posted to the handler, which was
	 * created with the activity on the main thread, so callers on other threads can use it; it
	 * removes the progress dialog, fills the fields, resets scrolling and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata result) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					fillTrackInfo(item, result);
					trackInfoScrollY = 0;

					// For tracking later
					showingTrackInfo = true;

					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null URL that differs from lastBadUrl; onPrepareDialog uses it to decide
	 * whether a live stream gets a network lookup.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Sequential mode resets the drawable and applies the inactive tint; shuffle only switches the
	 * tint to active and keeps the current drawable. The default label shares the sequential
	 * branch, and a null mode would throw NullPointerException at the switch.
	 */
	private void updateShuffleIcon(PlaylistMode mode) {
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
				default:
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Applies the mode to the local playlist, then to the service's playlist, then redraws the
	 * icon and persists the mode name under PLAYLIST_MODE, which getShuffleMode later reads back.
	 * When shuffling, the local playlist is always reshuffled, but the service copy only when its
	 * tracks differ from the local ones.
	 */
	private void setShuffleMode(PlaylistMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist svcPlaylist = null;

		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}

		if (svcPlaylist != null) {
			svcPlaylist.playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {
				// With no local playlist the service playlist counts as different and is shuffled.
				boolean same = (playlist != null ? svcPlaylist.hasSameTracks(playlist) : false);
				if (!same) {
					svcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Save to preferences
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the stored mode is on disk before the toast
				// appears.
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both with the active tint; anything else is drawn like OFF.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					// This later setColorFilter replaces the primary-colour filter set just above,
					// so ALL_TRACKS ends up tinted with activeColor.
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service first, then the local playlist, then redraws the icon and
	 * persists the name under REPEAT_MODE for getRepeatMode; a null or empty toastMessage skips
	 * the toast, as the options menu paths do.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Save to preferences
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The same okListener is attached to both buttons, so each caller switches on the button id;
	 * back or outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener).create().show();

	}

	/**
	 * Exactly one of the two buttons is visible: pause only when the service is playing and holds
	 * this activity's playlist, play in every other case, including when the service plays a
	 * different playlist. The buttons are looked up lazily in case the fields are still null.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// We want to display the Play and Pause buttons based on the Playing state of the player
		// but only if we are currently playing the playlist
		boolean show = (isPlaying && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Requires the cache service to be bound and a non-empty URI, then checks the file at the
	 * cache service's path for that URI; CacheUpdateTask calls it from its background thread.
	 */
	private boolean isCachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getItemPath(uri)).exists();
	}

	/**
	 * Used on API 23 and later when the app may not write system settings. OK opens the system
	 * screen for this package with request code 50; onActivityResult then checks the grant again
	 * and replays setTrackAsSound with the parked values.
	 */
	private void requestWriteSettings(int requestCode, int soundType) {
		pendingRequestCode = requestCode;
		pendingSoundType = soundType;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.lornevik.dta.birma.bangkok"));

						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingSoundType = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Hands newPlaylist to the service while carrying over its current track and player state.
	 * Both callers assign the new playlist to the playlist field first, so the isEqualTo check
	 * compares the service copy with the new playlist itself. When they differ and the service
	 * holds an unrelated playlist (not isSameAs), it returns and leaves the service alone.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist srcPlaylist = audioService.getPlaylist();

			if (srcPlaylist != null) {
				Playlist.sync();
				if (!srcPlaylist.isEqualTo(playlist)) {
					if (!srcPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// If the service's current index does not point at the item it is actually
					// playing, the item is searched in the new playlist, first as an item and then
					// by URI. Example: service index 3 while its current item sits at index 5 in
					// the new list gives srcTrackIndex 5.
					int srcTrackIndex = srcPlaylist.getCurrentIndex();
					if (srcTrackIndex == -1 || !AudioItem.isSame(
							srcPlaylist.getItem(srcTrackIndex), audioService.getCurrentItem())) {
						AudioItem srcItem = audioService.getCurrentItem();
						if (srcItem != null) {
							srcTrackIndex = newPlaylist.indexOf(srcItem);

							if (srcTrackIndex == -1) {
								// Item not found, try matching the URI
								srcTrackIndex = newPlaylist.indexOfUri(srcItem.uri);
							}
						}
						else {
							srcTrackIndex = -1;
						}
					}

					// Resynch the track position, if we can
					if (newPlaylist.isValidIndex(srcTrackIndex)) {
						// An index that is still -1 or out of range leaves the new playlist's own
						// current index untouched.
						newPlaylist.setCurrentIndex(srcTrackIndex);
					}
				}

				// The service's player state is copied whenever the service already had a
				// playlist, including when both were equal.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached when the service had no playlist or after the resync above; the start index
			// is reset to 0 afterwards.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reuses a single Toast, created lazily with empty text, and replaces its text on each call;
	 * null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A colour of -1 means derive the active colour from the toolbar theme's primary colour; if
	 * there is no toolbar theme the previous activeColor stays. The inactive colour is derived
	 * from the active one through the toolbar theme, or equals it without one. The transport
	 * controls, title and times take the active tint, while shuffle and repeat get the inactive
	 * tint until updateShuffleIcon or updateRepeatIcon runs again.
	 */
	private void applyColorScheme(int color) {
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				activeColor = color;
			}
		}
		else {
			activeColor = color;
		}

		inactiveColor = activeColor;

		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}

		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView skipButton = (ImageView)findViewById(R.id.next);
		if (skipButton != null) {
			skipButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop for the SetRingtoneService result
	 * broadcasts; both actions are matched here without changing any state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lornevik.dta.birma.bangkok.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.lornevik.dta.birma.bangkok.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, index is valid, the
	 * track is not a live stream, and, for ringtones only, that the device has telephony; each
	 * failure shows a long toast and stops. Only then is SetRingtoneService started with the item,
	 * the playlist folder and the RingtoneManager type.
	 */
	private void startRingtoneService(int index, int type) {
		String state = android.os.Environment.getExternalStorageState();
		if (!android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();

			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem selectedItem = null;

		if (playlist.isValidIndex(index)) {
			selectedItem = playlist.getItem(index);
		}

		if (selectedItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}


		if (selectedItem.trackType.isLiveStream()) {
			String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();

			return;
		}

		// Notification and alarm sounds are allowed on devices without telephony; only the
		// ringtone type is refused.
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.lornevik.dta.birma.bangkok.SetRingtoneService.AUDIO_ITEM", selectedItem);
		intent.putExtra("com.lornevik.dta.birma.bangkok.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.lornevik.dta.birma.bangkok.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Every caller passes one of the three RingtoneManager types mapped here; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int nameId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameId);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the playlist manager's results. For a loaded or expanded playlist it decides
	 * whether the service was playing the old local playlist before replacing it, reapplies the
	 * stored repeat and shuffle modes, syncs the service, redraws the list and icons and, when the
	 * service used the old playlist, gives it the new one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the playlist to the service if it is using the same one
				boolean usePlaylist = true;
				// Java binds && tighter than ||, so this reads: no service, or a service whose
				// non-null playlist is not the local one. A service with no playlist keeps
				// usePlaylist true. It must run before playlist is replaced below, or the
				// comparison would use the new playlist.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					usePlaylist = false;
				}

				// The stored modes win over whatever the loaded file carries, so a reload keeps
				// the user's current shuffle and repeat choice.
				RepeatMode lastRepeat = getRepeatMode();
				PlaylistMode lastShuffle = getShuffleMode();

				// Update our local playlist
				Playlist loadedPlaylist = Audio332370_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Take over the last repeat and shuffle modes
					playlist.repeatMode = lastRepeat;
					playlist.playlistMode = lastShuffle;

					// syncServicePlaylist may already hand the playlist to the service; the
					// usePlaylist step below repeats that only for the case decided above.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded copy is saved again through the manager, which also refreshes the
					// static loaded playlist used by it.
					savePlaylist();

					if (usePlaylist) {
						// usePlaylist can only be true with a non-null audioService, so no null
						// check is needed here.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// A paused service playing this playlist resumes the blinking time display
					// after the reload.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays; the result
				// comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same steps as the loaded case, minus saving, seek bar and blinker; saving is
				// requested by expandPlaylist through SAVE_AFTER_EXPANDING. It ends by hiding the
				// refresh progress that expandPlaylist started.
				boolean usePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					usePlaylist = false;
				}

				RepeatMode lastRepeat = getRepeatMode();
				PlaylistMode lastShuffle = getShuffleMode();

				// Update our local playlist
				Playlist loadedPlaylist = Audio332370_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = lastRepeat;
					playlist.playlistMode = lastShuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Update the service
					if (usePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			}
			else if ("com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is turned into a PlaylistStatus with valueOf, which throws
				// IllegalArgumentException for an unknown name; only an expanding error changes
				// the UI, by hiding the refresh progress.
				String statusKey = intent.getStringExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.STATUS");
				if (statusKey != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
					switch (status) {
						case ERROR_LOADING:
							// Fall through
						case ERROR_SAVING:
						{
				
							break;
						}

						case ERROR_EXPANDING:
						{
							
							hideRefreshProgress();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use, with this activity as its click and context-menu listener,
	 * and otherwise swaps the playlist into the existing adapter. The list then scrolls to the
	 * position savePlaybackState stored under "listIndex".
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio332370));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// When a refresh is pending, track 0 starts if the service is stopped, or paused on a
		// different playlist (&& binds tighter than ||); the flag is cleared either way once
		// playlist and service exist.
		if (pendingRefresh && playlist != null && audioService != null) {
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrackAt(0);
			}

			pendingRefresh = false;
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes, separate from the
	 * activity-private preferences that store list position and player state.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.lornevik.dta.birma.bangkok.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * With a preferences object the stored name decides, defaulting to OFF when absent; valueOf
	 * throws for an unknown name, so the playlist, service and OFF fallbacks only apply when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String repeatModeValue = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeValue);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Mirrors getRepeatMode for the PLAYLIST_MODE key with SEQUENTIAL as the default when no value
	 * is stored.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		PlaylistMode shuffleMode = null;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String shuffleModeValue = prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
			shuffleMode = PlaylistMode.valueOf(shuffleModeValue);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.playlistMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getPlaylistMode();
			}
			else {
				shuffleMode = PlaylistMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row (0 when none is, e.g. for an empty list), plus the player
	 * state name and current index when a playlist exists, in the activity's private preferences.
	 * Runs in onPause and before a manual refresh; refreshPlaylistView reads "listIndex" back.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					String listIndexKey = "listIndex";
					prefsEditor.putInt(listIndexKey, index);

					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True only when both exist and the service holds this activity's playlist by isSameAs; it
	 * gates AudioServiceReceiver, the seek bar and whether prev/next go to the service.
	 */
	private boolean isPlayingPlaylist() {
		boolean playingList = false;

		if (audioService != null && playlist != null) {
			playingList = playlist.isSameAs(audioService.getPlaylist());
		}

		return playingList;
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so this is always true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a
	 * Wi-Fi-only tablet, counts as none.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = false;

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = true;
		}

		return hasTelephony;
	}

	/**
	 * startProgressWhenReady records a progress request made before the refresh menu item existed
	 * so onCreateOptionsMenu can replay it; needRefreshAction decides whether that item is kept in
	 * the menu at all.
	 */
	private boolean startProgressWhenReady, needRefreshAction;

	/**
	 * Expands the refresh item's action view when the menu exists, otherwise remembers the request
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on every call and disables it, returning early, unless the
	 * service is playing this playlist. With a prepared track it sets max to the duration, shows
	 * the position and total time (0:00 for -1), schedules progressUpdater after 1000 ms while
	 * playing, installs the drag listener and syncs the play/pause buttons.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
			}
			else {
				seekBar.setEnabled(false);
				return;
			}

			if (audioService.isPrepared()) {
				int max = audioService.getDuration();
				seekBar.setMax(max);

				// The title is only refilled when the cached view was dropped, as onStop and
				// playTrackAt do.
				if (trackTitleText == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPos = audioService.getPosition();
				String seekTime = "0:00";
				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					seekTime = TimeFormat.format(seekPos);
				}
				else {
					seekBar.setProgress(0);
				}

				setCurrentTimeText(seekTime);

				int totalTime = audioService.getDuration();

				seekTime = "0:00";
				if (totalTime != -1) {
					seekTime = TimeFormat.format(totalTime);
				}

				setTotalTimeText(seekTime);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				// Only user drags seek, and only when the service plays this playlist; the time
				// text follows the drag in any case. Example: dragging to 125000 shows
				// TimeFormat's rendering of that position.
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormat.format(progress));
					}
				}

			});

			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * playlistExpandable says whether the track resources must go through the playlist manager; it
	 * decides between loading and building in onCreate, saving in onStop and reloading in
	 * onRestart. retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared in
	 * onPause.
	 */
	protected LinearLayoutManager layoutManager;
	private boolean playlistExpandable;
	private boolean pendingRefresh;
	private boolean retainingInstance;

	private void setCurrentTimeText(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	/**
	 * Each tick flips the current-time text between visible and invisible; started when playback
	 * pauses and stopped on Preparing, Playing, Stopped and in onDestroy.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			// Blink with the timer when we are paused
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}

	});

	private void setTotalTimeText(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	/**
	 * On connect it takes the cache service from the binder's weak reference and asks it to load
	 * "Audio332370_cache.dat"; on disconnect it clears the bound flag and infoTask but keeps the
	 * service reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheServiceBound = true;

			cacheService.requestLoad("Audio332370_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			infoTask = null;
		}
	};

	/**
	 * On connect it stores the player service, refreshes the seek bar, resumes blinking if paused,
	 * and reconciles playlists. A service with no or an empty playlist gets the local one without
	 * autoplay; one holding the same playlist replaces the local instance, so its current index
	 * and state win and the adapter shows that instance.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;

			updateSeekBar();

			if (audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// If a track refresh (list expand or load) happened before the service was bound...
			if (playlist != null && audioService != null) {
				// Get what we should be playing
				Playlist srcPlaylist = audioService.getPlaylist();
				if (srcPlaylist == null || srcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else {

					if (playlist.isSameAs(srcPlaylist)) {
						playlist = srcPlaylist;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(srcPlaylist);
						}
					}
				}

				// A refresh that finished before the service was bound starts track 0 now and
				// clears the flag.
				if (pendingRefresh) {
					playTrackAt(0);

					pendingRefresh = false;
				}
			}

			// Icons are redrawn from the stored modes last, after any playlist swap above.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			
		}

		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Publishes the playlist through the manager's static slot before starting the save, so the
	 * service finds it when handling the SAVE action; completion arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager.action.SAVE", null,
				this, Audio332370_PlaylistManager.class);
		intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME",
				"Audio332370_playlist.json");

		Audio332370_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Sets the local current index, then needs both an adapter item at index and a service;
	 * otherwise nothing is sent. The service gets this playlist without autoplay plus a play
	 * intent carrying TRACK_INDEX, and the cached title view is dropped so the next updateSeekBar
	 * refills it.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = (adapter != null ? adapter.getItem(index) : null);

		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.lornevik.dta.birma.bangkok.extra.TRACK_INDEX", index);
			startService(intent);

			// Clear the text pending start of playback
			trackTitleText = null;

			// Not bound yet: binding with the same intent means the connection callback refreshes
			// the seek bar later, so it returns here.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateSeekBar();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Refreshes the seek bar and time every 1000 ms and reschedules itself only while the service
	 * reports playing, so the loop ends on pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {

			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					String seekTime = "0:00";
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						seekTime = TimeFormat.format(seekPos);
					}
					else {
						seekBar.setProgress(seekPos);
					}

					setCurrentTimeText(seekTime);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Request code 50 comes from requestWriteSettings. The settings screen gives no useful result
	 * code, so the permission is checked again; granted replays the parked request, which may
	 * still stop for the storage permission, and denied clears it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingSoundType != -1) {
					// Now that we can write, we can register it as a sound
					setTrackAsSound(pendingRequestCode, pendingSoundType);
				}
			}
			else {
				// No permission
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Play gives the service this playlist and a play intent with the current index, or 0 without
	 * a playlist, and PLAYER_TYPE 0. Pause and stop just forward the action. Prev and next go to
	 * the service when it plays this playlist; otherwise they only move the local current index
	 * and redraw the list, showing a toast when there is no playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			if (view.getId() == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// Playlist may be empty, use 0 as null value
					int index = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.lornevik.dta.birma.bangkok.extra.TRACK_INDEX", index);
					intent.putExtra("com.lornevik.dta.birma.bangkok.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (view.getId() == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (view.getId() == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (view.getId() == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
			else if (view.getId() == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
			else if (view.getId() == R.id.indicator_shuffle) {
				String message;
				PlaylistMode shuffleMode = getShuffleMode();

				// Toggles from the stored mode, not the playlist's own field, so the toggle
				// follows what getShuffleMode returns.
				if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
					shuffleMode = Playlist.PlaylistMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}

				setShuffleMode(shuffleMode, message);   // Also updates the icon
			}
			else if (view.getId() == R.id.indicator_repeat) {
				String message = null;
				RepeatMode repeatMode = getRepeatMode();

				// Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; e.g. a stored ONE_TRACK becomes
				// ALL_TRACKS with the "repeating all songs" toast.
				switch (repeatMode) {
					case OFF: {
						repeatMode = RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						break;
					}
					case ONE_TRACK: {
						repeatMode = RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						break;
					}
					case ALL_TRACKS: {

						repeatMode = RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						break;
					}
					default: {

						return;
					}
				}

				setRepeatMode(repeatMode, message);   // Also updates the icon
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the per-row menu with the row position as item id so onContextItemSelected can
	 * recover it. Rows outside the playlist get no menu; the ringtone entry also needs telephony,
	 * and the info entry needs a non-null item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(INFO_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			// Best we can do here
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony()) {
			menu.add(RINGTONE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationSoundEnabled) {
			menu.add(NOTIFY_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmSoundEnabled) {
			menu.add(ALARM_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(SHARE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id is the row position set in onCreateContextMenu; -1 and unknown groups go to the
	 * superclass. Only play and cache-download selections set logEvent.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent;
		boolean logEvent = false;

		switch (item.getGroupId()) {
			// Has no break, so it falls through to the PLAY group and plays the row.
			case PLAY_NOW_MENU_GROUP_ID: {
				// Fall through
			}
			case PLAY_MENU_GROUP_ID: {
				playTrackAt(position);

				logEvent = true;
				break;
			}

			case CACHE_MENU_GROUP_ID: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);

					// Live streams and items that are not cacheable are not downloaded.
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
						if (cacheService != null) {
							// The last argument is true here and false for the queue group,
							// matching the AUTOPLAY extra sent when the cache service is not
							// bound.
							cacheService.download(selectedItem.uri, false, true);
						}
						else {
							// Use intent if service is not accessible
							intent = new Intent("com.lornevik.dta.birma.bangkok.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.lornevik.dta.birma.bangkok.extra.AUTOPLAY", true);
							startService(intent);
						}

						logEvent = true;
					}
				}

				break;
			}

			case CACHE_QUEUE_MENU_GROUP_ID: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.trackType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, false);
						}
						else {
							// Use intent if service is not accessible
							intent = new Intent("com.lornevik.dta.birma.bangkok.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.lornevik.dta.birma.bangkok.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				break;
			}

			case CACHE_CANCEL_MENU_GROUP_ID: {
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			}

			case CACHE_PAUSE_MENU_GROUP_ID: {
				if (audioService != null && playlist != null) {
					// Pause, stop and reset act on the service only when the row is the current
					// track of the playlist the service is playing.
					boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
					if (isCurrentItem) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case CACHE_STOP_MENU_GROUP_ID: {
				if (audioService != null && playlist != null) {
					boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
					if (isCurrentItem) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			// For the current track it also seeks to 0 and, with a bound cache service, zeroes the
			// stored progress; for other rows only the progress is zeroed, which needs the cache
			// service. The list is redrawn only when something was reset.
			case CACHE_RESET_MENU_GROUP_ID: {
				if (audioService != null && playlist != null) {
					boolean reset = false;
					boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
					if (isCurrentItem) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}

						reset = true;
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);

						reset = true;
					}

					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case CACHE_DELETE_MENU_GROUP_ID: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(selectedItem.uri);
						}
						else {
							// Use intent if service is not accessible
							intent = new Intent("com.lornevik.dta.birma.bangkok.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
					}
				}

				break;
			}

			case RINGTONE_MENU_GROUP_ID: {
				if (ringtoneEnabled) {
					// On API 23 and later the system write-settings grant is checked first;
					// setTrackAsSound then handles the storage permission.
					if (canWriteSettings()) {
						setTrackAsSound(1, position);
					}
					else {
						requestWriteSettings(1, position);
					}
				}

				break;
			}

			case NOTIFY_MENU_GROUP_ID: {
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setTrackAsSound(2, position);
					}
					else {
						requestWriteSettings(2, position);
					}
				}

				break;
			}

			case ALARM_MENU_GROUP_ID: {
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setTrackAsSound(3, position);
					}
					else {
						requestWriteSettings(3, position);
					}
				}

				break;
			}

			// Shares formatNowPlaying's text for the row through ACTION_SEND as text/plain,
			// falling back to the app name when the text is empty; toasts report a missing
			// playlist or item.
			case SHARE_MENU_GROUP_ID: {
				if (shareEnabled) {
					intent = null;

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);

						if (selectedItem != null) {
							String message = formatNowPlaying(selectedItem);

							if (message.length() == 0) {
								String appName = AppInfo.getAppName(this, accentColor);
								message = getString(R.string.listening_to, appName);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}

			// Only records the item and shows the progress dialog; onPrepareDialog starts the
			// actual lookup from trackInfoItem.
			case INFO_MENU_GROUP_ID: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);

					if (selectedItem != null) {
						boolean needsHtml = selectedItem.trackType.isLiveStream();

						trackInfoItem = selectedItem;
						showDialog(3);
					}
				}

				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		if (logEvent) {
			getEventKey();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	/**
	 * Inflates the control stub and wires its buttons, sets up the list, restores dialog and
	 * progress state, then chooses where the playlist comes from. The playlist source depends on
	 * whether the manager is already busy and whether the resources need expanding. It ends by
	 * fixing the volume stream, loading the banner, reading the display rotation and tinting the
	 * controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int activityTitleId = R.string.Audio332370_activity_title;
		setToolbarTitle(activityTitleId);

			ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
			if (stub != null) {
				stub.setLayoutResource(R.layout.music_controls);
				// View.NO_ID keeps whatever id the inflated layout's root declares.
				stub.setInflatedId(View.NO_ID);

				View inflatedView = stub.inflate();
				if (inflatedView == null) {
					// No inflation, don't create the layout
					stub.setVisibility(View.GONE);
				}
			}

			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}

			if (playButton != null) {
				playButton.setOnClickListener(this);
			}

			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}

			if (pauseButton != null) {
				pauseButton.setOnClickListener(this);
			}

			ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
			if (prevButton != null) {
				prevButton.setOnClickListener(this);
			}

			ImageButton nextButton = (ImageButton)findViewById(R.id.next);
			if (nextButton != null) {
				nextButton.setOnClickListener(this);
			}

			ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
			if (shuffleIndicator != null) {
				shuffleIndicator.setOnClickListener(this);
			}
			
			ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
			if (repeatIndicator != null) {
				repeatIndicator.setOnClickListener(this);
			}
		

		// Fixed size lets RecyclerView skip re-measuring itself when only item contents change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Best setting for better performance
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		boolean playlistIsEmpty = false;

		// Restore ephemeral state
		if (savedInstanceState != null) {
			// playlistIsEmpty is set when a track info dialog was showing or a lookup was in
			// progress; it only serves to force maxAge to 0 below.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			playlistIsEmpty = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				playlistIsEmpty = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;

			// If the manager is idle, an expandable playlist is loaded from its saved copy and
			// arrives by broadcast, while a plain one is built at once from the resource arrays
			// with the stored modes. If the manager is busy, only the flags are recomputed on a
			// fresh start and progress is shown while expanding; the result arrives through the
			// receiver registered in onStart.
			if (!Audio332370_PlaylistManager.isLoading(this)) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio332370_track_types,
						R.array.Audio332370_track_files);

				if (playlistExpandable) {
					// That's when we'll show the refresh action
					needRefreshAction = true;

					// Try to restore last saved playlist
					long maxAge = 1000 * 60 * 60 * 24;  // One day
					// One day is 86,400,000 ms, well inside int range; a dialog to restore drops
					// it to 0.
					if (showingTrackInfo || playlistIsEmpty) {
						maxAge = 0;
					}

					loadPlaylist(maxAge);
				}
				else {
					// The key and resource arrays here must match expandPlaylist, which builds the
					// same playlist through the manager.
					Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
					expander.key = "Audio332370/playlist_811319_714185_332370";
					Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Audio332370_track_files,
							R.array.Audio332370_track_titles,
							R.array.Audio332370_track_descriptions,
							R.array.Audio332370_track_types);
					builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
					builder.playlistMode = getShuffleMode();
					builder.repeatMode = getRepeatMode();
					builder.className = getClass().getName();
					playlist = builder.build();
					refreshPlaylistView();
				}
			}
			else {  // Expanding playlist
				if (savedInstanceState == null) {
					needRefreshAction = playlistExpandable = Playlist.isExpandable(
							this, R.array.Audio332370_track_types, R.array.Audio332370_track_files);
				}

				if (Audio332370_PlaylistManager.isExpanding(this)) {
					showRefreshProgress();
				}
			}


		// Hardware volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, layout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Apply the toolbar colors to the controls
		applyColorScheme(-1);
	}

	/**
	 * Id 2 is the track info dialog, whose OK and cancel both clear showingTrackInfo. Id 3 is an
	 * indeterminate progress dialog whose cancel stops the lookup and removes the dialog, so the
	 * next showDialog(3) builds it again and onPrepareDialog starts a fresh lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}


			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Need to get rid of it manually if canceled by user
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);

							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;
			}
		}

		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Forces share into the action bar when enabled and keeps the refresh item only when the
	 * playlist is expandable, storing it so showRefreshProgress can expand it; a progress request
	 * made before this point is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, layout);
	}

	/**
	 * Cancels any running lookup, stops the blinker and drops the service reference; unbinding has
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		blinker.stop();

		audioService = null;
	}

	/**
	 * The repeat entries need a playlist to count as handled. The shuffle entries do not set
	 * handled, so the superclass also sees them after the mode change. Unhandled ids fall through
	 * to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean handled = false;

		switch (id) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			}

			// The list position is saved first so the rebuilt list scrolls back to it in
			// refreshPlaylistView.
			case R.id.refresh: {
				// Remember where we are
				savePlaybackState();

				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.share: {
				String message = "";

				if (audioService != null && audioService.isPrepared()) {
					String trackName = audioService.getNowPlayingText();

					if (trackName != null && trackName.length() > 0
							&& !trackName.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackName);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isStream()) {
						if (message.length() > 0) {
							message += " ";
						}

						message += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = formatNowPlaying(playlist.getCurrentItem());
				}

				if (message.length() == 0) {
					String appName = AppInfo.getAppName(this, accentColor);
					message = getString(R.string.listening_to, appName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Publishes a freshly built playlist with this key, the stored modes and this class name
	 * through the manager's static slot, then sends the four resource array ids for the manager to
	 * expand, asking it to save the result to the JSON file. The result comes back as
	 * PLAYLIST_EXPANDED, which also hides the progress shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio332370_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio332370/playlist_811319_714185_332370";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Audio332370_PlaylistManager.setLoadedPlaylist(expander.build());

		// Get the lists from the XML resources
		intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio332370_track_files);
		intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio332370_track_titles);
		intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio332370_track_descriptions);
		intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio332370_track_types);

		// Save the expanded playlist locally
		intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME", "Audio332370_playlist.json");
		intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);

		showRefreshProgress();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position and player state whenever the screen leaves the foreground.
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the stored fields: each of the five sections shows its heading,
	 * divider and text only when its value is non-empty. Dialog 3 starts the lookup for
	 * trackInfoItem, choosing between a network query for new live-stream URLs, empty metadata for
	 * a repeated one, an asset lookup and a web lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		View view;
		TextView titleText, textView;
		View lineView;

		if (id == 2) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				// An empty or missing title falls back to the track_has_no_title string.
				String text = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				titleText.setText(text);
			}

			view = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			view = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// Restore the scroll position once the view is laid out
					final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);

					// Posted so the saved offset is applied after the text has been laid out;
					// scrolling earlier would clamp to the old content height.
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (view != null) {
					view.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			AudioItem item = trackInfoItem;

			if (item != null) {
				if (item.trackType.isLiveStream()) {
					// A repeated URL skips the network and shows the dialog at once with empty
					// metadata.
					if (isNewUrl(item.uri)) {
						trackInfoItem = item;

						HtmlTrackInfoTask t = new HtmlTrackInfoTask(new Audio332370StreamInfoListener(this, item));
						trackInfoTask = t;
						t.execute(item.uri);
					}
					else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else {
					trackInfoItem = item;

					TrackInfoCallback listener = new Audio332370TrackTagsListener(this, item);

					if (item.isAsset()) {
						LocalTrackInfoTask t = new LocalTrackInfoTask(listener);
						trackInfoTask = t;

						try {
							String fileName = item.uri;
							String folder = (playlist != null ? playlist.folder : null);
							// Example: folder "music" and URI "a.mp3" open the asset
							// "music/a.mp3"; an empty or missing folder opens "a.mp3".
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}

							AssetFileDescriptor fd = getAssets().openFd(fileName);
							t.execute(fd);
						}
						catch (IOException e) {
							// Opening the asset failed, so the lookup state is cleared and plain
							// info for the item is shown instead.
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Audio332370ShowPlainTrackInfo(this, item));
							}
						}
					}
					else {
						WebTrackInfoTask t = new WebTrackInfoTask(listener);
						trackInfoTask = t;
						t.execute(item.uri);
					}
				}
			}
			else {
				// With no item to look up, for example after a restore that lost it, the progress
				// dialog is closed and the failure shown.
				if (handler != null) {
					// Posted through the handler so the progress dialog has finished its own
					// preparation first.
					handler.post(new Audio332370ShowTrackInfoError(this));
				}
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * opens; repeat defaults to the "off" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				PlaylistMode currentShuffleMode = getShuffleMode();

				int shuffleId = (currentShuffleMode == PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				 item = subMenu.findItem(shuffleId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode currentRepeatMode = getRepeatMode();

				int repeatId = R.id.repeat_mode_off;

				switch (currentRepeatMode) {
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;

					case OFF:
					default:
						break;
				}

				item = subMenu.findItem(repeatId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		boolean handled = super.onPrepareOptionsMenu(menu);

		return handled;
	}

	/**
	 * Codes 1 to 3 come from setTrackAsSound, and pendingSoundType holds the playlist position to
	 * use. An empty grantResults means the request was cancelled. The pending pair is cleared
	 * after every answer, including codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					startRingtoneService(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					startRingtoneService(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					startRingtoneService(pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	/**
	 * Only for expandable playlists: the manager's last status decides whether the saved copy is
	 * reloaded with a one-day age limit or the playlist is expanded again; any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio332370_PlaylistManager.readStatus(this);
			switch (status) {
				case SAVED: {
					// Try to restore last saved playlist and expand it if it's old (a day)
					long maxAge = 60 * 60 * 24 * 1000;
					// 60 * 60 * 24 * 1000 is the same 86,400,000 ms as in onCreate.
					loadPlaylist(maxAge);
					break;
				}

				case EXPANDED: {
					expandPlaylist();
					break;
				}

				default:
					break;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys here must match those read in onCreate. The scroll offset is taken from the live dialog
	 * view only while the track info dialog is showing; otherwise the last stored offset is not
	 * written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the player service with BIND_AUTO_CREATE unless a bind is active or pending, then
	 * registers the three receivers once each and refreshes the seek bar. Binding does not start
	 * playback; playTrackAt and onClick send start intents for that.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		Intent intent;

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;

			// Always use BIND_AUTO_CREATE to bind service
			intent = new Intent("com.lornevik.dta.birma.bangkok.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lornevik.dta.birma.bangkok.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lornevik.dta.birma.bangkok.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lornevik.dta.birma.bangkok.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lornevik.dta.birma.bangkok.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lornevik.dta.birma.bangkok.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lornevik.dta.birma.bangkok.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lornevik.dta.birma.bangkok.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lornevik.dta.birma.bangkok.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}


	@Override
	protected void onStop() {
		super.onStop();

		// Note that we ignore retainingInstance when saving
		if (playlistExpandable && !Audio332370_PlaylistManager.isSaving(this)) {
			
			// Saving is skipped while the manager is already saving, so two saves of the same file
			// do not overlap.
			savePlaylist();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// A bind that was requested but not yet connected is also undone, since bindService was
		// already called for it.
		if (serviceBound || serviceStartRequested) {
			unbindService(playerConnection);

			serviceBound = false;
			serviceStartRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Lose these, as they could be gone next time we start
		trackTitleText = null;

		// Views are dropped so the next updateSeekBar or setTrackTitle looks them up again.
		seekBar = null;
		
		hideRefreshProgress();
	}

	/**
	 * statusText mirrors the shown title; it is saved in instance state and compared against
	 * no_track by the broadcast handlers.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleText == null) {
			trackTitleText = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleText != null) {
			trackTitleText.setText(title);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio332370_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A background colour of -1 leaves the controls' background alone; the title colour becomes
	 * the active tint, and -1 there means derive it from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int titleColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;

			// Set it directly on the music controls
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyColorScheme(titleColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Every broadcast is ignored while the service is not playing this playlist. State changes
	 * update the title, buttons, seek bar and blinker, then redraw the list so rows can show the
	 * new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				// Ignore messages from service if it isn't playing the local playlist
				return;
			}

			if ("com.lornevik.dta.birma.bangkok.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.STATE");
				intent.getIntExtra("com.lornevik.dta.birma.bangkok.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or not a PlayerState name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeText != null) {
							blinker.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					case Playing:
						updateSeekBar();

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeText != null) {
							blinker.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeText != null) {
							blinker.stop();
							currentTimeText.setVisibility(View.VISIBLE);
						}

						// Stopping clears the title unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					default:
						break;
				}

				// Use this for all state changes, since the items in the list should be displaying the state
				RecyclerView.Adapter arrayAdapter = recyclerView.getAdapter();
				// The list is redrawn for every state change, including states the switch does not
				// handle.
				if (arrayAdapter != null) {
					arrayAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.lornevik.dta.birma.bangkok.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.lornevik.dta.birma.bangkok.extra.SEEK_POSITION", 0);
					// Only a seek bar found earlier is updated; a null one after onStop is skipped
					// until updateSeekBar runs again.
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormat.format(seekPos));
				}
			}
			else if ("com.lornevik.dta.birma.bangkok.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String msgText = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; non-empty text is blanked when the
				// service is stopped and the title shows something other than the placeholder,
				// matching the Stopped handling above.
				if (msgText == null || msgText.length() == 0) {
					msgText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					msgText = "";
				}

				setTrackTitle(msgText);
			}
			else if ("com.lornevik.dta.birma.bangkok.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.lornevik.dta.birma.bangkok.broadcast.ERROR".equals(action)) {
				String msgText = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.ERROR_MESSAGE");
				
				if (msgText != null) {
					setTrackTitle(msgText);
				}
			}
		}
	}

	/**
	 * Runs doInBackground on a worker thread and onPostExecute on the main thread; the activity
	 * field must be set before execute. It marks downloaded entries whose file is gone as not
	 * downloaded and starts queued downloads when online. It sets entries shown as playing or
	 * streaming but no longer current to STOPPED and gives the current track PLAYING, STREAMING or
	 * PAUSED. Any change triggers a list redraw.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio332370 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if (playlist != null && activity.cacheService != null) {
				boolean storageReady = ConnectivityUtils.isStorageMounted();
				boolean online = ConnectivityUtils.isAvailable();

				if (activity.audioService != null) {
					boolean playingList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist the current item is
					// AudioItem.empty(), and isCurrent is only used together with playingList.
					AudioItem currentItem = (playingList ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// Drop cached entries whose file is gone
								if (cacheItem.downloaded && !(storageReady && activity.isCachedFileExists(uri))) {
									// Example: an entry marked downloaded whose file was deleted,
									// or with storage unmounted, is flagged as not downloaded so
									// the row stops showing it as cached.
									activity.cacheService.setItemDownloaded(uri, false);
									changed = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;
								if (online && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isCacheable() && !item.trackType.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (!playingList || !isCurrent)) {
									// A row left in PLAYING or STREAMING after the player moved
									// on, or switched to another playlist, is reset to STOPPED.
									activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}

							if (playingList && isCurrent) {
								CacheItem.CacheStatus newStatus;

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheStatus.STREAMING;
									}
									else {
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										// A current track that is neither playing nor paused keeps
										// its cache status.
										continue;
									}

									newStatus = CacheItem.CacheStatus.PAUSED;
								}

								activity.cacheService.setItemStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else {
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(storageReady && activity.isCachedFileExists(uri))) {
								activity.cacheService.setItemDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			// The boxed flag is unboxed in onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// A task cancelled after finishing its loop does not redraw the list.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
