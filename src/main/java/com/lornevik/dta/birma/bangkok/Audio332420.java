/*
 * Runs an Android screen that lists the tracks of one playlist in a RecyclerView and drives
 * playback through a bound AudioService. The playlist is built in one of two ways: directly from
 * resource arrays, or through the Audio332420_PlaylistManager service, whose loaded, expanded and
 * error broadcasts replace the shared playlist field and refresh the list. onStart binds the
 * player and registers three broadcast receivers, and onStop undoes both, so player and playlist
 * updates reach the screen only while it is visible. Context menu groups set a track as ringtone,
 * notification or alarm sound after storage and settings permissions, share it, or open a track
 * info dialog. The shuffle and repeat modes are stored in SharedPreferences and applied to both
 * the local playlist and the service's playlist.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

import java.io.File;
import java.io.IOException;

public class Audio332420 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean firstRun = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable is its only
	 * user here.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Assigned only in playerConnection.onServiceConnected and set to null in onDestroy. Most
     * methods test it for null, because clicks and broadcasts can arrive before the bind
     * completes.
     */
    private AudioService audioService;
    private boolean retainingInstance;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop. playTrack uses
     * it to choose between binding and refreshing the UI directly.
     */
    private boolean serviceBound;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * When true and both a playlist and the service exist, refreshPlaylistView or
     * onServiceConnected starts track 0 and then clears the flag. onCreate resets it to false.
     */
    private boolean needsPlaylistRefresh;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * True when the track resources describe a playlist that the manager service must expand. It
     * controls loading in onCreate, reloading in onRestart and saving in onStop, and it is kept in
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * Records a request to show refresh progress that came before the options menu existed;
     * onCreateOptionsMenu honours it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is restored from saved state
     * so a recreated screen keeps the same menu.
     */
    private boolean needRefreshAction;
    private TextView trackTitleView;
    /**
     * Together with pendingRequestTrack, holds a sound request across a permission prompt or
     * settings screen. The value -1 means no request is waiting, and each path that finishes or
     * declines a request resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    private AudioCacheService cacheService;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * The last text passed to setTrackTitle. It is saved in onSaveInstanceState and restored in
     * onCreate so the title survives recreation even before the service reconnects.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate replaces it with the app accent colour, which is later
     * passed to AppInfo.getAppName when building share text.
     */
    int accentColor = -1;
    private Toast statusToast = null;
    /**
     * Set when a bind to the player has been issued but may not have completed. onStart and onStop
     * check it so the screen never binds twice and unbinds only after a bind.
     */
    private boolean serviceStartRequested = false;
    private CacheSyncTask cacheSyncTask;
    private AudioCache cache;
    /**
     * Tint for active controls and indicators. It starts as a translucent white and
     * setToolbarTextColor replaces it with the theme's primary colour or the swatch text colour.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
    /**
     * Alternates on each titleBlinker tick so the current time view shows and hides in turn while
     * playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so it uses the main looper and the runnables
     * posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Holds the display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int screenRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio332420_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Yields "audio_event": the type name is lowercased and the suffix appended.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the codes 1, 2 and 4 to display names. Any other value throws, including 3, which is
     * the menu and permission code for the alarm sound; callers must therefore translate 3 to 4
     * before calling setRingtone.
     */
    private String getSoundTypeName(final int soundType) {
        int stringId;

        switch (soundType) {
            case 4:
                stringId = R.string.alarm_sound;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 1:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected
     * when the service is playing a different copy of the same playlist.
     */
    private void loadCurrentPlaylist(final Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }

        // The service's playlist can be a separate object from the argument when the playlist was
        // reloaded or expanded after playback began.
        Playlist playServicePlaylist = audioService.getPlaylist();
        if (playServicePlaylist != null) {
            Playlist.sync();
            // The check compares against the field this.playlist, while the next check compares
            // against the argument. Only a service copy that differs from the field but matches
            // the argument has its current index carried over; a service copy of an unrelated
            // playlist leaves the argument untouched and ends the method.
            if (!playServicePlaylist.isEqualTo(this.playlist)) {
                if (!playServicePlaylist.isSameAs(playlist)) {
                    return;
                }
                // Starts from the service's own index. If that index is -1 or no longer points at
                // the item the service is playing, the playing item is searched for in the new
                // playlist, first by item and then by URI. For example, if the service index is 3
                // but the playing item sits at position 5 in the reloaded list, trackIndex becomes
                // 5.
                int trackIndex = playServicePlaylist.getCurrentIndex();
                if (trackIndex == -1 || !AudioItem.isSame(playServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        trackIndex = playlist.indexOf(currentItem);
                        if (trackIndex == -1) {
                            trackIndex = playlist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }
                // A failed lookup leaves -1, which isValidIndex rejects, so the argument keeps its
                // current index in that case.
                if (playlist.isValidIndex(trackIndex)) {
                    playlist.setCurrentIndex(trackIndex);
                }
            }
            // Copies the service's state so the list rows and the saved playerState match what the
            // player is doing.
            playlist.playerState = audioService.getState();
        }

        // The service always receives the argument, even when the index was not matched.
        // startIndex is reset to 0 each time a playlist is handed over.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
    }

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    TrackInfoLoader trackInfoTask;
    volatile String lastBadUrl;
    static final int dialogTrackInfo = 2;
    static final int dialogWaitingForInfo = 3;

    /**
     * Returns false for null and for the URI that was last marked bad. The dialog code uses this
     * to skip a new status-page fetch for a stream that already failed.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Builds the text string for what the user is currently listening to.
     *
     * @param item the current AudioItem
     *
     * @return the formatted listening text
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                listeningText = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }
        // The result always passes through the listening_to format resource, even when
        // listeningText is empty.
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Sets the ringtone, notification sound, or alarm sound, if possible.
     *
     * @param soundType the request code: 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param trackIndex the index of the item in the playlist that should be set as the sound
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        // Both values are stored before any prompt, because onRequestPermissionsResult and the
        // rationale dialog read them back after the user responds.
        pendingRequestCode = soundType;
        pendingRequestTrack = trackIndex;

        // Storage write permission is checked first. The settings-write permission is checked by
        // the callers before they reach this method.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When no rationale is needed, the system prompt is shown at once, and soundType
            // becomes the request code that onRequestPermissionsResult switches on.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        soundType);
            } else {
                // When a rationale is needed, the explanation dialog comes first. OK then requests
                // the permission with the stored pendingRequestCode, and Cancel, back or any other
                // button drops the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio332420.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            }
        } else {
            // With permission already granted the sound is set at once. Code 3 is translated to 4,
            // the alarm code that setRingtone and getSoundTypeName expect.
            switch (soundType) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                    break;
            }
            // Clearing both fields here keeps a later onActivityResult from replaying a request
            // that has already been handled.
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Handles the return from the write-settings screen. The result code is ignored because that
     * screen gives no useful result; canWriteSettings is queried again instead.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Request code 50 is the one used by requestSettingsPermission.
            case 50:
                if (canWriteSettings()) {
                    // Re-entering setSoundWithPermission means the storage permission is checked
                    // next, so a sound request passes both checks in order.
                    if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingRequestTrack);
                    }
                } else {
                    // Permission still missing, so the pending request is dropped.
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the largest age
     * in milliseconds that the caller will accept. The outcome comes back as a broadcast handled
     * by PlaylistManagerReceiver: loaded, or not loaded, which then triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.lornevik.dta.birma.bangkok.Audio332420.PlaylistManager.action.LOAD", null,
                this, Audio332420_PlaylistManager.class);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME", "Audio332420_playlist.json");
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the info dialog for an item once its details are fetched. It may be called from a
     * fetch callback; the dialog work is posted to the handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Both references are cleared first, so a save during the fetch no longer stores a pending
        // request and a cancel of the waiting dialog finds no task.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // The waiting dialog is removed and the info dialog shown in the same runnable, so the
            // two are never visible together.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(dialogWaitingForInfo);

                    String shoutcast;
                    // StreamMetadata.empty() is compared by reference, so only that exact object
                    // means no metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String delim = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Song" give "Radio", two line
                        // breaks, then "Song". An empty song title leaves just the item title.
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ? (item.title + delim + delim + metadata.getSongTitle()) : item.title;
                        // The status block is a sequence of lines: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each formatted from a resource.
                        shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                delim +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                delim +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                delim +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                delim +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll position is reset for a new dialog; onPrepareDialog scrolls to
                    // this value after layout.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(dialogTrackInfo);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, refreshes the
     * indicator, stores the mode and optionally shows a toast.
     */
    private void setShuffleMode(final Playlist.PlaylistMode playlistMode, final String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            // Shuffling happens when the mode is set, so a later read of either playlist sees the
            // shuffled order.
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playServicePlaylist = null;
        if (audioService != null) {
            playServicePlaylist = audioService.getPlaylist();
        }
        // If the service copy has the same tracks as the local playlist it is not shuffled again,
        // since a second shuffle of the same tracks would be redundant work.
        if (playServicePlaylist != null) {
            playServicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean needShuffle = true;
                if (playlist != null && playServicePlaylist.hasSameTracks(playlist)) {
                    needShuffle = false;
                }
                if (needShuffle) {
                    playServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        // The stored name is what getShuffleMode reads back, and it outranks the playlist's own
        // mode in every later read.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so a getShuffleMode call straight after this one
                // already sees the new value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Tints the shuffle button: active colour in SHUFFLE, inactive colour with the shuffle
     * drawable in every other mode.
     */
    private void updateShuffleIndicator(final Playlist.PlaylistMode playlistMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // In SHUFFLE the drawable is left as it is and only the tint changes.
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, then updates the indicator,
     * stores the mode under REPEAT_MODE and optionally shows a toast. Either object may be null
     * and is then skipped.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Chooses a drawable and tint for each repeat mode: the repeat-one drawable for ONE_TRACK, the
     * plain repeat drawable for all other modes, and the active tint only for ALL_TRACKS and
     * ONE_TRACK.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives.
     * Cancelling with back or an outside touch goes to the separate cancel listener, not to the
     * click listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1, 2 and 3 come from setSoundWithPermission. Code 3 is passed on as 4 to match
     * the alarm type in setRingtone. The pending fields are cleared whatever the outcome, even for
     * codes this method does not own.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /**
     * One Toast is created and then reused, so rapid calls replace its text instead of queuing one
     * toast per call. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Brings the cache service's item states in line with the playlist and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground reads this reference without a null check, so it must be assigned before
         * execute is called.
         */
        Audio332420 activity;

        /**
         * Runs off the UI thread and returns whether any cache entry changed, so onPostExecute
         * knows whether to redraw the list.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changedAtLeastOne = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = ConnectivityUtils.isStorageMounted();
                boolean immediateDownloadFromQueue = ConnectivityUtils.isAvailable();

                if (activity.audioService != null) {
                    // When the service plays a different playlist, playingItem is the empty item,
                    // so no entry here counts as playing.
                    boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = playlistsMatch
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    // The loop checks isCancelled on each pass, so onStop's cancel stops it
                    // partway through.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isPlayingItem = item.matches(playingItem);
                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                // A cache entry marked downloaded is cleared when storage is not
                                // mounted or its file is missing. This keeps the list from showing a
                                // download that cannot be played.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFilePresent(itemUri))) {
                                    activity.cacheService.setItemDownloaded(itemUri, false);
                                    changedAtLeastOne = true;
                                }
                                // The status is read from the cacheItem fetched above; a
                                // downloaded flag cleared just before does not change it.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items are started only when the device is online.
                                // Live sources and items that cannot be downloaded stay queued.
                                if (immediateDownloadFromQueue && status == CacheItem.CacheStatus.QUEUED) {
                                    // Live streams and items that are not cacheable stay queued.
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!playlistsMatch || !isPlayingItem)) {
                                    // An entry still marked PLAYING or STREAMING that is no longer
                                    // the playing item, or is in a playlist the service is not
                                    // playing, is reset to STOPPED.
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheStatus.STOPPED);
                                    changedAtLeastOne = true;
                                }
                            }
                            // The playing item's entry is then set from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left unchanged in
                            // any other state.
                            if (playlistsMatch && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changedAtLeastOne = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheStatus.PAUSED);
                                    changedAtLeastOne = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded flags are checked; play statuses
                    // are left as they are.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.cacheService.hasItem(itemUri)
                                    && activity.cacheService.getItem(itemUri).downloaded
                                    && !(cacheEnabled && activity.isCachedFilePresent(itemUri))) {
                                activity.cacheService.setItemDownloaded(itemUri, false);
                                changedAtLeastOne = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag is returned as an Object because the task has raw AsyncTask types;
            // onPostExecute casts it back.
            return new Boolean(changedAtLeastOne);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changedAtLeastOne = (Boolean) result;
            // The adapter is redrawn only if the task was not cancelled and at least one entry
            // changed.
            if (!isCancelled() && changedAtLeastOne.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Returns true only for a non-empty URI whose cache path exists on disk, and false when the
     * cache service is not bound.
     */
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * A colour of -1 means derive the active colour from the toolbar theme. If that theme is
     * missing, activeColor keeps its previous value. The inactive colour is then derived from the
     * active one, and both are applied to the player controls.
     */
    private void setToolbarTextColor(final int color) {
        int activeClr = color;
        // -1 is the value onCreate passes and the value onToolbarSwatchReady may forward when no
        // swatch text colour is known.
        if (color == -1) {
            int toolbarThemeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeIndex != 0) {
                activeClr = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeIndex));
                activeColor = activeClr;
            }
        } else {
            activeColor = activeClr;
        }

        // inactiveColor equals activeColor unless a toolbar theme exists to derive a different one
        // from.
        inactiveColor = activeColor;
        int toolbarThemeIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeIndex != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeIndex),
                    activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators get the inactive tint here. updateShuffleIndicator and
        // updateRepeatIndicator set the tint for the current mode when they run.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and for ringtones only, telephony present. It then starts SetRingtoneService with the item,
     * the playlist folder and the type. soundType must be 1, 2 or 4, since the error toasts call
     * getSoundTypeName.
     */
    private void setRingtone(int trackIndex, int soundType) {
        String externalStorageState = Environment.getExternalStorageState();
        // The storage state is checked first, so an unmounted storage reports that error before
        // any playlist check.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                final AudioItem currentItem = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null;

                if (currentItem != null) {
                    // A live stream has no fixed file, so it cannot be set as any sound type.
                    if (currentItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Type 1 is the ringtone, which is refused when the device has no phone radio.
                    if (!isTelephonyAvailable() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service does the actual setting; the outcome is broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lornevik.dta.birma.bangkok.SetRingtoneService.AUDIO_ITEM", currentItem);
                    intent.putExtra("com.lornevik.dta.birma.bangkok.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lornevik.dta.birma.bangkok.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.lornevik.dta.birma.bangkok.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lornevik.dta.birma.bangkok.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Starts the given track. The index is set on the playlist first, then the item is read from
     * the adapter, so recyclerView must already exist. Nothing is sent to the service when the
     * adapter lacks the item or the service is not bound.
     */
    private void playTrack(int trackIndex) {
		
		// The index is set before the service is handed the playlist, so the service sees the
		// right current track.
		if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
		
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem currentItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            // Autoplay is turned off and the play action carries the explicit TRACK_INDEX, so the
            // service starts this track rather than continuing on its own.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lornevik.dta.birma.bangkok.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached view makes the next updatePlaybackUi reload the title from the
            // service, because it sets the title only when trackTitleView is null.
            trackTitleView = null;
            // If not yet bound, the play intent is also used to bind, and serviceStartRequested
            // lets onStop unbind it later.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * True only when the service is bound and its playlist is the same as this screen's; seek,
     * prev and next use it to decide whether to command the player or only move the local
     * selection.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Receives the bound player. On connection it refreshes the controls, starts the blink when
     * paused, and reconciles playlists: an empty service list receives this one, while a matching
     * one replaces the local field so both sides share one object.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(final ComponentName className, final IBinder binder) {
                    // Bound to the audio service; fetch the service instance from the binder.
                    audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                    serviceBound = true;

                    // Force refresh so correct play/pause buttons are displayed.
                    updatePlaybackUi();
                    // Paused playback shows a blinking time display straight away after
                    // connecting.
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }

                    if (playlist != null && audioService != null) {
                        Playlist playServicePlaylist = audioService.getPlaylist();
                        // A missing or empty service playlist is replaced with the local one,
                        // without starting playback.
                        if (playServicePlaylist == null || playServicePlaylist.size() == 0) {
                            // If we can't find one, assume something is wrong, and force a refresh.
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                        } else if (playlist.isSameAs(playServicePlaylist)) {
                            // We have a matching playlist; use the service's copy.
                            playlist = playServicePlaylist;
                            // Reached only when the service copy replaced the local field, so the
                            // adapter is pointed at the same object.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playServicePlaylist);
                            }
                        }

                        // A refresh request made before the service was bound is carried out now
                        // by starting track 0.
                        if (needsPlaylistRefresh) {
                            playTrack(0);
                            needsPlaylistRefresh = false;
                        }
                    }

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                }

                @Override
                public void onServiceDisconnected(final ComponentName className) {
                    serviceBound = false;
                }
            };

    /**
     * Receives the cache service and asks it to load the state file for this screen; disconnecting
     * clears cacheServiceBound and the cache field.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(final ComponentName className, final IBinder binder) {
                    cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                    cacheServiceBound = true;
                    cacheService.requestLoad("Audio332420_cache.dat");
                }

                @Override
                public void onServiceDisconnected(final ComponentName className) {
                    cacheServiceBound = false;
                    cache = null;
                }
            };
    /**
     * True while cacheConnection is connected.
     */
    private boolean cacheServiceBound;
	/**
	 * On Android 6.0 (API 23) and later, writing system settings needs a runtime grant, checked
	 * through Settings.System.canWrite. Earlier versions grant it at install, so true is returned.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending request, then explains the need. OK opens the system screen for granting
     * settings-write to this package with request code 50, which onActivityResult handles. Cancel
     * or back clears the pending request.
     */
    private void requestSettingsPermission(int soundType, int trackIndex) {
        pendingRequestCode = soundType;
        pendingRequestTrack = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lornevik.dta.birma.bangkok"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    /**
     * A null TelephonyManager counts as available; only a reported phone type of NONE disables
     * ringtone actions.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the screen: inflates the player controls, wires the buttons, sets up the list,
     * restores the track info and flags from saved state, and then loads the playlist, expands it
     * or builds it from resources, depending on the manager's state.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio332420_activity_title);

        // The controls are inflated from a stub; if inflation yields nothing the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 leaves the inflated layout with its own id rather than one assigned by the stub.
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

		// The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
		// them often; the other buttons are only wired here.
		if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

		// The layout must contain R.id.recycler, since the view is used here without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once, as -1 marks an unset colour.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the state written by onSaveInstanceState. The keys must match exactly,
        // including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restoring the last bad URL keeps a recreated screen from fetching the status page
            // again for a stream that already failed.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title view is filled from saved text so it is not blank until the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a refresh requested after this point can trigger automatic playback.
        needsPlaylistRefresh = false;
        // When the manager is idle the playlist is started here: expandable playlists are loaded,
        // others are built from resources at once.
        if (!Audio332420_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio332420_track_types,
                    R.array.Audio332420_track_files);

            // Expandable playlists load the saved file if it is no older than 86400000 ms, that is
            // 24 hours. A max age of 0 forces a fresh load when the track info dialog is showing
            // or being restored.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Try to load the playlist, but only if it hasn't been loaded recently.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built at once from the four resource arrays, using
                // the stored shuffle and repeat modes.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio332420/playlist_811319_714185_332420";
                Playlist.PlaylistExpander expanderWithResources = playlistExpander.withResources(
                        this,
                        R.array.Audio332420_track_files,
                        R.array.Audio332420_track_titles,
                        R.array.Audio332420_track_descriptions,
                        R.array.Audio332420_track_types);
                expanderWithResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expanderWithResources.playlistMode = getShuffleMode();
                expanderWithResources.repeatMode = getRepeatMode();
                expanderWithResources.className = getClass().getName();
                // build returns the playlist that becomes the field shared with the service and
                // the adapter.
                playlist = expanderWithResources.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so it will broadcast the result. The flags are
            // recomputed only on a fresh start, because otherwise they were restored from saved
            // state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio332420_track_types,
                        R.array.Audio332420_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already underway gets a progress display, deferred through
            // startProgressWhenReady if the menu does not exist yet.
            if (Audio332420_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust music volume on this screen even when nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //---Banner ad---
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        // The rotation is recorded once per creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // Passing -1 takes the control colours from the toolbar theme until onToolbarSwatchReady
        // supplies a colour.
        setToolbarTextColor(-1);

    }

    /**
     * Creates the adapter on first use, otherwise gives it the current playlist. It then scrolls
     * to the saved top row and, if a refresh was requested, may start track 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is built with this activity as both item click and context menu listener.
        if (adapter == null) {
            adapter = new AudioListAdapter(
                    this,
                    Audio332420.this,
                    Audio332420.this,
                    playlist,
                    R.layout.audio_list_row_audio332420);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((AudioListAdapter) adapter).setPlaylist(playlist);
            }
        }
        int topIndex = 0;
        // "listIndex" is written by savePlaybackPosition, so the list reopens at the first fully
        // visible row from the last pause.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            topIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }

        // A requested refresh starts playback only when the player is stopped, or paused on a
        // different playlist, so music on this playlist is not interrupted.
        if (needsPlaylistRefresh && playlist != null && audioService != null) {
            boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                // Start the first track if the player is stopped, or paused on a different playlist.
                playTrack(0);
            }
            needsPlaylistRefresh = false;
        }
    }

    /**
     * The preference file shared by the shuffle and repeat settings; it is separate from
     * getPreferences, which holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lornevik.dta.birma.bangkok.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, with OFF as the default, and valueOf throws for a stored name that is
     * not a RepeatMode constant. The playlist, the service and OFF are consulted only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode: the stored name under PLAYLIST_MODE wins, with SEQUENTIAL as the
     * default; playlist, service and SEQUENTIAL are used only without preferences.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Keeps share as an always-shown action with its icon, or removes it. The refresh item is kept
     * only when needRefreshAction is set, and any deferred refresh progress starts now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is honoured here, and
            // showRefreshProgress then clears the flag.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the menu flags and the title under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a fetch still in progress stores its item, which makes the recreated screen force a
        // playlist reload.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, and only while the info dialog is
        // showing.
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
     * Stores the first fully visible row, with 0 when none is fully visible, plus the playlist's
     * player state and current index, in this activity's private preferences.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Skipped without a playlist, so only the scroll row is saved.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Handles the options menu. Unhandled items, the shuffle items, and repeat items chosen
     * without a playlist fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean menuItemConsumed = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    menuItemConsumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    menuItemConsumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    menuItemConsumed = false;
                }
                break;
            // The shuffle items return false after setting the mode, so the superclass also sees
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                menuItemConsumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                menuItemConsumed = false;
                break;
            // Builds share text from the most specific source: the service's now-playing text when
            // prepared, with a stream's URI appended; otherwise the local current item; otherwise
            // the app name.
            case R.id.share:

                String listeningText = "";

                // The service's text counts only when it differs from the no_track string.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isStream()) {
                            if (listeningText.length() > 0) {
                                listeningText += " ";
                            }
                            listeningText += audioItem.uri;
                        }
                    }
                } else {
                    // A current index of -1 means no track is selected, so no text is built.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningText = buildListeningText(playlist.getCurrentItem());
                    }
                }

                // The app name is the final fallback, so the shared text is never built from an
                // empty source.
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                startActivity(sharingIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                menuItemConsumed = false;
                break;
        }

        return menuItemConsumed ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem subItem = null;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        subItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        subItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case OFF:
                    default:
                        subItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;

                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing this
     * screen's playlist, whatever the caller passes.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        int visibility;

        // A service playing another playlist shows the play button here.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            visibility = View.VISIBLE;
            if (isPlaying) {
                visibility = View.GONE;
            }
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            visibility = View.VISIBLE;
            if (!isPlaying) {
                visibility = View.GONE;
            }
            pauseButton.setVisibility(visibility);
        }

    }

    /**
     * Routes the player buttons. Play, pause and stop are sent to the service as intents, prev and
     * next move within the player or only the local selection, and the indicator buttons cycle the
     * modes.
     */
    @Override
    public void onClick(final View view) {
        Intent intent = null;
        if (view != null) {
            switch (view.getId()) {
                // Play hands over the local playlist first, so the service plays this screen's
                // list from its current index, or from 0 without a playlist.
                case R.id.play:
                    if (audioService != null) {

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.lornevik.dta.birma.bangkok.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.lornevik.dta.birma.bangkok.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Prev asks the player when it plays this playlist; otherwise it only moves the
                // local selection and redraws the list.
                case R.id.prev: {
                    final boolean playingCurrentPlaylist =
                            audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    if (playingCurrentPlaylist) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        // Without the player only the highlighted row changes; nothing starts
                        // playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case R.id.next: {
                    final boolean playingCurrentPlaylist =
                            audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    // Next behaves like prev: the player advances when it plays this playlist,
                    // otherwise the local playlist advances with reason MANUAL.
                    if (playingCurrentPlaylist) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
                    // new state.
                    if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Looks up the view on first use and caches it; calls before the layout has the view are
     * ignored.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the manager service to build the playlist from the four resource arrays and save the
     * file afterwards. The playlist built from the expander is registered as the manager's current
     * playlist before the intent starts; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.lornevik.dta.birma.bangkok.Audio332420.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio332420_PlaylistManager.class);

        // The expander carries the stored shuffle and repeat modes and this class name into the
        // expanded playlist.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio332420/playlist_811319_714185_332420";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.playlistMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio332420_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILES_RES_ID", R.array.Audio332420_track_files);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio332420_track_titles);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio332420_track_descriptions);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio332420_track_types);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME", "Audio332420_playlist.json");
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * If the refresh item exists, its action view is expanded now; otherwise
     * startProgressWhenReady defers the request to onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a deferred request cannot start progress
     * later.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case dialogTrackInfo:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case dialogWaitingForInfo:
                // Cancelling the waiting dialog cancels the running fetch and clears the request,
                // so no info dialog follows.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(dialogWaitingForInfo);
                        }
                    }
                });
                return progressDialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Fills the info dialog from the trackInfo fields each time it is shown. For the waiting
     * dialog it starts a fetch that matches the item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case dialogTrackInfo:
                // Each section is shown only when its text is non-empty; otherwise its heading,
                // line and text are hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textTextView;
                    textTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textTextView != null) {
                        textTextView.setText(((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title)));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textTextView != null) {
                            textTextView.setText(trackInfoArtist);
                            textTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textTextView != null) {
                            textTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textTextView != null) {
                            textTextView.setText(trackInfoAlbum);
                            textTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textTextView != null) {
                            textTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textTextView != null) {
                            textTextView.setText(trackInfoYear);
                            textTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textTextView != null) {
                            textTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textTextView != null) {
                            textTextView.setText(trackInfoShoutcast);
                            textTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textTextView != null) {
                            textTextView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textTextView != null) {
                            textTextView.setText(trackInfoDescription);
                            textTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the new text has not been laid out
                                // yet, and scrolling at once could not reach the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textTextView != null) {
                            textTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case dialogWaitingForInfo:

                // The item was stored by the context menu or restored from saved state. A null
                // item posts the error runnable instead.
                final AudioItem infoItem = trackInfoItem;
                if (infoItem != null) {
                    if (infoItem.trackType.isLiveStream()) {
                        // Live streams fetch a status page, unless the URL is the last known bad
                        // one, in which case the dialog shows with empty metadata.
                        if (isNewUrl(infoItem.uri)) {
                            trackInfoItem = infoItem;
                            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(new Audio332420StreamInfoListener(this, infoItem));
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{infoItem.uri});
                        } else {
                            showTrackInfo(infoItem, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = infoItem;
                        TrackInfoCallback listener = new Audio332420TrackTagsListener(this, infoItem);
                        // Assets are read through a file descriptor from the app assets; web
                        // tracks are fetched by URI.
                        if (infoItem.isAsset()) {
                            LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
                            trackInfoTask = localTask;
                            try {
                                // The playlist folder is prefixed when set: folder "audio" and URI
                                // "a.mp3" open "audio/a.mp3".
                                String filePath = infoItem.uri;
                                String folder = (playlist != null ? playlist.folder : null);
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException ex) {
                                // When the asset cannot be opened, the request is cleared and
                                // plain item info is shown instead.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio332420ShowPlainTrackInfo(this, infoItem));
                                }
                            }
                        } else {
                            WebTrackInfoTask webTask = new WebTrackInfoTask(listener);
                            trackInfoTask = webTask;
                            webTask.execute(new String[]{infoItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio332420ShowTrackInfoError(this));
                    }
                }

                break;
            default:

                break;
        }
    }

    /**
     * Negative indexes are ignored; any other index goes to playTrack.
     */
    @Override
    public void onItemClick(final int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the text colour is always applied,
     * and -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout audioControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControlLayout != null) {
                audioControlLayout.setBackgroundColor(toolbarColor);
            }
        }
        setToolbarTextColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Refreshes an expandable playlist when the screen returns: an EXPANDED status expands again,
     * and SAVED reloads the file if it is no older than 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio332420_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the player and registers the receivers for player, ringtone and playlist broadcasts.
     * Each receiver is registered only while its field is null, so a second onStart before onStop
     * does not register it twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with player type 0. The flag is set before binding so
        // onStop unbinds even if the connection has not arrived.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent serviceIntent = new Intent("com.lornevik.dta.birma.bangkok.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.lornevik.dta.birma.bangkok.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lornevik.dta.birma.bangkok.broadcast.STATE_CHANGED");
            filter.addAction("com.lornevik.dta.birma.bangkok.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lornevik.dta.birma.bangkok.broadcast.POSITION_CHANGED");
            filter.addAction("com.lornevik.dta.birma.bangkok.broadcast.TRACK_CHANGED");
            filter.addAction("com.lornevik.dta.birma.bangkok.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lornevik.dta.birma.bangkok.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lornevik.dta.birma.bangkok.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lornevik.dta.birma.bangkok.Audio332420.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lornevik.dta.birma.bangkok.Audio332420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lornevik.dta.birma.bangkok.Audio332420.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lornevik.dta.birma.bangkok.Audio332420.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lornevik.dta.birma.bangkok.Audio332420.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls at once; if the service is not bound yet, the seek bar is only
        // disabled.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Saves the scroll row and playlist position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();

        retainingInstance = false;

    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds the
     * player, unregisters the receivers and clears cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving while the manager writes or expands would race it for the same file, so the save
        // is skipped then.
        if (playlistExpandable && !Audio332420_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only after a bind avoids an IllegalArgumentException from unbindService.
        if (serviceBound || serviceStartRequested) {
            // The service reference is kept after unbinding; only the bound flags reset.
            unbindService(playerConnection);
            serviceBound = false;

            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing seekBar stops progressUpdater, which returns at once when seekBar is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

    }

    /**
     * Each tick toggles the current time view, making it blink while paused. Nothing happens
     * before that view is cached.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. Everything is
     * enabled only when the service plays this screen's playlist; otherwise the seek bar is
     * disabled.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Position and duration are read only after the player is prepared; before that
                // the bar sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title comes from the service only when the cached view was cleared, as
                    // playTrack and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position or duration of -1 means unknown and shows "0:00".
                    String timeText = "0:00";
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);

                    timeText = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormat.format(duration);
                    }
                    setTotalTimeText(timeText);

                    // While playing, progressUpdater is scheduled to run after 1000 ms, and it
                    // reschedules itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. Only user drags seek, and only when this
                // playlist is playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormat.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Updates the bar and time once a second while the service plays, by posting itself again; it
     * stops when playback stops, when the service reference is gone, or when onStop clears
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getPosition();

            String timeText = "0:00";

            if (position != -1) {
                seekBar.setProgress(position);
                timeText = TimeFormat.format(position);
            } else {
                seekBar.setProgress(position);
            }

            setCurrentTimeText(timeText);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Applies the manager's results. Loaded and expanded playlists replace the field and take the
     * stored modes, a failed load starts an expansion, and an expansion error hides the progress
     * display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.lornevik.dta.birma.bangkok.Audio332420.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This flag is computed before the field is replaced, because afterwards the
                // comparison would be against the new playlist.
                boolean syncingWithPlayerPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio332420_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    loadCurrentPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // The service gets the new list only if it had none or was playing the
                    // previous version of this playlist.
                    if (syncingWithPlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // After reloading, paused playback of this playlist starts the blinking time
                    // display again.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.lornevik.dta.birma.bangkok.Audio332420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist from resources.
                expandPlaylist();
            } else if ("com.lornevik.dta.birma.bangkok.Audio332420.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before the swap, like the loaded case; an expanded playlist is not
                // saved here.
                boolean refreshAudioServicePlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio332420_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    loadCurrentPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (refreshAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                    }
                }
                hideRefreshProgress();

            } else if ("com.lornevik.dta.birma.bangkok.Audio332420.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lornevik.dta.birma.bangkok.Audio332420.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name; valueOf throws for any other text.
                String status = intent.getStringExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error hides the progress display; save and load errors
                        // change nothing on screen.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts onto the controls. Every broadcast is ignored unless the service
     * plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // State changes reset the controls per state and then redraw the list so row states
            // follow.
            if ("com.lornevik.dta.birma.bangkok.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.STATE");
                intent.getIntExtra("com.lornevik.dta.birma.bangkok.extra.PLAYER_TYPE", 0);
                final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

                switch (playerState) {
                    // Stopped clears progress and time, shows play, stops the blink and empties
                    // any title other than the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    // Preparing shows the now-playing title and the pause button while progress
                    // reads zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    // Playing refreshes the whole playback UI, which also restarts progress
                    // updates.
                    case Playing: {
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    // Paused shows play and starts the blinking time display.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                    break;
                    default:

                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lornevik.dta.birma.bangkok.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek positions from the service update the bar and the time; nothing happens
                // before the seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lornevik.dta.birma.bangkok.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormat.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.lornevik.dta.birma.bangkok.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. While stopped, a new text clears the
                // title if the current one is something other than no_track.
                String trackText = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.NOW_PLAYING_TEXT");
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackText = "";
                        }
                    }
                }

                setTrackTitle(trackText);
            } else if ("com.lornevik.dta.birma.bangkok.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.lornevik.dta.birma.bangkok.broadcast.ERROR".equals(action)) {
                // Player errors replace the title with the message.
                final String errorMessage = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The manager saves its current playlist, so the field is registered there before the SAVE
     * action starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lornevik.dta.birma.bangkok.Audio332420.PlaylistManager.action.SAVE", null,
                this, Audio332420_PlaylistManager.class);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME", "Audio332420_playlist.json");
        Audio332420_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Cancels any track info fetch and stops the blink so no callback runs after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        titleBlinker.stop();

        audioService = null;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    /**
     * Builds the per-track context menu. Each item's id is the track index and its group names the
     * action: 6 info, 1 ringtone (only with telephony), 2 notification, 3 alarm, 4 share.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
			
            if (ringtoneMenuEnabled && isTelephonyAvailable()) {
                menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
			
            if (notificationMenuEnabled) {
                menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
			
            if (alarmMenuEnabled) {
                menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
			
            if (shareMenuEnabled) {
                menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, reading the track index from the item id. Id -1 and unknown
     * groups go to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        final int menuGroupId = menuItem.getGroupId();
        boolean trackAnalytics = false;

        switch (menuGroupId) {
            // Info stores the item and opens the waiting dialog, whose preparation starts the
            // fetch.
            case 6:
                if (playlist != null) {
                    final AudioItem thisItem = playlist.getItem(trackIndex);
                    if (thisItem != null) {
                        thisItem.trackType.isLiveStream();
                        trackInfoItem = thisItem;
                        showDialog(dialogWaitingForInfo);
                    }
                }
                break;
            // Groups 1 to 3 ask for the settings-write grant first when it is missing; otherwise
            // they go straight to the storage permission step.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Share builds text for the chosen track rather than the playing one, with the app
            // name as fallback.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String listeningText = buildListeningText(selectedItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(Audio332420.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio332420.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
                playTrack(trackIndex);
                trackAnalytics = true;
                break;
            case 15:
                playTrack(trackIndex);
                trackAnalytics = true;
                break;
            // Pause and stop act only when the chosen track is the current track of the playlist
            // being played.
            case 16:
                if (isPlayingCurrentPlaylist() && playlist.isCurrent(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio332420.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (isPlayingCurrentPlaylist() && playlist.isCurrent(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio332420.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Restart seeks the player to 0 when the chosen track is playing, and resets the
            // stored progress in the cache; the list is redrawn only if something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playbackReset = false;

                    if (isPlayingCurrentPlaylist() && playlist.isCurrent(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        playbackReset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        playbackReset = true;
                    }

                    if (playbackReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Groups 11 and 12 download cacheable, non-live tracks, 11 with autoplay and 12
            // without. Without a bound cache service the request is sent as an intent.
            case 11:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if (cacheItem != null &&
                            cacheItem.isCacheable() &&
                            !cacheItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(cacheItem.uri, false, true);
                        } else {
                            Intent intent = new Intent(
                                    "com.lornevik.dta.birma.bangkok.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.lornevik.dta.birma.bangkok.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        trackAnalytics = true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if (cacheItem != null &&
                            cacheItem.isCacheable() &&
                            !cacheItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(cacheItem.uri, false, false);
                        } else {
                            Intent intent = new Intent(
                                    "com.lornevik.dta.birma.bangkok.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.lornevik.dta.birma.bangkok.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if (cacheItem != null) {
                        cacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            // Delete removes the cached copy, through the bound service or an intent when the
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if (cacheItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(cacheItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.lornevik.dta.birma.bangkok.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI", cacheItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        if (trackAnalytics) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }
}
