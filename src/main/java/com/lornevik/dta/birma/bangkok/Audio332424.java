/*
 * Shows a playlist of audio tracks in a list with a bar of playback controls, and drives a bound
 * AudioService by sending it action intents while listening to its broadcasts to keep the seek
 * bar, title and buttons in step. The playlist is either built at once from resource arrays or,
 * when the resources mark it expandable, loaded or expanded by the playlist manager service, whose
 * result comes back through a static handoff plus a broadcast. Shuffle and repeat modes live in a
 * named preferences file and are reread whenever needed, while list scroll and playback state go
 * to the activity's own preferences on pause. A long press on a row opens a context menu for track
 * info, which runs a progress dialog and then an info dialog, for setting a ringtone, notification
 * or alarm sound behind permission checks, and for sharing. Services are bound and receivers
 * registered in onStart, and undone in onStop.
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

/**
 * The activity itself serves as the control-button click listener and as the adapter's row-click
 * and context-menu callbacks, which is why refreshAdapter passes this instance to the adapter
 * three times.
 */
@SuppressWarnings("unused")
public class Audio332424 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // -- ATTRIBUTES -- //

    @SuppressWarnings("FieldCanBeLocal")
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; it is consulted only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the accent color has not been read yet; onCreate fills it from AppInfo, and the
     * share paths pass it to AppInfo.getAppName when they fall back to the app name.
     */
    int accentColor = -1; // For share message
    /**
     * Null until playerConnection reports the bound service and again after onDestroy, which is
     * why almost every use below is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection when the cache service binds; when it is null the context-menu cache
     * actions fall back to explicit intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * Tracks whether cacheConnection is currently connected; onServiceDisconnected clears it
     * together with the cache field.
     */
    private boolean cacheBound;
    private View trackInfoView;
    /**
     * Mirrors the last text given to setTrackTitle, even when no title view exists, so it can be
     * saved in instance state and restored in onCreate; the Stopped handling compares it with the
     * no_track string.
     */
    private String statusText;
    // For passing data to trackinfo dialog
    String trackInfoTitle;
    /**
     * The trackInfo fields hold the text shown by the info dialog (id 2): fillTrackInfo writes
     * them, onPrepareDialog copies them into the dialog views, and onSaveInstanceState keeps them
     * across recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Vertical scroll of the info dialog's ScrollView; onSaveInstanceState captures it while the
     * dialog is showing, showTrackInfo resets it to 0 for a new track, and onPrepareDialog
     * restores it.
     */
    int trackInfoScrollY;
    // For tracking metadata retrieval
    AudioItem pendingItem;
    /**
     * The running metadata loader, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo clears it when a result arrives.
     */
    TrackInfoLoader pendingTask;
    /**
     * Uri whose live-stream metadata is not fetched again; isNewUrl compares against it and it
     * survives recreation through instance state. Being volatile, a write on one thread is visible
     * to reads on any other.
     */
    volatile String lastBadUrl;
    /**
     * True while info dialog 2 is up; its OK button and cancel listener clear it. onCreate uses it
     * to request a playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    // For playlist manager async requests
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Decided by Playlist.isExpandable over the track type and file arrays; it selects the
     * manager-based load path in onCreate and gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshAdapter call starts track 0 and then clears
     * the flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept so the refresh animation can expand or collapse its action view;
     * null when the menu has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was asked for before refreshItem existed, so
     * onCreateOptionsMenu can start it once the item is found; also saved in instance state.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh entry; onCreate forces it on for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * The playlist the list shows. It may be replaced by the playlist manager's result, or by the
     * service's own instance when both describe the same playlist, so that both share one cursor.
     */
    private Playlist playlist;
    private AudioCache cache;
    /**
     * Background cache-state sync; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background color reported by onToolbarSwatchReady and applied to the control bar.
     */
    private int toolbarColor;
    /**
     * Default tints for the control icons; applyThemeColors replaces both from the toolbar theme
     * or from the swatch color.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * permissionRequestCode and pendingTrackIndex carry the requested sound type (1 ringtone, 2
     * notification, 3 alarm) and the row position across the permission dialogs, the system
     * settings screen and the results; -1 in either means nothing is pending, and every path
     * resets both after an attempt.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    // media player state
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the four context-menu sound and share actions; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Phase of the paused-time blink; each BlinkTimer tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so the handler belongs to that thread's looper and
     * posted work runs there.
     */
    private final Handler handler = new Handler();
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Reread from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so that a quick series of mode changes replaces the message
     * instead of stacking toasts.
     */
    private Toast toast = null;

    /**
     * Display rotation recorded in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;

    /**
     * Builds the analytics event name from two literals: lower-casing "Audio" and appending
     * "_event" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Constant switch for the playback UI; it reads no state and always returns true.
     */
    private static boolean isPlaybackUiEnabled() {
        return true;
    }

    /**
     * Constant switch for extra playback controls; always false.
     */
    private static boolean hasExtraControls() {
        return false;
    }

    /**
     * Constant switch for the now-playing text; always true.
     */
    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Constant switch for cache syncing; always false.
     */
    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Listens for the ringtone service's result and error actions; onStart registers it and onStop
     * unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lornevik.dta.birma.bangkok.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lornevik.dta.birma.bangkok.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies: LOADED and EXPANDED install the new playlist,
     * NOT_LOADED falls back to a full expansion, and ERROR stops the refresh animation when
     * expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lornevik.dta.birma.bangkok.Audio332424.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the field playlist is replaced. Because && binds tighter than ||,
                // the flag turns false when there is no service, or when the service holds a
                // playlist that differs from ours; a service with no playlist keeps it true, so
                // the loaded one is handed over below.
                boolean needReplacePlayerPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    needReplacePlayerPlaylist = false;
                }

                // The user may have changed modes since the playlist was loaded
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                // Modes are reread from preferences and forced onto the loaded playlist, so a
                // change the user made while the manager was working wins over what was stored
                // with the playlist.
                Playlist.PlaylistMode savedPlaylistMode = getShuffleMode();
                // The manager service passes its result through this static holder, not through
                // the broadcast intent.
                Playlist loadedPlaylist = Audio332424_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playlistMode = savedPlaylistMode;

                    // The service is synced first so the new playlist picks up the service's
                    // current track index before the adapter draws it.
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateModeIcons();

                    // Only the LOADED branch saves here; expansions are requested with
                    // SAVE_AFTER_EXPANDING set, so the manager saves those results itself.
                    savePlaylist();

                    // The flag can be true only when audioService was non-null, so the call below
                    // cannot hit a null service.
                    if (needReplacePlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isPlaybackUiEnabled();
                    refreshPlaybackUi();
                    hasExtraControls();
                    // Restores the paused-time blink when the service was already paused on this
                    // playlist at load time.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        // Blink timer to indicate that track is paused
                        startBlinking();
                    }
                    isCacheSyncEnabled();
                }
            } else if ("com.lornevik.dta.birma.bangkok.Audio332424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable stored playlist, a full expansion from the resource arrays is
                // requested, which also starts the refresh animation.
                expandPlaylist();
            } else if ("com.lornevik.dta.birma.bangkok.Audio332424.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the LOADED branch, except that nothing is saved here and the
                // refresh animation is stopped afterwards.
                boolean needReplacePlayerPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    needReplacePlayerPlaylist = false;
                }
                // The user may have changed modes since the playlist was expanded
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.PlaylistMode savedPlaylistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio332424_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playlistMode = savedPlaylistMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateModeIcons();

                    if (needReplacePlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheSyncEnabled();
                }
                // Runs even when no playlist came back, so the refresh spinner never stays on
                // after an expansion reply.
                stopRefreshAnimation();
            } else if ("com.lornevik.dta.birma.bangkok.Audio332424.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned back into a PlaylistStatus with valueOf, which throws
                // for a name that is not a constant of the enum; a missing extra skips the switch.
                String statusStr = intent.getStringExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Only ERROR_EXPANDING changes the UI, by stopping the spinner; load and save
                    // errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is dropped unless the
     * service is playing this activity's playlist, so another playlist's playback never moves this
     * screen's seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This also returns while audioService or playlist is still null, for example before
            // the binding completes.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.lornevik.dta.birma.bangkok.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an enum name; valueOf throws when the extra is missing or
                // is not a PlayerState constant.
                String stateStr = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.STATE");
                intent.getIntExtra("com.lornevik.dta.birma.bangkok.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the new track's title, switches to the pause button, stops
                    // any blink and resets the position to 0:00.
                    case Preparing:
                        // Show name of track and change controls
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    // On stop the progress is reset and the play button returns.
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no_track text, which is
                        // kept as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing rereads duration and position through refreshPlaybackUi, which also
                    // restarts the once-per-second progress updates.
                    case Playing:
                        isPlaybackUiEnabled();
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the current-time label.
                    case Paused:
                        updatePlayControls(false);
                        // Blink timer to indicate that track is paused
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change redraws all rows so their play state marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.lornevik.dta.birma.bangkok.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions arrive in milliseconds, the same unit refreshPlaybackUi uses for the
                // seek bar's maximum, so they can be applied directly.
                if (seekBar != null) {
                    int mSec = intent.getIntExtra("com.lornevik.dta.birma.bangkok.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(mSec);
                    setTimeCurrent(TimeFormat.format(mSec));
                } else {
                    hasExtraControls();
                }

            } else if ("com.lornevik.dta.birma.bangkok.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                // An empty or missing text is replaced by the no_track string.
                String nowPlayingText = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.lornevik.dta.birma.bangkok.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast with no message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the bound AudioService. If the service already holds a non-empty playlist that is
     * the same as ours, the activity adopts the service's instance; if the service has none or an
     * empty one, ours is handed over; if the service plays a different playlist, both are left as
     * they are.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder carries a reference to the service, and get() resolves it to the live
            // instance.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            hasExtraControls();

            if (audioService.getState() == AudioService.PlayerState.Paused) {
                // Blink timer to indicate that track is paused
                startBlinking();
            }

            // Either take over the audio service playlist or hand ours to the service
            if (playlist != null && audioService != null) {
                // playlist and audioService are both known to be non-null inside this block.
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    // Adopting the service's object makes later cursor moves and shuffles on
                    // either side act on the same playlist, and the adapter is pointed at it too.
                    if (playlist.isSameAs(playerPlaylist)) {
                        playlist = playerPlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        isCacheSyncEnabled();

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    // Auto-play is switched off, so handing over the playlist does not start
                    // playback by itself.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                isCacheSyncEnabled();

                // A pending refresh plays the first track once the service is available, and the
                // flag is cleared so it happens only once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is asked to load its state from the named data file; on
     * disconnection the bound flag and the local cache reference are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.requestLoad("Audio332424_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cache = null;
            isCacheSyncEnabled();
        }
    };

    /**
     * Each BlinkTimer tick sets the current-time label's visibility from blinkVisible and flips
     * the flag; without a time view the tick changes nothing.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself after 1000
     * ms only while the service is playing, so the chain ends on pause or stop. A null seek bar,
     * as after onStop, also ends it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int mSec = audioService.getPosition();
                    if (mSec != -1) {
                        seekBar.setProgress(mSec);
                        setTimeCurrent(TimeFormat.format(mSec));
                    } else {
                        seekBar.setProgress(mSec);
                        setTimeCurrent("0:00");
                    }
                    // The repost sits on the seek bar, so the callback runs on the UI thread that
                    // owns that view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                hasExtraControls();
            }
        }
    };

    // -- ACTIVITY LIFECYCLE -- //

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control-bar buttons. Play, pause and stop go through the service; prev and next
     * go through the service only when it plays this playlist, and otherwise just move the local
     * cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int action = v.getId();
            if (action == R.id.play) {
                // Play always hands this activity's playlist to the service before starting it, so
                // pressing play takes over from whatever the service was playing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The track index is the playlist's current cursor, or 0 when there is no
                    // playlist.
                    playIntent.putExtra("com.lornevik.dta.birma.bangkok.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.lornevik.dta.birma.bangkok.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (action == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (action == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (action == R.id.prev) {
                // When the service is busy with another playlist, prev only moves the local
                // cursor, letting the user choose a track without interrupting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (action == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (action == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (action == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing
                // a toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
            }
        }
    }

    /**
     * Context-menu actions. onCreateContextMenu stores the row position as each item's id and the
     * action as its group id, so the group picks the action and the id picks the track; groups 11
     * to 19 are handled here as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean sendIntent = false;
        Intent intent = null;

        // An item id of -1 carries no row position, so the item is left to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupID = item.getGroupId();

        switch (groupID) {
            case 6:
                // Track info
                if (playlist != null) {
                    // Showing dialog 3 triggers onPrepareDialog, which starts the metadata loader
                    // for pendingItem; pendingItem has to be set before showDialog for that
                    // reason.
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null) {
                        listItem.trackType.isLiveStream();
                        pendingItem = listItem;
                        showDialog(3);
                    }
                }
                return true;

            case 1:
                // Groups 1, 2 and 3 first need permission to write system settings; without it the
                // system settings screen is offered, and the choice resumes through
                // onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;

            case 4:
                // Share sends the item's description as plain text through the system chooser; an
                // empty description is replaced by a message naming the app.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            String shareText = describeItem(item1);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Cache and play: a bound cache service downloads directly; otherwise an explicit
            // DOWNLOAD intent with AUTOPLAY true starts AudioCacheService. Live streams and
            // non-cacheable items are skipped.
            case 11:
                // Cache and play
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(position);
                    // The same cacheable, not-live check guards both cache actions, 11 and 12.
                    if (listItem != null && listItem.isCacheable() && !listItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(listItem.uri, false, true);
                        } else {
                            // Built on the application context, so the service intent does not
                            // depend on this activity's lifetime.
                            Intent cacheIntent = new Intent("com.lornevik.dta.birma.bangkok.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI", listItem.uri);
                            cacheIntent.putExtra("com.lornevik.dta.birma.bangkok.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12:
                // Cache for offline use
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(position);

                    if (listItem != null && listItem.isCacheable() && !listItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(listItem.uri, false, false);
                        } else {
                            Intent cacheIntent = new Intent("com.lornevik.dta.birma.bangkok.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI", listItem.uri);
                            cacheIntent.putExtra("com.lornevik.dta.birma.bangkok.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            case 13:
                // Cancel caching
                if (playlist != null && cacheService != null) {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null) {
                        cacheService.cancelDownload(listItem.uri);
                    }
                }
                return true;

            // Groups 14 and 15 both play the selected row, as a row click does.
            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause only acts when the row is the current track of the playlist the service is
            // playing; on any other row it does nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    // The same two-part test, same playlist and current row, guards pause, stop
                    // and reset.
                    boolean isInCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(position);
                    if (isInCurrentPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isInCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(position);
                    if (isInCurrentPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;

            // Reset seeks the service back to 0 when the row is the current track, and also clears
            // the saved progress for the row in the cache service.
            case 18:
                // Reset playback position
                if (audioService != null && playlist != null) {
                    boolean isInCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(position);
                    if (isInCurrentPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        sendIntent = true;

                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        sendIntent = true;
                    }

                    // The list is redrawn only when a progress value was actually reset.
                    if (sendIntent) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletion goes through the bound cache service, or through an explicit DELETE intent
            // when it is not bound.
            case 19:
                // Delete from cache
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(position);
                    if (listItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(listItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.lornevik.dta.birma.bangkok.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI", listItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Order matters here: the control stub is inflated before the buttons are looked up, and the
     * list and its layout manager are set up before any playlist code calls refreshAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio332424_activity_title);

        // The control bar lives in a ViewStub that is replaced by the music_controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout file instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each lookup is null-checked, so a layout without one of these buttons simply goes
        // without its listener.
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

        // The recycler must exist in the layout; setHasFixedSize tells it that content changes do
        // not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once per instance; the -1 check skips the lookup when a value is already present.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Becomes true when a metadata lookup was in progress at save time, which changes the
        // playlist load below.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
            // The saved animation flag is restored so onCreateOptionsMenu can restart the spinner.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A restored activity never auto-plays a pending refresh.
        refreshPending = false;

        // If the manager is already loading or expanding, for example across a configuration
        // change, no new request is sent; its broadcast will install the playlist.
        boolean useExistingPlaylist = (Audio332424_PlaylistManager.isLoadingOrExpanding(this));
        if (!useExistingPlaylist) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio332424_track_types, R.array.Audio332424_track_files);
            if (playlistExpandable) {
                needRefresh = true; // Force adding a refresh item to the menu
                // Max age in milliseconds: 0 while track info is showing or being fetched,
                // otherwise 86,400,000, which is one day.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L);
            } else {
                // A non-expandable playlist is built right away from the four resource arrays and
                // the stored modes, with no service round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio332424/" + "playlist_811319_714185_332424";
                playlistExpander = playlistExpander.withResources(this
                    , R.array.Audio332424_track_files
                    , R.array.Audio332424_track_titles
                    , R.array.Audio332424_track_descriptions
                    , R.array.Audio332424_track_types
                );
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.playlistMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();
                playlist = playlistExpander.build();
                refreshAdapter();
            }
        } else {
            // A fresh start while the manager is busy recomputes the flags; a restored start keeps
            // the flags read from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio332424_track_types, R.array.Audio332424_track_files);
                needRefresh = playlistExpandable;
            }

            // Restores the spinner when an expansion is still running.
            if (Audio332424_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Listen to volume key
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is loaded into the content ad area; onDelayedAdLoad repeats the call.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The window manager's default display gives the rotation current at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog. Each is created
     * once here, and onPrepareDialog refills it every time it is shown.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its child views later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            // Indeterminate spinner shown while metadata loads.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                CharSequence msg = getString(R.string.getting_track_info);
                progressDialog.setMessage(msg);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the loader, clears the pending state and removes the
                        // dialog, so the next request builds a new one. Nothing happens when no
                        // loader is running.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share entry is pinned to the action bar with its own icon when shareInMenu is set; the
     * refresh entry stays only when needRefresh is set, and its item is kept for the animation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that refreshItem is known.
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished metadata lookup, stops the blink and drops the service reference;
     * unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        blinkTask.stop();
        audioService = null;
    }

    /**
     * callSuper marks items that are also passed to the base class, whose result is then returned;
     * the other handled items return true. Shuffle items always reach super, while repeat items
     * reach it only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        boolean callSuper = false;
        int action = item.getItemId();

        if (action == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            callSuper = true;
        } else if (action == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            callSuper = true;
        } else if (action == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            } else {
                callSuper = true;
            }
        } else if (action == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            } else {
                callSuper = true;
            }
        } else if (action == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            } else {
                callSuper = true;
            }
        } else if (action == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

        } else if (action == R.id.refresh) {
            // Scroll position and state are saved before the re-expansion, which replaces the
            // playlist when it completes.
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

        } else if (action == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        } else if (action == R.id.share) {
            // Share text comes from the service's now-playing text when it is prepared, plus the
            // stream uri for streams, else from the local current item's description, and finally
            // from the app name.
            String shareText = "";
            String trackTitle;
            // A now-playing text equal to no_track is treated as empty.
            if (audioService != null && audioService.isPrepared()) {
                trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem item1 = audioService.getCurrentItem();
                // Stream uris are appended after a space, for example "<listening text> <uri>".
                if (item1 != null && item1.isStream()) {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += item1.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Used when the service is not prepared but the local list has a current track.
                AudioItem item1 = playlist.getCurrentItem();
                shareText = describeItem(item1);
            }

            // The app name fallback makes sure something is always shared.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

        } else {
            callSuper = true;
        }

        // Mirrors the base class's return value.
        if (callSuper) {
            boolean parentResult = super.onOptionsItemSelected(item);
            if (parentResult) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Scroll index and playback state are written on every pause, so a later onCreate and
     * refreshAdapter can restore the scroll.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields and, for dialog 3, starts the right metadata loader
     * for pendingItem.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Only fills the dialog while showingTrackInfo is set, which showTrackInfo sets before
        // calling showDialog.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(trackInfoTitle);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider line and a text view; an empty value hides
                // all three, a present value shows them and sets the text. Artist, album, year,
                // stream status and description all follow this pattern.
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position of the dialog
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog has laid out the
                        // description; before layout there is no content to scroll.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }

        } else if (id == 3) { // LOADING
            // pendingItem is read into a local so the later steps use the same item.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams are queried for status-page metadata only when their uri differs
                // from lastBadUrl. A stream that last returned no metadata gets an empty result at
                // once.
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewUrl(audioItem.uri)) {
                        pendingItem = audioItem;

                        // Live streams use an HTML status loader whose result goes to the
                        // stream-info listener; the task is kept in pendingTask so it can be
                        // cancelled.
                        HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(new Audio332424StreamInfoListener(this, audioItem));
                        pendingTask = htmlTask;
                        htmlTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // For a repeated bad uri an empty metadata object is passed, so fillTrackInfo
                    // produces the plain title with empty status text.
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }

                // Not online should always show dialog
                pendingItem = audioItem;

                // Asset and remote tracks share one tag callback; only the loader differs.
                TrackInfoCallback nonStreamCallback = new Audio332424TrackTagsListener(this, audioItem);

                // Bundled asset tracks are opened from the APK through AssetFileDescriptor.
                if (audioItem.isAsset()) {
                    LocalTrackInfoTask loader = new LocalTrackInfoTask(nonStreamCallback);
                    this.pendingTask = loader;
                    try {
                        String trackUri = audioItem.uri;
                        // The playlist folder is prefixed when present: folder "music" and uri
                        // "a.mp3" open "music/a.mp3".
                        String folderPath = (playlist != null ? playlist.folder : null);
                        if (folderPath != null && !"".equals(folderPath)) {
                            trackUri = folderPath + "/" + trackUri;
                        }
                        loader.execute(new AssetFileDescriptor[]{getAssets().openFd(trackUri)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the pending state is cleared and plain
                        // track info is shown without tags.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // Posted so it runs after onPrepareDialog returns, on the handler's
                            // thread.
                            handler.post(new Audio332424ShowPlainTrackInfo(this, audioItem));
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is read from its uri by the
                // web loader.
                WebTrackInfoTask loader = new WebTrackInfoTask(nonStreamCallback);
                this.pendingTask = loader;
                loader.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, for example after cancel or a lost restore, the progress
            // dialog is removed on the next loop pass and the failure shown.
            if (handler != null) {
                // With no item, the error runnable is posted to the handler instead of starting a
                // loader.
                handler.post(new Audio332424ShowTrackInfoError(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Example: a
     * stored REPEAT_MODE of ONE_TRACK checks repeat_mode_single, and SHUFFLE checks
     * shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        MenuItem menuItem;
        int menuItemID = -1;

        // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                menuItemID = R.id.shuffle_mode_off;
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                if (shuffleMode != Playlist.PlaylistMode.SEQUENTIAL) {
                    menuItemID = R.id.shuffle_mode_on;
                }
                menuItem = submenu.findItem(menuItemID);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Repeat defaults to the "off" entry, and the switch picks the single or all entry
        // instead.
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                menuItemID = R.id.repeat_mode_off;
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = submenu.findItem(menuItemID);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the context-menu group used in setRingtoneWithPermission: 1 ringtone, 2
     * notification, 3 alarm. A grant runs setRingtone for the pending row; other codes go to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as after an interrupted request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, granted or not.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After returning from the background, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED re-expands, SAVED reloads with a one-day maximum age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio332424_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that a non-configuration instance was handed over; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info lookup and dialog state, the refresh flags and the status text, which
     * onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a lookup runs; onCreate treats its presence as a
        // lookup in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is read only while the dialog is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View historyView = trackInfoView.findViewById(R.id.scrollview);
            if (historyView != null) {
                trackInfoScrollY = historyView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The animation flag is saved under this key and restored into refreshAnimating.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, registers the three broadcast receivers, each only if not already
     * registered, and refreshes the controls. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind Audio Service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;
            // The bind intent carries the START action and player type 0, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent startIntent = new Intent("com.lornevik.dta.birma.bangkok.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.lornevik.dta.birma.bangkok.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register AudioService broadcast receiver
        if (audioReceiver == null) {
            // State, now-playing text, position, track and error broadcasts all go to
            // AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.lornevik.dta.birma.bangkok.broadcast.STATE_CHANGED");
            filter.addAction("com.lornevik.dta.birma.bangkok.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lornevik.dta.birma.bangkok.broadcast.POSITION_CHANGED");
            filter.addAction("com.lornevik.dta.birma.bangkok.broadcast.TRACK_CHANGED");
            filter.addAction("com.lornevik.dta.birma.bangkok.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Register Set Ringtone broadcast receiver
        if (ringtoneReceiver == null) {
            // The ringtone service's result and error actions go to SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.lornevik.dta.birma.bangkok.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lornevik.dta.birma.bangkok.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register PlaylistManager broadcast receiver
        if (playlistReceiver == null) {
            // All playlist manager replies, including saves and errors, go to
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.lornevik.dta.birma.bangkok.Audio332424.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lornevik.dta.birma.bangkok.Audio332424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lornevik.dta.birma.bangkok.Audio332424.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lornevik.dta.birma.bangkok.Audio332424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lornevik.dta.birma.bangkok.Audio332424.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls now in case the service was bound earlier and is already playing.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds the service, unregisters all
     * three receivers and drops cached views, undoing what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is started while the manager is already saving or expanding, so two writers
        // never overlap.
        if (playlistExpandable && !Audio332424_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with true may interrupt the background loop, which also checks isCancelled on
        // every item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is also needed while the binding is still pending, so both flags are checked.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and nulled so the next onStart registers it again.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached title view makes the next refreshPlaybackUi set the title from the
        // service again.
        this.trackTitleView = null;

        // Dropping the seek bar also ends the progressUpdater chain at its next tick.
        seekBar = null;

        // Clears the saved animation request as well as the visible spinner.
        stopRefreshAnimation();
    }

    // -- USER INTERFACE //

    @Override
    public void onItemClick(int position) {
        // Ignore invalid positions
        if (position < 0) {
            return;
        }
        // Row clicks play immediately; playTrack also moves the local cursor, so the row becomes
        // current even before the service is bound.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * -1 means no swatch color: the control bar keeps its background, and detailsColor of -1 makes
     * applyThemeColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int detailsColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The tints are reapplied using the swatch's details color.
        applyThemeColors(detailsColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds a row's context menu with the row position as each item id. The group ids 6, 1, 2, 3
     * and 4 match the cases in onContextItemSelected; the ringtone entry appears only on devices
     * with telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Out-of-range positions get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is offered only when the item exists; otherwise the menu
                // header falls back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The activity title string is used as the analytics name.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio332424_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Possible parent activities come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent counts as reachable according to the shared checker, asked with "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // -- private methods --//

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission; the
        // result code is ignored and the permission is checked again directly.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The pending sound request resumes only when both fields were kept across the
                // settings screen.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // Without the permission the pending request is dropped.
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the pending request, then needs write access to external storage: if it is missing
     * it asks, with a rationale dialog first when the platform wants one, and the result arrives
     * in onRequestPermissionsResult; if it is present the sound is set at once.
     */
    private void setRingtoneWithPermission(final int type, int position) {
        permissionRequestCode = type;
        pendingTrackIndex = position;
        // Check WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Shows the rationale dialog; its OK button launches the permission request with
            // permissionRequestCode as the code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // One listener serves both buttons; anything other than the positive button clears
                // the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the sound type, so
                                        // onRequestPermissionsResult knows which sound to set.
                                        ActivityCompat.requestPermissions(Audio332424.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }}
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }

                        }
                );
            } else {
                // Without a rationale the request goes straight to the system, with the type as
                // its code.
                ActivityCompat.requestPermissions(Audio332424.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // Maps the menu group to the RingtoneManager type: 1 to ringtone, 2 to notification, 3
            // to alarm; other values set nothing.
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends the chosen item, the playlist folder and the sound type to SetRingtoneService, whose
     * answer arrives as a broadcast; each failed precondition shows a toast instead.
     */
    private void setRingtone(int position, int type) {
        // External storage has to be mounted; otherwise the toast names the requested sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {

                    // Live streams cannot become a sound, and the ringtone type also needs
                    // telephony.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds are still allowed on devices without
                        // telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item and the folder are passed so the service can locate the file.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lornevik.dta.birma.bangkok.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lornevik.dta.birma.bangkok.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lornevik.dta.birma.bangkok.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the local cursor, looks up the row through the adapter, hands the whole playlist to
     * the service and starts playback at the position. Nothing happens when the adapter has no
     * item there or the service is not connected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Reading the item through the adapter means there is no playback until refreshAdapter has
        // attached one.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        // Auto-play is off; the play intent below is what starts playback.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.lornevik.dta.birma.bangkok.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view lets refreshPlaybackUi set the new title from the
            // service.
            trackTitleView = null;

            // When not yet bound, the play intent also serves as the bind intent; otherwise the
            // controls are refreshed right away.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Requests a full expansion from the playlist manager. A blank expander with the key and
     * current modes is published through the static holder, while the resource array ids travel as
     * extras; the manager saves the result and replies with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("com.lornevik.dta.birma.bangkok.Audio332424.PlaylistManager.action.EXPAND", null
            , getApplicationContext()
            , Audio332424_PlaylistManager.class
        );
        // Unlike onCreate's direct build, no resource arrays are attached to this expander; the
        // manager gets them from the extras.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.key = "Audio332424/" + "playlist_811319_714185_332424";
            playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            playlistExpander.playlistMode = getShuffleMode();
            playlistExpander.repeatMode = getRepeatMode();
            playlistExpander.className = getClass().getName();
        // The holder has to be set before startService so the manager finds the expander when it
        // handles the intent.
        Audio332424_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILES_RES_ID", R.array.Audio332424_track_files);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio332424_track_titles);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio332424_track_descriptions);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio332424_track_types);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME", "Audio332424_playlist.json");
        // Asks the manager to save the result, which is why the EXPANDED handler does not save.
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until the EXPANDED or ERROR broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the stored playlist file; it replies with PLAYLIST_LOADED, or with
     * PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent;
        intent = new Intent("com.lornevik.dta.birma.bangkok.Audio332424.PlaylistManager.action.LOAD", null
            , this
            , Audio332424_PlaylistManager.class
        );
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME", "Audio332424_playlist.json");
        // Passed in milliseconds; 0 and one day are the values used in this class.
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the list adapter once and afterwards only swaps its playlist, restores the saved
     * scroll index, and consumes a pending refresh by playing track 0 when appropriate.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // Creating the adapter only once keeps the same instance, so playTrack and the receivers
        // keep reaching it.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio332424);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll index comes from the activity's own preferences, written by
        // savePlaybackState, and defaults to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int prefPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(prefPos);
            }
        }

        // A pending refresh plays track 0 when the service is stopped, or when it is paused on a
        // different playlist; a pause on this playlist is left alone.
        if (refreshPending && playlist != null && audioService != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSameAs(playerPlaylist);
            if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Saves the current playlist through the manager service, which answers with PLAYLIST_SAVED or
     * ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent;
        saveIntent = new Intent("com.lornevik.dta.birma.bangkok.Audio332424.PlaylistManager.action.SAVE", null, this,
            Audio332424_PlaylistManager.class);
        saveIntent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME", "Audio332424_playlist.json");

        // The static holder is set before startService so the manager saves this playlist.
        Audio332424_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the scroll and playback keys
     * are kept in the activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.lornevik.dta.birma.bangkok.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, the playlist's player state name and its current index
     * in the activity's preferences, synchronously through commit.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            // When no row is fully visible, NO_POSITION is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // finishes.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Preferences are the source of truth, with OFF as the default name. The playlist, service and
     * OFF fallbacks apply only when no preferences object is returned. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            // The result of getString feeds valueOf directly.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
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
     * Applies the repeat mode to the service and the local playlist, updates the icon and persists
     * it, so getRepeatMode returns the new mode from then on; a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // The icon is updated before saving so the UI changes even if no preferences editor is
        // returned.
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistMode = null;

        SharedPreferences audioPrefs = getAppPreferences();
        if (audioPrefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(
                audioPrefs.getString("PLAYLIST_MODE",
                        Playlist.PlaylistMode.SEQUENTIAL.name()));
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
     * Sets the mode on the local playlist, shuffling it when SHUFFLE is chosen, sets it on the
     * service's playlist, then updates the icon, persists the mode and toasts.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String message) {
        if (this.playlist != null) {
            this.playlist.playlistMode = playlistMode;
            // The local playlist is reshuffled every time SHUFFLE is applied, including from the
            // options menu.
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's playlist gets the mode as well; when it is the same instance as ours it
        // has already been shuffled above.
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;

            // We don't want to reshuffle the same tracks.
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's copy is shuffled only when there is no local playlist or it holds
                // different tracks, which avoids reordering tracks that already match ours.
                boolean shouldShuffle = false;
                if (this.playlist == null) {
                    shouldShuffle = true;
                } else if (!servicePlaylist.hasSameTracks(this.playlist)) {
                    shouldShuffle = true;
                }
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The persisted mode is what getShuffleMode returns afterwards.
        updateShuffleIcon(playlistMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True unless the telephony manager reports PHONE_TYPE_NONE; a missing telephony manager also
     * counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Builds the share text: the title with album, artist and year in parentheses when present,
     * plus the uri for streams, wrapped in the listening_to template. Example: title "Song", album
     * "LP", year "1999" and no artist give "Song (LP, 1999)".
     */
    private String describeItem(AudioItem item) {

        String description = "";
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;

        if (item != null) {
            String title = item.title;
            // With no title, the uri alone is the description, and an empty uri leaves it empty.
            if (title != null && title.length() > 0) {
                description = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // The parentheses appear only if at least one detail exists: artist and year alone
                // give "Song (Band, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                // Streams get their uri appended after a space.
                if (item.isStream()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // Even an empty description is put through the template.
        return getString(R.string.listening_to, description);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request in refreshAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the action view when present, and always clears the pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Looks up the seek bar again on every call. While the service plays this playlist it enables
     * the bar, sets its maximum to the track duration in milliseconds, fills the time labels,
     * posts progress updates and installs the seek listener; in every other case the bar is
     * disabled.
     */
    private void refreshPlaybackUi() {

        // If seekbar is in view display current position
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Without a seek bar in the layout, none of the playback UI is touched.
        if (seekBar != null) {
            // Seeking is enabled only for the playlist the service actually plays.
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                // Duration and position are read only once the service has prepared the track;
                // before that progress shows 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled here only when no title view is cached, as after
                    // playTrack or onStop cleared it.
                    if (this.trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Have seekbar match current position if music in service is playing
                    int mSec = audioService.getPosition();
                    // A position of -1 shows 0 and 0:00.
                    if (mSec != -1) {
                        seekBar.setProgress(mSec);
                        setTimeCurrent(TimeFormat.format(mSec));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    // Show how long the current song is
                    int left = audioService.getDuration();
                    if (left != -1) {
                        setTimeTotal(TimeFormat.format(left));
                    } else {
                        setTimeTotal("0:00");
                    }
                    // Keep progress updating while playing
                    if (audioService.isPlaying()) {
                        // Starts the self-reposting updater one second from now.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call; it seeks only for user drags on the
                // current playlist, while the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser separates drags from the programmatic setProgress calls made by
                        // the updater and the receivers.
                        if (fromUser && audioService != null) {
                            // Only update service if we're working with the same playlist
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // Right now UI moves with scrubber.
                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Pause or play button is chosen from the service's current playing state.
                updatePlayControls(audioService.isPlaying());
                return;
            }
            // Another or no playlist playing leaves the bar visible but not draggable.
            seekBar.setEnabled(false);
        }
    }

    /**
     * False while either side is missing; otherwise true when the local playlist is the same as
     * the service's by isSameAs.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService == null || playlist == null
                ? false
                : playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value; back or
     * outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(android.R.string.ok, clickListener);
        // The same listener serves the negative button, so callers handle every non-positive value
        // as a refusal.
        alertBuilder.setNegativeButton(android.R.string.cancel, clickListener);
        alertBuilder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only newer
     * versions are checked.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the pending request and offers to open the system screen for this app's
     * write-settings permission; the choice returns through onActivityResult with code 50, and a
     * refusal or cancel clears the pending state.
     */
    private void requestWriteSettingsPermission(final int type, int position) {
        permissionRequestCode = type;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package: uri limits the settings screen to this app.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.lornevik.dta.birma.bangkok"));
                            // 50 is the request code onActivityResult checks for.
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                }

            }, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Looks up the total-time view once and caches it; nothing happens when the layout lacks it.
     */
    private void setTimeTotal(String t) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(t);
        }
    }

    private void setTimeCurrent(String t) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(t);
        }
    }

    /**
     * Sets the title text and remembers it in statusText; the view is looked up lazily and cached
     * until onStop or playTrack clears it.
     */
    private void setTrackTitle(String trackTitle) {

        // Stored first, so the text is kept even when no title view exists.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * -1 takes the active tint from the toolbar theme's primary color, and any other value is used
     * directly. The inactive tint is derived from the active one, and the icons and time labels
     * are then tinted, with shuffle and repeat in the inactive color.
     */
    private void applyThemeColors(int color) {
        // If the theme attribute cannot be resolved, the previous activeTint is kept.
        if (color == -1) {
            int themeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, themeID);
                color = ThemeUtils.getPrimaryColor(themeContext);
                activeTint = color;
            }
        } else {
            activeTint = color;
        }

        // Starts equal to the active tint and is replaced only when the theme can supply an
        // inactive variant.
        inactiveTint = activeTint;

        int themeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeID != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeID), activeTint);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeTint);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // These get the inactive tint here; updateShuffleIcon and updateRepeatIcon switch them to
        // the active tint when a mode is on.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeTint);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the single Toast is created on first use and
     * then reused with new text.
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
     * A null uri is never new, so a live stream without a uri gets empty metadata at once.
     */
    private boolean isNewUrl(final String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the file at the cache
     * path exists on disk.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * Shows pause instead of play only when the caller reports playing and the service plays this
     * playlist; any other combination shows play.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean playing = false;
        // A playing service on another playlist still shows the play button here.
        if (isPlaying) {
            if (isPlayingCurrentPlaylist()) {
                playing = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Falls back to looking up the seek bar when none is cached, then shows 0 and 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Starts the paused-time blink.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stops the blink only when the time view is known, and forces the label visible so it is not
     * left hidden halfway through a blink.
     */
    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            // Without this, a stop during an invisible phase would leave the label hidden.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads both modes from preferences and redraws both indicator icons.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Shows the shuffle indicator: SEQUENTIAL and unknown values get the standard icon in the
     * inactive tint, and SHUFFLE only switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                // The drawable is kept for SHUFFLE, so only the color marks the mode.
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon in the active tint, ALL_TRACKS uses the normal
     * icon in the active tint, and OFF or an unknown value uses the normal icon in the inactive
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Hands the activity playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Works only when both the service and the new playlist exist. If the service already
        // holds a playlist equal to the field playlist, only the player state is copied; otherwise
        // a playlist that is not the same as the new one makes the method return without handing
        // anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.sync();
                // The comparison is with the field playlist, which the receivers have already set
                // to the new playlist before calling.
                if (!playerPlaylist.isEqualTo(playlist)) {
                    if (!playerPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Starts from the service playlist's cursor, which is kept when it still
                    // points at the service's current item.
                    int index = playerPlaylist.getCurrentIndex();
                    // If the cursor is -1 or points elsewhere, the current item is searched for in
                    // the new playlist, first as an item and then by uri; a missing current item
                    // gives -1.
                    if (index == -1 || !AudioItem.isSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid, such as -1 when the track was not found, leaves
                    // the new playlist's cursor unchanged. Example: the current item is 4th in the
                    // service's list and 6th in the new one, so index 5 is set.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so savePlaybackState writes the service's real state.
                newPlaylist.playerState = audioService.getState();
            }
            // Any path that reaches this line hands the new playlist to the service, with
            // startIndex reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Fills the dialog fields for a live stream. With metadata the station title is followed by
     * two line separators and the song title, and a five-line status block is built; without it
     * only the title is set and the status is empty. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        String metadataStr;
        // Metadata equal to the empty object from StreamMetadata.empty is handled like null.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String crlf = System.getProperty("line.separator");
            // Example: title "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + crlf + crlf
                        + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // A non-zero online value selects the online text, and zero the offline text.
            int statusID = (metadata.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
            metadataStr = getString(statusID) + crlf;
            metadataStr += getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + crlf;
            metadataStr += getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners) + crlf;
            metadataStr += getString(R.string.metadata_max_listeners,
                    metadata.maxListeners) + crlf;
            metadataStr += getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            metadataStr = "";
        }
        // The status block goes into the section shown fourth in the dialog.
        trackInfoShoutcast = metadataStr;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called by the loader listeners with a result. The pending state is cleared at once, and the
     * UI work is posted to the handler so it runs on the thread that created the activity.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // Without a handler nothing is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog appears.
                    removeDialog(3);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    // The flag has to be set before showDialog, because onPrepareDialog fills
                    // dialog 2 only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    // Brings the cache state of the playlist items in line with the player and the files on disk
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground reads through this reference straight away, so it must be set before
         * execute.
         */
        Audio332424 activity;

        /**
         * Runs off the UI thread. With a connected service it checks downloaded flags against
         * files on disk, restarts queued downloads when the network is up, resets PLAYING or
         * STREAMING rows that are no longer current, and sets the current row's status from the
         * service. Without a service only the downloaded check runs.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = ConnectivityUtils.isStorageMounted();
                boolean networkAvailable = ConnectivityUtils.isAvailable();
                if (activity.audioService != null) {
                    // When the service plays another playlist, rows are compared against an empty
                    // item, and the status of the current row is not set.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every row so onStop's cancel ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            // isCurrent marks the row matching the service's current item.
                            boolean isCurrent = listItem.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag is cleared when storage is unmounted or the
                                // file is gone; for example, with storage unmounted the flag is
                                // cleared even if the file exists.
                                if (cacheItem.downloaded && !(storageAvailable && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items are downloaded only with the network up, and only
                                // when cacheable and not a live stream.
                                if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (listItem.isCacheable() && !listItem.trackType.isLiveStream()) {
                                        activity.cacheService.download(listItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // Rows still marked as playing or streaming that are no longer
                                    // current are set to STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row is set to STREAMING or PLAYING while playing and to
                            // PAUSED while paused; a stopped service leaves it as it was.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flags are checked against the
                    // disk.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(storageAvailable && activity.hasCachedFile(uri))) {
                                activity.cacheService.setItemDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed because this raw AsyncTask returns Object.
            return new Boolean(changed);
        }

        /**
         * Nothing to undo on cancel; the result is simply not applied.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when a status changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The recycler null check covers an activity whose views are gone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
