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
import android.graphics.Color;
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

/**
 * The screen is its own click listener for the control buttons and its own adapter callback.
 * AudioListAdapter reports row taps and context-menu requests with the row position, and that
 * position is the same index the playlist uses.
 */
public class Audio332421 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener,
               AudioListAdapter.ContextMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker. isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet known. onCreate fills it from AppInfo when it is still -1, and the share
     * paths pass it to AppInfo.getAppName when they fall back to the app name.
     */
    int accentColor = -1;
    /**
     * Request code of a set-as action that is waiting on a permission step: 1 ringtone, 2
     * notification sound, 3 alarm. -1 means nothing is pending. Every outcome (grant, denial,
     * cancel, negative button) puts it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row for the pending set-as action, paired with pendingRequestCode and reset to -1
     * with it. onRequestPermissionsResult reads this field rather than any value in the permission
     * result.
     */
    private int pendingIndex = -1;
    /**
     * Replaced in every onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so showToast swaps its text and shows it again
     * instead of building a new toast each time.
     */
    private Toast toast = null;
    /**
     * Starts equal to inactiveColor. applyThemeColors replaces both with theme colors, and the
     * indicator and control tints read them afterwards.
     */
    private int activeColor = Color.WHITE & 0xDFFFFFFF;
    private int inactiveColor = Color.WHITE & 0xDFFFFFFF;
    /**
     * Set true only in onServiceConnected, and cleared in onServiceDisconnected and onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is requested, before the connection arrives. onStart checks it so
     * a second bind is not requested, and onStop checks it so a binding still in progress is also
     * unbound.
     */
    private boolean serviceBinding = false;
    /**
     * The four set-as/share flags decide which context-menu entries onCreateContextMenu adds, and
     * onContextItemSelected checks them again before acting. No code in this class assigns them
     * after their initial values.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state, and the Stopped
     * handlers compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel. It is saved across recreation,
     * and onCreate uses it to load the saved playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Set when the refresh spinner is asked for before the options menu exists.
     * onCreateOptionsMenu then shows it once the refresh item is found. It is saved in the
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist the manager service must expand. It gates
     * loading in onCreate, saving in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next service connection or refreshList starts track 0 and clears the flag.
     * onCreate resets it to false.
     */
    private boolean refreshPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed. showRefreshAction and hideRefreshAction skip the menu while it is null.
     */
    private MenuItem refreshMenuItem;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkOn = false;
    /**
     * Built with the no-argument constructor while the activity is constructed, so it posts to the
     * main thread. showTrackInfo and the info-fetch error paths use it to reach the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Bridges the bound AudioService to this screen. On connect it stores the service, syncs the
     * seek bar, resumes blinking when paused and reconciles the playlist held here with the one
     * the service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder must be a ServiceBinder whose serviceRef holds the AudioService. Any
            // other binder fails this cast.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Runs after audioService is assigned because updateSeekBar reads it. Otherwise the
            // bar would stay disabled until the next state broadcast.
            updateSeekBar();

            if ( audioService.getState() == AudioService.PlayerState.Paused )
            {
                // Start blinking.
                if ( blinkRunnable != null )
                    blinkRunnable.start();
            }

            if ( playlist != null && audioService != null )
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, is handed this screen's list
                // without autoplay, so connecting never starts playback by itself.
                if ( currentPlaylist == null || currentPlaylist.size() == 0 )
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if ( playlist.isSameAs(currentPlaylist) )
                {
                    // The service already holds an equivalent list. This screen adopts the
                    // service's own object, and the adapter is pointed at it, so the current index
                    // and player state shown are the ones the service changes.
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter =
                                (AudioListAdapter)recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.setPlaylist(currentPlaylist);
                }

                // A refresh that finished before the service connected is played here, starting
                // from the first track, and then the flag is cleared.
                if ( refreshPending )
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The indicators follow the saved preferences rather than the service, matching what
            // the menu and toggle buttons read.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Connection for the cache service. On connect it stores the service and asks it to load the
     * cache file named by cacheTag. On disconnect it clears the bound flag and the cache
     * reference.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService =
                        (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            String cacheTag = "Audio332421_cache.dat";
            audioCacheService.requestLoad(cacheTag);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // A lost connection also drops the cache.
            cache = null;
        }
    };

    private AudioCache cache;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * BlinkTimer calls this runnable on each tick between start() and stop(). Callers start it
     * when playback pauses and stop it on Preparing, Playing, Stopped and onDestroy.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
            @Override
            public void run()
            {
                // Show/hide progress text.
                if ( currentTimeView != null )
                {
                    // Visibility is set from the old value of blinkOn before the value flips. With
                    // blinkOn false, the first tick hides the time and the next one shows it
                    // again.
                    currentTimeView.setVisibility(
                                blinkOn ? View.VISIBLE : View.INVISIBLE );
                    blinkOn = !blinkOn;
                }
            }
        });

    /**
     * Updates the seek bar and current-time label once a second while the service plays. It
     * reschedules itself only if isPlaying() is still true, so a pause or stop ends the loop.
     * updateSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
            @Override
            public void run()
            {
                if ( audioService != null )
                {
                    if ( seekBar != null )
                    {
                        int currentPosition = audioService.getPosition();

                        // -1 means the service has no position. The progress is still set to -1,
                        // which SeekBar clamps to its minimum, and the label is reset to 0:00.
                        if ( currentPosition != -1 )
                        {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText(
                                        TimeFormat.format(currentPosition));
                        }
                        else
                        {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText("0:00");
                        }

                        if ( audioService.isPlaying() )
                            seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        };

    /**
     * Builds the share text "title (album, artist, year)", leaving out empty parts and their
     * commas. For example, title "Song", no album, artist "Band", year "1999" gives "Song (Band,
     * 1999)". A stream adds a space and its uri. An item without a title falls back to its uri.
     * The result is always wrapped in the listening_to string, so a null item still yields that
     * string with empty text.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String nowPlayingText = "";

        if ( item != null )
        {
            if ( item.title != null && item.title.length() > 0 )
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of album, artist and year is
                // non-empty. A title with none of them stays bare.
                if ( hasAlbum || hasArtist || hasYear )
                {
                    nowPlayingText = item.title + " (";

                    if ( hasAlbum )
                    {
                        nowPlayingText += album;

                        if ( hasArtist )
                            nowPlayingText += ", " + artist;

                        if ( hasYear )
                            nowPlayingText += ", " + year;
                    }
                    else if ( hasArtist )
                    {
                        nowPlayingText += artist;

                        if ( hasYear )
                            nowPlayingText += ", " + year;
                    }
                    else if ( hasYear )
                            nowPlayingText += year;

                    nowPlayingText += ")";
                }
                else
                    nowPlayingText = item.title;

                // Only titled items get the uri appended. The untitled branch below already uses
                // the uri alone.
                if ( item.isStream() )
                {
                    if ( ! nowPlayingText.isEmpty() )
                        nowPlayingText += " ";

                    nowPlayingText += item.uri;
                }
            }
            else
            {
                if ( item.uri != null && item.uri.length() > 0 )
                    nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second step of a set-as action. It needs external storage write permission. With the
     * permission already granted it acts at once. Without it, a rationale dialog may come first,
     * and the outcome arrives in onRequestPermissionsResult with the same request code. The
     * pending fields are written first because the dialog callbacks and the result handler read
     * them instead of the arguments.
     */
    private void setAsWithPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingIndex = index;

        if ( ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED )
        {
            // Android reports that a rationale is due after an earlier denial. The user then
            // confirms the explanation before the system prompt appears.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            {
                showConfirmDialog(
                            getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which)
                                    {
                                        // The dialog uses this one listener for both buttons, so
                                        // the button id decides between asking for the permission
                                        // and dropping the pending action.
                                        switch (which)
                                        {
                                            case Dialog.BUTTON_POSITIVE:
                                                ActivityCompat
                                                    .requestPermissions(
                                                        Audio332421.this,
                                                        new String[]{
                                                    Manifest.permission
                                                            .WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                                break;

                                            case Dialog.BUTTON_NEGATIVE:
                                            default:
                                                // A refusal forgets the pending action, so a later
                                                // grant cannot act on a stale row.
                                                pendingRequestCode = -1;
                                                pendingIndex = -1;
                                                break;
                                        }
                                    }
                                },
                            new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(
                                                        DialogInterface dialog)
                                    {
                                        // Dismissing with back or outside touch counts as a
                                        // refusal.
                                        pendingRequestCode = -1;
                                        pendingIndex = -1;
                                    }
                                });
            }
            else
            {
                // No rationale needed: the system prompt is shown directly, using the caller's
                // request code so the result handler can map it back.
                ActivityCompat.requestPermissions(this,
                            new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
            }
        }
        else    // Permission already granted.
        {
            // Request codes become ringtone types here: 1→1, 2→2, 3→4. The types must be the ones
            // getSetAsTypeName accepts, or the failure toasts in setAsRingtone throw
            // IllegalArgumentException.
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(index, 1);
                    break;

                case 2:
                    setAsRingtone(index, 2);
                    break;

                case 3:
                    setAsRingtone(index, 4);
                    break;
            }

            // Clearing here marks the action done, so onActivityResult cannot run it a second
            // time.
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist saved in the JSON file, passing
     * maxAgeMillis. Callers pass 0 (onCreate while track info is restored) or one day. The replies
     * are handled by PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
                    "com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager.action.LOAD",
                    null, this, Audio332421_PlaylistManager.class);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME",
                    "Audio332421_playlist.json");
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAgeMillis);
        startService(intent);
    }

    /**
     * The trackInfo* strings hold the contents of the track info dialog (id 2). They are written
     * by showTrackInfo, read by onPrepareDialog, and saved and restored so the dialog refills
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description in the info dialog. onSaveInstanceState reads it from the
     * live view and onPrepareDialog applies it.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. Non-null means a
     * fetch is under way. It is saved in the instance state so onCreate treats a restore as
     * showing track info.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info fetch. Cancelling the progress dialog or destroying the activity cancels it
     * with interruption.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Address that isNewUrl refuses, so live-stream metadata is not fetched for it. It is volatile
     * so a write made on another thread is seen by the main thread, and it is saved under the
     * "LastBad7Html" key.
     */
    volatile String lastBadUrl;

    /**
     * Ends an info fetch. The task fields are cleared at once, and the dialog work is posted to
     * the handler so it runs on the main thread whichever thread calls in. Metadata is used only
     * when it is non-null and is not the StreamMetadata.empty() instance.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackItem = null;

        if ( handler != null )
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next fetch gets a
                    // fresh one from onCreateDialog.
                    removeDialog(3);

                    if ( metadata != null && metadata != StreamMetadata.empty() )
                    {
                        String newLine = System.getProperty("line.separator");
                        // A song title from the stream is appended after a blank line. With item
                        // title "Radio" and song "Tune" the dialog title reads "Radio", empty
                        // line, "Tune".
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + newLine + newLine +
                                        metadata.getSongTitle()
                                : item.title;

                        // Each stream metric goes on its own line: the status string chosen by
                        // online being non-zero, then current/unique listeners, peak, max and
                        // bitrate, each formatted through its string resource.
                        trackInfoShoutcast = getString(metadata.online != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners,
                                    metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied on every call, so onPrepareDialog hides
                    // those rows. Only the title, stream block and description are filled here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog(2) builds the dialog in onCreateDialog. Every
                    // showDialog then runs onPrepareDialog, which copies the fields above into the
                    // views.
                    showDialog(2);
                    // The result of isNewUrl is discarded here.
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the list held here and the service's list, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the optional toast. A null or empty
     * toastMsg shows nothing, which the options-menu paths use.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistMode,
                                String toastMsg)
    {
        if ( playlist != null )
        {
            playlist.playlistMode = playlistMode;

            if ( playlistMode == Playlist.PlaylistMode.SHUFFLE )
                playlist.shuffle();
        }

        Playlist currentPlaylist = null;

        if ( audioService != null )
            currentPlaylist = audioService.getPlaylist();

        if ( currentPlaylist != null )
        {
            currentPlaylist.playlistMode = playlistMode;

            // After the local list has been shuffled, the service's list is shuffled only when its
            // tracks differ from the local list's, so a list with the same tracks is not shuffled
            // a second time.
            if ( playlistMode == Playlist.PlaylistMode.SHUFFLE )
            {
                if ( playlist == null
                            || ! currentPlaylist.hasSameTracks(playlist) )
                {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPreferences();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                // The enum name is stored so getSavedShuffleMode can parse it with valueOf. A
                // stored name that no longer matches a constant would make valueOf throw.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if ( toastMsg != null && toastMsg.length() > 0 )
            showToast(toastMsg);
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle icon and tint it inactive. SHUFFLE keeps the
     * current drawable and only tints it active.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode)
    {
        ImageButton indicator = (ImageButton)findViewById(
                                                R.id.indicator_shuffle);

        if ( indicator != null )
        {
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                                             PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor,
                                             PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                                             PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service, then on the local list, then updates the indicator,
     * stores the mode under REPEAT_MODE and shows the optional toast. Missing service or playlist
     * is skipped, but the preference is still written.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastMsg)
    {
        if ( audioService != null )
            audioService.setRepeatMode(repeatMode);

        if ( playlist != null )
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPreferences();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ( toastMsg != null && toastMsg.length() > 0 )
            showToast(toastMsg);
    }

    /**
     * OFF, and anything unknown, show the plain repeat icon tinted inactive. ONE_TRACK switches to
     * the repeat-one icon, and ALL_TRACKS keeps the plain icon; both are tinted active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if ( indicator != null )
        {
            switch (repeatMode)
            {
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                                             PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                                                R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor,
                                             PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this,
                                R.attr.colorPrimary);
                    // The next setColorFilter call replaces this filter, so the icon ends up
                    // tinted with activeColor in SRC_IN mode.
                    indicator.setColorFilter(color);
                    indicator.setColorFilter(activeColor,
                                             PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener, which tells them apart by the button id. Back or
        // outside touch reaches cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text, and later
     * calls only change the text.
     */
    private void showToast(String message)
    {
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if ( toast != null )
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First step of a set-as action when the app may not change system settings. After the user
     * confirms, the system write-settings screen for this package opens with request code 50.
     * onActivityResult then checks the permission again and moves on to setAsWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which)
                        {
                            switch (which)
                            {
                                case Dialog.BUTTON_POSITIVE:
                                    Intent intent = new Intent(
                                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse(
                                            "package:com.lornevik.dta.birma.bangkok"));
                                    startActivityForResult(intent,
                                                50);
                                    break;

                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingIndex = -1;
                        }
                    });
    }

    /**
     * The label view is looked up once and kept. A missing view leaves the call with no effect.
     */
    private void setTotalTimeText(String time)
    {
        if ( totalTimeView == null )
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if ( totalTimeView != null )
            totalTimeView.setText(time);
    }

    /**
     * -1 means the caller has no title color. The primary color of the toolbar theme is then used,
     * and with no toolbar theme activeColor keeps its previous value. inactiveColor is derived
     * from activeColor through the toolbar theme, or equals it. All control buttons, labels and
     * indicators are then retinted.
     */
    private void applyThemeColors(int titleTextColor)
    {
        if ( titleTextColor == -1 )
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this,
                                                       R.attr.toolbar_theme);
            if ( toolbarTheme != 0 )
            {
                int primaryColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
                titleTextColor = primaryColor;
                activeColor = primaryColor;
            }
        }
        else
            activeColor = titleTextColor;

        // The inactive color starts equal to the active one and changes only when a toolbar theme
        // exists to derive it from.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this,
                                                   R.attr.toolbar_theme);
        if ( toolbarTheme != 0 )
        {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme),
                    activeColor);
        }

        ImageView playButton =
                    (ImageView)findViewById(R.id.play);
        if ( playButton != null )
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton =
                    (ImageView)findViewById(R.id.pause);
        if ( pauseButton != null )
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle =
                    (TextView)findViewById(R.id.track_title);
        if ( trackTitle != null )
            trackTitle.setTextColor(activeColor);

        TextView currentTime =
                    (TextView)findViewById(R.id.time_current);
        if ( currentTime != null )
            currentTime.setTextColor(activeColor);

        ImageView prevButton =
                    (ImageView)findViewById(R.id.prev);
        if ( prevButton != null )
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton =
                    (ImageView)findViewById(R.id.next);
        if ( nextButton != null )
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView indicatorShuffle =
                    (ImageView)findViewById(R.id.indicator_shuffle);
        if ( indicatorShuffle != null )
            indicatorShuffle.setColorFilter(inactiveColor,
                                            PorterDuff.Mode.SRC_IN);

        ImageView indicatorRepeat =
                    (ImageView)findViewById(R.id.indicator_repeat);
        if ( indicatorRepeat != null )
            indicatorRepeat.setColorFilter(inactiveColor,
                                           PorterDuff.Mode.SRC_IN);

        TextView totalTimeView =
                    (TextView)findViewById(R.id.time_total);
        if ( totalTimeView != null )
            totalTimeView.setTextColor(activeColor);
    }

    /**
     * Checks that external storage is mounted, that a playlist exists, that the index is valid,
     * that the item is not a live stream, and, for the ringtone type only, that the device has
     * phone service. Each failed check shows a long toast. When all pass, the item, the playlist
     * folder and the type go to SetRingtoneService, whose broadcasts SetRingtoneReceiver handles.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        if ( Environment.MEDIA_MOUNTED.equals(
                    Environment.getExternalStorageState()) )
        {
            if ( playlist != null )
            {
                // An out-of-range index becomes null and is reported as an item that could not be
                // fetched.
                AudioItem item = playlist.isValidIndex(index)
                                        ? playlist.getItem(index) : null;
                if ( item != null )
                {
                    if ( item.trackType.isLiveStream() )
                    {
                        Toast.makeText(Audio332421.this,
                                    getString(R.string.unable_to_set_live_stream,
                                        getSetAsTypeName(ringtoneType)),
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only type 1 needs telephony. Notification and alarm sounds are allowed
                        // without it.
                        if ( ! hasPhoneService() && ringtoneType == 1 )
                        {
                            Toast.makeText(Audio332421.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The item is passed as an extra, so AudioItem must be Parcelable or
                            // Serializable for this putExtra overload to compile.
                            Intent intent = new Intent(Audio332421.this,
                                        SetRingtoneService.class);
                            intent.putExtra("com.lornevik.dta.birma.bangkok.SetRingtoneService.AUDIO_ITEM",
                                        item);
                            intent.putExtra("com.lornevik.dta.birma.bangkok.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                            intent.putExtra("com.lornevik.dta.birma.bangkok.SetRingtoneService.RINGTONE_TYPE",
                                        ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(Audio332421.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio332421.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio332421.this,
                        getString(R.string.unable_to_set_no_external_storage,
                        getSetAsTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up once and kept. onStop does not clear this view, unlike the title view and the seek
     * bar.
     */
    private void setCurrentTimeText(String time)
    {
        if ( currentTimeView == null )
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if ( currentTimeView != null )
            currentTimeView.setText(time);
    }

    /**
     * Starts playback of row index. The local cursor moves first. The service then receives this
     * screen's playlist with autoplay off and a play intent carrying TRACK_INDEX. The item is read
     * through the adapter, which must share the playlist's indexing. With no service object or no
     * item, nothing is sent.
     */
    private void playTrackAt(int index)
    {
        if ( playlist != null )
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter =
                    (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if ( item != null && audioService != null )
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio332421.this, audioService.getClass());
            intent.putExtra("com.lornevik.dta.birma.bangkok.extra.TRACK_INDEX", index);
            startService(intent);

            // updateSeekBar sets the title only while this view reference is null, so dropping it
            // makes the next update write the new track's title.
            trackTitleView = null;

            // Binding with the same play intent ends in onServiceConnected, which runs
            // updateSeekBar. When already bound, the bar is updated directly.
            if ( ! serviceBound )
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", so it returns "audio_event".
     */
    private static String getEventName()
    {
        String tag = "Audio";

        return tag.toLowerCase() + "_event";
    }

    /**
     * Accepts ringtone types 1, 2 and 4 only. Request code 3 (alarm) must be turned into type 4
     * before this is called, or it throws IllegalArgumentException.
     */
    private String getSetAsTypeName(int ringtoneType)
    {
        int typeNameRes;

        switch (ringtoneType)
        {
            case 1:
                typeNameRes = R.string.ringtone;
                break;

            case 2:
                typeNameRes = R.string.notification_sound;
                break;

            case 4:
                typeNameRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: "
                                                   + ringtoneType);
        }

        return getString(typeNameRes);
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the Stopped
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if ( trackTitleView == null )
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if ( trackTitleView != null )
            trackTitleView.setText(title);
    }

    /**
     * False when the cache service is not connected or the uri is null or empty. Otherwise the
     * existence check uses the path the cache service gives for that uri.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Background pass that lines up the cache records with the playlist and the player. Downloaded
     * flags whose file is gone, or whose storage is unmounted, are cleared. Queued items start
     * downloading when the device is online. Stale PLAYING or STREAMING marks are reset, and the
     * current row takes the player's state. onPostExecute redraws the list only if a record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Must be set before execute(). doInBackground dereferences it at once.
         */
        Audio332421 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheDataChanged = false;

            if ( currentPlaylist != null && activity.audioCacheService != null )
            {
                // Both states are read once per pass, so a change made during the loop takes
                // effect on the next pass.
                boolean isKeepCacheOn = ConnectivityUtils.isStorageMounted();
                boolean isDownloadQueueOn =
                            ConnectivityUtils.isAvailable();

                // Without a player, only the downloaded-file check below runs, and no status is
                // changed.
                if ( activity.audioService != null )
                {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(
                                activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is used as the current item,
                    // so the matches() checks below compare rows against that empty item.
                    AudioItem playerCurrentItem = isPlayingCurrentPlaylist
                                ? activity.audioService.getCurrentItem()
                                : AudioItem.empty();

                    for ( int i = 0, n = activity.playlist.size();
                          i < n && ! isCancelled(); ++i )
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        // A null row is skipped without touching the cache.
                        if ( item == null )
                            continue;

                        String uri = item.uri;
                        boolean isCurrentItem = item.matches(playerCurrentItem);

                        if ( activity.audioCacheService.hasItem(uri) )
                        {
                            CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);

                            // A record marked downloaded is cleared unless storage is mounted and
                            // the file really exists on disk.
                            if ( cacheItem.downloaded
                                    && ! (isKeepCacheOn
                                          && activity.isCachedFileAvailable(uri)) )
                            {
                                activity.audioCacheService
                                            .setItemDownloaded(uri, false);
                                cacheDataChanged = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;

                            // Queued items start downloading here only when the device is online,
                            // and never for live streams or uncacheable items. The two false flags
                            // match the "queue download" menu path at 2114.
                            if ( isDownloadQueueOn
                                    && status == CacheItem.CacheStatus.QUEUED )
                            {
                                if ( item.isCacheable()
                                        && ! item.trackType.isLiveStream() )
                                {
                                    activity.audioCacheService.download(
                                                    item.uri, false, false);
                                }
                            }
                            else if ( (status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                    && (! isPlayingCurrentPlaylist
                                        || ! isCurrentItem) )
                            {
                                // A row still marked PLAYING or STREAMING that is not the player's
                                // current item on this list is reset to STOPPED.
                                activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheStatus.STOPPED);
                                cacheDataChanged = true;
                            }
                        }

                        // The current row takes its status from the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other state continue leaves
                        // its record and the change flag as they were.
                        if ( isPlayingCurrentPlaylist && isCurrentItem )
                        {
                            CacheItem.CacheStatus newStatus;

                            if ( activity.audioService.isPlaying() )
                            {
                                if ( activity.audioService.isStreaming() )
                                    newStatus = CacheItem.CacheStatus.STREAMING;
                                else
                                    newStatus = CacheItem.CacheStatus.PLAYING;
                            }
                            else if ( activity.audioService.isPaused() )
                                newStatus = CacheItem.CacheStatus.PAUSED;
                            else
                                continue;

                            activity.audioCacheService.setItemStatus(uri,
                                        newStatus);
                            cacheDataChanged = true;
                        }
                    }
                }
                else
                {
                    // Same downloaded-file check as the branch above, without the status work,
                    // because there is no player state to compare.
                    for ( int i = 0, n = activity.playlist.size();
                          i < n && ! isCancelled(); ++i )
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if ( item == null )
                            continue;

                        String uri = item.uri;

                        if ( activity.audioCacheService.hasItem(uri)
                                && activity.audioCacheService.getItem(uri).downloaded
                                && ! (isKeepCacheOn
                                      && activity.isCachedFileAvailable(uri)) )
                        {
                            activity.audioCacheService
                                        .setItemDownloaded(uri, false);
                            cacheDataChanged = true;
                        }
                    }
                }
            }
            else if ( activity.playlist != null )
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // Autoboxed to Boolean, which onPostExecute casts back.
            return cacheDataChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean cacheDataChanged = (Boolean) result;

            // A full redraw is used because any number of rows may have changed in one pass.
            if ( ! isCancelled() && cacheDataChanged
                    && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Both SetRingtoneService results are received and deliberately produce no feedback.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ( "com.lornevik.dta.birma.bangkok.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
                // Nothing is shown when the ringtone was set.
            }
            else if ( "com.lornevik.dta.birma.bangkok.SetRingtoneService.ERROR".equals(action) )
            {
                // Nothing is shown on error.
            }
        }
    }

    /**
     * Applies the playlist manager's replies. Load and expand results replace the playlist field
     * with the list published by Audio332421_PlaylistManager.getCurrentPlaylist(), reapply the
     * saved modes, resync the service and redraw. Errors only collapse the refresh action when
     * expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ( "com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // Worked out before the playlist field is replaced, so it compares the service
                // against the old list. True when the service has no list or holds the one being
                // replaced.
                boolean isPlayingCurrentPlaylist = false;

                if ( audioService != null )
                {
                    isPlayingCurrentPlaylist = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist);
                }

                // The saved preferences override whatever modes the loaded list carries.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode playlistMode = getSavedShuffleMode();

                Playlist loadedPlaylist =
                            Audio332421_PlaylistManager.getCurrentPlaylist();

                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // The current index is aligned with the service's playing item before
                    // refreshList hands the list to the adapter.
                    setAppPlaylistTracks(playlist);

                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded list is written back through the manager, which also becomes its
                    // current playlist again.
                    savePlaylist();

                    // Update the service's playlist.
                    if ( isPlayingCurrentPlaylist )
                    {
                        // audioService is non-null here, because the flag can only be true when
                        // the service existed when it was computed.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Unlike the local flag, this call compares the service against the new list.
                    if ( audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState()
                                        == AudioService.PlayerState.Paused )
                    {
                        // Start blinking.
                        if ( blinkRunnable != null )
                            blinkRunnable.start();
                    }
                }
            }
            else if ( "com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                // With nothing saved to load, the list is built from the resource arrays instead.
                expandPlaylist();
            }
            else if ( "com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                // Worked out before the list is replaced, as in the loaded branch. This branch
                // does not call savePlaylist, and ends by collapsing the refresh action.
                boolean isPlayingCurrentPlaylist = false;

                if ( audioService != null )
                {
                    isPlayingCurrentPlaylist = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode playlistMode = getSavedShuffleMode();
                Playlist expandedPlaylist =
                            Audio332421_PlaylistManager.getCurrentPlaylist();

                if ( expandedPlaylist != null )
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    setAppPlaylistTracks(playlist);

                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Update the service's playlist.
                    if ( isPlayingCurrentPlaylist )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ( "com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
            {
                // Nothing to do.
            }
            else if ( "com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                // The STATUS extra holds a PlaylistStatus name. valueOf throws for any name it
                // does not know, and only ERROR_EXPANDING changes the screen.
                String statusValue = intent.getStringExtra(
                            "com.lornevik.dta.birma.bangkok.PlaylistManager.extra.STATUS");
                if ( statusValue != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts. Every broadcast is dropped while the
     * service holds a list other than this screen's. STATE_CHANGED swaps buttons, blinking and
     * progress. The other actions update the position, the title or the error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ( ! isPlayingCurrentPlaylist() )
                return;

            if ( "com.lornevik.dta.birma.bangkok.broadcast.STATE_CHANGED".equals(action) )
            {
                String playerStateString = intent.getStringExtra(
                            "com.lornevik.dta.birma.bangkok.extra.STATE");
                int playerTypeInt = intent.getIntExtra(
                            "com.lornevik.dta.birma.bangkok.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state =
                            AudioService.PlayerState.valueOf(playerStateString);

                switch (state)
                {
                    // A new track is loading: the title comes from the service, pause is shown,
                    // blinking stops with the time forced visible, and progress restarts at 0:00.
                    case Preparing:
                        if ( audioService != null )
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if ( blinkRunnable != null && currentTimeView != null )
                        {
                            blinkRunnable.stop();
                            // BlinkTimer.stop may leave the label hidden mid-blink, so it is made
                            // visible explicitly.
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if ( seekBar != null )
                            seekBar.setProgress(0);                 // Reset.

                        setCurrentTimeText("0:00");       // Reset.
                        break;

                    case Playing:
                        // updateSeekBar also restarts the one-second progress loop because the
                        // service now reports playing.
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if ( blinkRunnable != null && currentTimeView != null )
                        {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if ( blinkRunnable != null )
                            blinkRunnable.start();

                        break;

                    case Stopped:
                        // onStop clears the seek bar reference, so it is looked up again if this
                        // broadcast arrives first.
                        if ( seekBar == null )
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if ( seekBar != null )
                            seekBar.setProgress(0);                 // Reset.

                        setCurrentTimeText("0:00");       // Reset.
                        updatePlayPauseButtons(false);

                        if ( blinkRunnable != null && currentTimeView != null )
                        {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The no_track message is kept. Any other title is blanked once playback
                        // stops.
                        if ( statusText != null && ! statusText.equals(getString(
                                    R.string.no_track)) )
                        {
                            setTrackTitle("");
                        }

                        break;
                }

                // Rows show per-track playback state, so the whole list is redrawn after every
                // state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if ( "com.lornevik.dta.birma.bangkok.broadcast.POSITION_CHANGED".equals(action) )
            {
                if ( seekBar != null )
                {
                    int seekTo = intent.getIntExtra(
                                "com.lornevik.dta.birma.bangkok.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTimeText(TimeFormat.format(seekTo));
                }
            }
            else if ( "com.lornevik.dta.birma.bangkok.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                String nowPlayingText = intent.getStringExtra(
                            "com.lornevik.dta.birma.bangkok.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track message. Non-empty text is blanked while the
                // service is stopped, unless the title already shows no_track.
                if ( nowPlayingText == null || nowPlayingText.length() == 0 )
                    nowPlayingText = getString(R.string.no_track);
                else if ( audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && ! statusText.equals(getString(R.string.no_track)) )
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ( "com.lornevik.dta.birma.bangkok.broadcast.TRACK_CHANGED".equals(action) )
            {
                // Nothing to do.
            }
            else if ( "com.lornevik.dta.birma.bangkok.broadcast.ERROR".equals(action) )
            {
                // Errors replace the title text. A missing message leaves the title as it is.
                String errorMessage = intent.getStringExtra(
                            "com.lornevik.dta.birma.bangkok.extra.ERROR_MESSAGE");
                if ( errorMessage != null )
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Asks the manager to expand the playlist from resources. An unexpanded list built with the
     * saved modes is registered as the manager's current playlist before the EXPAND intent starts
     * the service. The intent carries the four resource array ids, the file name and the
     * save-after flag. The refresh spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                    "com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager.action.EXPAND",
                    null, getApplicationContext(),
                    Audio332421_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
        expander.key = "Audio332421/playlist_811319_714185_332421";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        Audio332421_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio332421_track_files);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio332421_track_titles);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio332421_track_descriptions);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio332421_track_types);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME",
                "Audio332421_playlist.json");
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePlaybackState. A pending refresh plays track 0 when the service is free.
     */
    private void refreshList()
    {
        if ( recyclerView == null )
            return;

        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter(new AudioListAdapter(this,
                        this, this, playlist,
                        R.layout.audio_list_row_audio332421));
        }
        else
        {
            AudioListAdapter adapter =
                                (AudioListAdapter)recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist(playlist);
        }

        // Restore the list state.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if ( prefs != null )
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if ( layoutManager != null )
                layoutManager.scrollToPosition(listIndex);
        }

        // Skipped while the service is not connected. onServiceConnected handles refreshPending in
        // that case.
        if ( refreshPending && playlist != null && audioService != null )
        {
            boolean isPlayingCurrentPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());

            // A pending refresh starts the first track only while the service is stopped, or is
            // paused on another list. The flag is cleared either way.
            if ( audioService.isStopped()
                        || (audioService.isPaused()
                            && ! isPlayingCurrentPlaylist) )
            {
                playTrackAt(0);
            }

            refreshPending = false;
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the per-activity
     * store that holds the list position.
     */
    private SharedPreferences getPreferences()
    {
        return getSharedPreferences("com.lornevik.dta.birma.bangkok.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf either returns a constant or throws, so
     * the fallback to the playlist, the service or OFF runs only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences();

        if ( prefs != null )
        {
            String repeatModeString = prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if ( repeatMode == null )
        {
            if ( playlist != null )
                repeatMode = playlist.repeatMode;
            else if ( audioService != null )
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same pattern for PLAYLIST_MODE with SEQUENTIAL as the default. An unknown stored name makes
     * valueOf throw rather than fall back.
     */
    private Playlist.PlaylistMode getSavedShuffleMode()
    {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPreferences();

        if ( prefs != null )
        {
            String playlistModeString = prefs.getString("PLAYLIST_MODE",
                        Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(playlistModeString);
        }

        if ( playlistMode == null )
        {
            if ( playlist != null )
                playlistMode = playlist.playlistMode;
            else if ( audioService != null )
                playlistMode = audioService.getPlaylistMode();
            else
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Records the list position together with the playlist's player state name and current index.
     * Nothing is written before the layout manager exists.
     */
    private void savePlaybackState()
    {
        // Save the list view position.
        if ( layoutManager != null )
        {
            int firstItemIndex =
                        layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, so position 0 is stored
            // instead.
            if ( firstItemIndex == -1 )
                firstItemIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt("listIndex", firstItemIndex);

                    if ( playlist != null )
                    {
                        editor.putString("playerState", playlist.playerState
                            .name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service holds this screen's list, so another list's playback leaves play visible
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Swap the play and pause buttons if appropriate.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if ( playButton == null )
            playButton = (ImageButton)findViewById(R.id.play);

        if ( playButton != null )
            playButton.setVisibility(
                isPlaying ? View.GONE : View.VISIBLE);

        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if ( pauseButton != null )
        {
            pauseButton.setVisibility(
                        isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The list is handed over through the manager's static current playlist before SAVE starts the
     * service, and the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager.action.SAVE",
                null, this, Audio332421_PlaylistManager.class);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME",
                    "Audio332421_playlist.json");
        Audio332421_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True whenever the service holds a list equivalent to this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null
                                    && playlist.isSameAs(
                                        audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Below API 23 the write-settings grant does not exist, so the check is skipped.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
        {
            return true;    // Permission is implicit on < Android 6.0.
        }

        return Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, a device
     * with no telephony radio, counts as none, which blocks the ringtone option.
     */
    private boolean hasPhoneService()
    {
        // Gets the default instance of the TelephonyManager
        TelephonyManager telephonyManager =
                    (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view. Before the menu exists the request is remembered and
     * replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * The deferred request is dropped too, so a menu built later will not show a spinner that is
     * no longer wanted.
     */
    private void hideRefreshAction()
    {
        if ( refreshMenuItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Re-finds the bar on every call because onStop drops it. The bar is disabled unless the
     * service holds this list. When the track is prepared, the max becomes the duration, position
     * and time labels are filled and the progress loop starts if playing. The seek listener is
     * replaced on each call, and the buttons are synced.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ( seekBar != null )
        {
            if ( audioService == null || ! isPlayingCurrentPlaylist() )
            {
                // Disable the seekbar.
                seekBar.setEnabled(false);
            }
            else
            {
                seekBar.setEnabled(true);

                if ( audioService.isPrepared() )
                {
                    // Set the max to match the duration.
                    seekBar.setMax(audioService.getDuration());

                    // The title is written only on the first update after the reference was
                    // dropped by onStop or playTrackAt, so a title set by broadcasts is not
                    // overwritten.
                    if ( trackTitleView == null )
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getPosition();
                    String current;

                    if ( currentPosition != -1 )
                    {
                        seekBar.setProgress(currentPosition);
                        current = TimeFormat.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        current = "0:00";       // Reset.
                    }

                    setCurrentTimeText(current);

                    int duration = audioService.getDuration();
                    // -1 means no known duration, shown as 0:00.
                    setTotalTimeText(duration != -1
                                ? TimeFormat.format(duration) : "0:00");

                    if ( audioService.isPlaying() )
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar
                        .OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser)
                    {
                        // Dragging seeks only when the service holds this list, but the time label
                        // follows the thumb either way.
                        if ( fromUser && audioService != null )
                        {
                            // Only seek on the current playlist.
                            if ( isPlayingCurrentPlaylist() )
                                audioService.seekTo(progress);

                            // Update the text even if not the current
                            // playlist.
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping playback in place. When
     * the service holds a different but equivalent list, the new list's cursor is moved to the
     * service's playing item, tried in order: the old index if it still points at that item, an
     * exact match, then a uri match. A service playing an unrelated list keeps it.
     */
    private void setAppPlaylistTracks(Playlist from)
    {
        if ( audioService != null && from != null )
        {
            Playlist fromService = audioService.getPlaylist();

            if ( fromService != null )
            {
                Playlist.sync();

                if ( ! fromService.isEqualTo(playlist) )
                {
                    // The early return also skips the setPlaylist call at the end, so the service
                    // keeps playing its other list.
                    if ( ! fromService.isSameAs(from) )
                        return;

                    // Keep the position of the old playlist if it still
                    // points at the service's current item.
                    int index = fromService.getCurrentIndex();

                    // The old index is reused only if it is set and the service's item at that
                    // index is the one now playing. Otherwise the item is searched for in the new
                    // list.
                    if ( index == -1 || ! AudioItem.isSame(
                                fromService.getItem(index),
                                audioService.getCurrentItem()) )
                    {
                        // Find the current item on the new list.
                        AudioItem currentItem = audioService.getCurrentItem();

                        if ( currentItem != null )
                        {
                            // Try to find an exact match.
                            index = from.indexOf(currentItem);

                            if ( index == -1 )
                            {
                                // Settle for an approximate match.
                                index = from.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                            index = -1;
                    }

                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // cursor untouched.
                    if ( from.isValidIndex(index) )
                        from.setCurrentIndex(index);
                }

                // Copied so the list, and savePlaybackState, see whether the service is playing or
                // paused.
                from.playerState = audioService.getState();
            }

            audioService.setPlaylist(from);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if ( position < 0 )
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id encodes the row, so onContextItemSelected
     * can decode both from the chosen item. Menu.FIRST is 1, so the groups are 1 to 4 for set-as
     * and share and 6 for track info.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if ( playlist != null && playlist.isValidIndex(position) )
        {
            AudioItem item = playlist.getItem(position);

            if ( item != null )
            {
                // Track info is offered only for a real item. A null row just gets the generic
                // title.
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs phone service, the same condition setAsRingtone
            // enforces.
            if ( ringtoneEnabled && hasPhoneService() )
                menu.add(Menu.FIRST, position, 0,
                            R.string.audio_context_menu_ringtone);

            if ( notificationEnabled )
                menu.add(Menu.FIRST + 1, position, 0,
                       R.string.audio_context_menu_notification_sound);

            if ( alarmEnabled )
                menu.add(Menu.FIRST + 2, position, 0,
                        R.string.audio_context_menu_alarm_sound);

            if ( shareEnabled )
                menu.add(Menu.FIRST + 3, position, 0,
                        R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio332421_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(
                    R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the checker shared by all instances and passes it "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Code 50 comes back from the write-settings screen. If settings may now be written and an
     * action is pending, the storage permission step runs. Otherwise the pending action is
     * dropped. super still sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if ( canWriteSettings() )
                {
                    if ( pendingRequestCode != -1 && pendingIndex != -1 )
                        setAsWithPermission(pendingRequestCode, pendingIndex);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play, pause and stop go to the service as intents. Prev and
     * next go to the service when it holds this list, and otherwise only move the local cursor and
     * redraw, without sound. Shuffle toggles the saved mode, and repeat cycles OFF → ONE_TRACK →
     * ALL_TRACKS → OFF.
     */
    @Override
    public void onClick(View v)
    {
        if ( v != null )
        {
            switch (v.getId())
            {
                case R.id.play:
                    if ( audioService != null )
                    {
                        // The service is given this screen's list first, so play switches it to
                        // this list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                    null, Audio332421.this,
                                    audioService.getClass());
                        // The list's current index is sent as TRACK_INDEX, or 0 when there is no
                        // playlist.
                        int trackIndex = playlist != null
                                    ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.lornevik.dta.birma.bangkok.extra.TRACK_INDEX",
                                    trackIndex);
                        intent.putExtra("com.lornevik.dta.birma.bangkok.extra.PLAYER_TYPE",
                                    0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;

                case R.id.pause:
                    if ( audioService != null )
                    {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                    null, Audio332421.this,
                                    audioService.getClass());
                        startService(intent);
                    }

                    break;

                case R.id.stop:
                    if ( audioService != null )
                    {
                        Intent intent = new Intent(audioService.getStopAction(),
                                    null, Audio332421.this,
                                    audioService.getClass());
                        startService(intent);
                    }

                    break;

                case R.id.prev:
                    if ( isPlayingCurrentPlaylist() )
                    {
                        Intent intent = new Intent(audioService.getPrevAction(),
                                    null, Audio332421.this, audioService.getClass());
                        startService(intent);
                    }
                    else if ( playlist != null )
                    {
                        // With the service on another list, prev and next only move the
                        // highlighted row here and leave the other playback alone.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(Audio332421.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();

                    break;

                case R.id.next:
                    if ( isPlayingCurrentPlaylist() )
                    {
                        Intent intent = new Intent(audioService.getNextAction(),
                                    null, Audio332421.this, audioService.getClass());
                        startService(intent);
                    }
                    else if ( playlist != null )
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(Audio332421.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();

                    break;

                case R.id.indicator_shuffle:
                {
                    // The toggle reads the saved preference, not the list, so the button and the
                    // menu agree.
                    Playlist.PlaylistMode playMode = getSavedShuffleMode();

                    if ( playMode == Playlist.PlaylistMode.SEQUENTIAL )
                    {
                        playMode = Playlist.PlaylistMode.SHUFFLE;
                        setShuffleMode(playMode, getString(
                                    R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        playMode = Playlist.PlaylistMode.SEQUENTIAL;
                        setShuffleMode(playMode, getString(
                                    R.string.audio_shuffle_is_off));
                    }

                    break;
                }

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                    switch (repeatMode)
                    {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode,
                                        getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode,
                                    getString(R.string.repeat_is_off));
                            break;
                    }

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The item id carries the row index set in onCreateContextMenu, and the group selects the
     * action. Set-as groups pass request codes 1 to 3 through the write-settings and storage
     * permission steps. Groups 11 to 19 drive downloads and playback of that row. Any handled
     * group returns true, even when its checks meant nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Handle item selection.
        int index = menuItem.getItemId();

        // -1 means the entry does not belong to a row and is left to the superclass.
        if ( index == -1 )
            return super.onContextItemSelected(menuItem);

        int group = menuItem.getGroupId();

        switch (group)
        {
            case Menu.FIRST:
                if ( ringtoneEnabled )
                {
                    // When settings are already writable the write-settings step is skipped and
                    // the storage check runs directly.
                    if ( canWriteSettings() )
                        setAsWithPermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }

                break;

            case Menu.FIRST + 1:
                if ( notificationEnabled )
                {
                    if ( canWriteSettings() )
                        setAsWithPermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }

                break;

            case Menu.FIRST + 2:
                if ( alarmEnabled )
                {
                    if ( canWriteSettings() )
                        setAsWithPermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }

                break;

            case Menu.FIRST + 3:      // Share
            {
                if ( shareEnabled )
                {
                    // Stays null when there is no playlist or no row, so only the error toast
                    // appears.
                    Intent intent = null;

                    if ( playlist != null )
                    {
                        AudioItem item = playlist.getItem(index);

                        if ( item != null )
                        {
                            String message = formatNowPlaying(item);

                            if ( message.length() == 0 )
                            {
                                message = getString(R.string.listening_to,
                                            AppInfo.getAppName(
                                            this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(Audio332421.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(Audio332421.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();

                    if ( intent != null )
                        startActivity(intent);
                }

                break;
            }

            case Menu.FIRST + 5:      // Track info
            {
                if ( playlist != null )
                {
                    AudioItem item = playlist.getItem(index);

                    if ( item != null )
                    {
                        item.trackType.isLiveStream();
                        // Recording the item before showDialog(3) matters: onPrepareDialog reads
                        // it to choose and start the fetch.
                        gettingTrackItem = item;
                        showDialog(3);
                    }
                }

                break;
            }

            case 11:      // Download
            {
                if ( playlist != null )
                {
                    AudioItem item = playlist.getItem(index);

                    // Only cacheable, non-live items can be downloaded. The same rule applies to
                    // the queue entry and to CacheSyncTask.
                    if ( item != null && item.isCacheable()
                                && ! item.trackType.isLiveStream() )
                    {
                        if ( audioCacheService != null )
                        {
                            // The third flag is true here and false in the queue entry, matching
                            // the AUTOPLAY extra each one sends when the cache service is not
                            // connected.
                            audioCacheService.download(item.uri,
                                        false, true);
                        }
                        else
                        {
                            // Without a connected cache service, the same request goes to
                            // AudioCacheService as a DOWNLOAD intent.
                            Intent intent = new Intent(
                                        "com.lornevik.dta.birma.bangkok.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                            intent.putExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI",
                                        item.uri);
                            intent.putExtra("com.lornevik.dta.birma.bangkok.extra.AUTOPLAY",
                                        true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            }

            case 12:      // Queue download
            {
                if ( playlist != null )
                {
                    AudioItem item = playlist.getItem(index);

                    if ( item != null && item.isCacheable()
                                && ! item.trackType.isLiveStream() )
                    {
                        if ( audioCacheService != null )
                        {
                            audioCacheService.download(item.uri,
                                        false, false);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                        "com.lornevik.dta.birma.bangkok.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                            intent.putExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI",
                                        item.uri);
                            intent.putExtra("com.lornevik.dta.birma.bangkok.extra.AUTOPLAY",
                                        false);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            case 13:
            {
                // Cancelling needs the connected cache service. There is no intent fallback here.
                if ( playlist != null && audioCacheService != null )
                {
                    AudioItem item = playlist.getItem(index);

                    if ( item != null )
                        audioCacheService.cancelDownload(item.uri);
                }

                break;
            }

            case 14:    // Play from beginning
            case 15:    // Resume
            {
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case 16:    // Pause playback
            {
                // Pause and stop act only when the service holds this list and the row is its
                // current item. A long press on any other row does nothing.
                if ( audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(index) )
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                                null, Audio332421.this,
                                audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case 17:    // Stop playback
            {
                if ( audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(index) )
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                                null, Audio332421.this,
                                audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case 18:    // Reset playback position
            {
                if ( audioService != null && playlist != null )
                {
                    // Only the service's current row is seeked back to 0. Any other row only has
                    // its saved progress in the cache reset.
                    boolean isPlayingCurrentPlaylist =
                                playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrent(index);
                    boolean resetWasChanged = false;

                    if ( isPlayingCurrentPlaylist )
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if ( audioCacheService != null )
                        {
                            audioCacheService.setItemProgress(
                                        playlist.getUri(index), 0);
                        }

                        resetWasChanged = true;
                    }
                    else if ( audioCacheService != null )
                    {
                        audioCacheService.setItemProgress(
                                playlist.getUri(index), 0);
                        resetWasChanged = true;
                    }

                    // The list is redrawn only when some progress was actually reset, because the
                    // rows show that progress.
                    if ( resetWasChanged )
                    {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            case 19:      // Remove download
            {
                if ( playlist != null )
                {
                    AudioItem item = playlist.getItem(index);

                    if ( item != null )
                    {
                        // With the cache service connected the entry is deleted directly.
                        // Otherwise a DELETE intent carries the uri to AudioCacheService.
                        if ( audioCacheService != null )
                        {
                            audioCacheService.deleteItem(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                        "com.lornevik.dta.birma.bangkok.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI",
                                        item.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Builds the screen: inflates the music controls, wires the buttons and list, restores the
     * saved track-info and menu state, then chooses the playlist source. An expandable list is
     * loaded through the manager unless a load is already running. Otherwise the list is built
     * from resources and shown at once. The volume keys, the ad, the display rotation and the
     * theme colors are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio332421_activity_title);

        // Inflate the music controls.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if ( viewStub != null )
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if ( view == null )     // Just in case.
                viewStub.setVisibility(View.GONE);
        }

        if ( playButton == null )
            playButton = (ImageButton)findViewById(R.id.play);

        if ( playButton != null )
            playButton.setOnClickListener(this);

        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if ( pauseButton != null )
            pauseButton.setOnClickListener(this);

        ImageButton prevButton =
                    (ImageButton)findViewById(R.id.prev);
        if ( prevButton != null )
            prevButton.setOnClickListener(this);

        ImageButton nextButton =
                    (ImageButton)findViewById(R.id.next);
        if ( nextButton != null )
            nextButton.setOnClickListener(this);

        ImageButton indicatorShuffle =
                    (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( indicatorShuffle != null )
            indicatorShuffle.setOnClickListener(this);

        ImageButton indicatorRepeat =
                    (ImageButton)findViewById(R.id.indicator_repeat);
        if ( indicatorRepeat != null )
            indicatorRepeat.setOnClickListener(this);

        // The layout must contain this RecyclerView, because several methods use recyclerView
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // The size of the view is not going to change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ( accentColor == -1 )
            accentColor = AppInfo.getAccentColor(this);

        boolean restoringTrackInfo;

        if ( savedInstanceState != null )
        {
            // An open info dialog, or a fetch saved mid-way, both count as restoring track info,
            // which makes the playlist load below use a max age of 0.
            restoringTrackInfo = savedInstanceState
                                    .getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem)savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if ( gettingTrackItem != null )
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if ( statusText != null )
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                        .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                        .getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        refreshPending = false;

        // While the manager is still loading, no second load is started. Its result arrives
        // through PlaylistManagerReceiver.
        if ( ! Audio332421_PlaylistManager.isLoading(this) )
        {
            playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio332421_track_types,
                        R.array.Audio332421_track_files);

            if ( playlistExpandable )
            {
                needRefreshAction = true;

                // Load right away when track info state is being restored,
                // otherwise accept a playlist up to a day old.
                long maxAgeMillis = ! showingTrackInfo && ! restoringTrackInfo
                            ? 86400000L : 0L;

                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays, with no manager round trip.
                Playlist.PlaylistExpander expander =
                            new Playlist.PlaylistExpander(this);
                expander.key = "Audio332421/playlist_811319_714185_332421";
                Playlist.PlaylistExpander sourcedExpander =
                            expander.withResources(this,
                                R.array.Audio332421_track_files,
                                R.array.Audio332421_track_titles,
                                R.array.Audio332421_track_descriptions,
                                R.array.Audio332421_track_types);
                sourcedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                sourcedExpander.playlistMode = getSavedShuffleMode();
                sourcedExpander.repeatMode = getSavedRepeatMode();
                sourcedExpander.className = getClass().getName();
                playlist = sourcedExpander.build();
                refreshList();
            }
        }
        else
        {
            // On recreation the flags come from the bundle, so they are recomputed only on a fresh
            // start.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio332421_track_types,
                            R.array.Audio332421_track_files);
                needRefreshAction = playlistExpandable;
            }

            if ( Audio332421_PlaylistManager.isExpanding(this) )
                showRefreshAction();
        }

        // Set the volume control to the media stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAd =
                    (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAd);

        // Remember the display rotation.
        Display display = ((WindowManager)
                    getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null )
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take colors from the toolbar theme. onToolbarSwatchReady may
        // replace them later.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

    /**
     * showDialog caches what this returns until removeDialog is called. Id 3 is the progress
     * dialog shown during an info fetch, and id 2 is the info view. onPrepareDialog fills both
     * each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 3:     // Getting track info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                    getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling does something only when a task is running. It interrupts the
                        // task, forgets the item and removes the dialog, so the next fetch builds
                        // a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            case 2:     // Track info
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's child views.
                trackInfoView = LayoutInflater.from(this).inflate(
                                        R.layout.audio_track_info,
                                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both end the shown state, so a later save does not
                                // restore the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is kept as an always-visible toolbar action, or removed. Refresh is kept only when the
     * playlist needs it, and a spinner requested earlier is shown now. The final call goes to the
     * superclass's three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if ( shareMenuEnabled )
        {
            MenuItem shareAction = menu.findItem(R.id.share);
            if ( shareAction != null )
            {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if ( shareAction != null )
                {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if ( needRefreshAction )
        {
            // Stored so showRefreshAction and hideRefreshAction can expand or collapse it later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if ( startProgressWhenReady )
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout =
                    (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);
    }

    /**
     * The fetch is cancelled and blinking stopped so neither touches this activity's views after
     * it is gone.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        blinkRunnable.stop();
        audioService = null;
    }

    /**
     * Share builds its text from the service's now-playing text, adding the uri for streams, when
     * the service is prepared, whichever list it plays. Otherwise it uses the list's current item,
     * and it falls back to the app name. Refresh saves the scroll position and re-expands. Items
     * that leave actioned false are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean actioned = false;
        int itemId = menuItem.getItemId();

        switch (itemId)
        {
            case R.id.share:
                String message = "";

                if ( audioService != null && audioService.isPrepared() )
                {
                    String trackTitle = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as a real title.
                    if ( trackTitle != null && trackTitle.length() > 0
                                && ! trackTitle.equals(
                                        getString(R.string.no_track)) )
                    {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item = audioService.getCurrentItem();

                    if ( item != null && item.isStream() )
                    {
                        if ( message.length() > 0 )
                            message = message + " ";

                        message = message + item.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                    message = formatNowPlaying(playlist.getCurrentItem());

                if ( message.length() == 0 )
                    message = getString(R.string.listening_to,
                                AppInfo.getAppName(this, accentColor));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                actioned = true;
                break;

            case R.id.refresh:
                // Save the playback state.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                actioned = true;
                break;

            case R.id.stop:
                if ( audioService != null )
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                                null, Audio332421.this, audioService.getClass());
                    startService(intent);
                }
                actioned = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio332421.this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                actioned = true;
                break;

            // The shuffle entries leave actioned false, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Each repeat entry is ignored when there is no playlist, and is then passed to
                // the superclass.
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    actioned = true;
                }

                break;

            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actioned = true;
                }

                break;

            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actioned = true;
                }

                break;
        }

        if ( ! actioned )
            actioned = super.onOptionsItemSelected(menuItem);

        return actioned;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Runs on every pause, so the list position and player state are stored before the screen
        // can be stopped or killed.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Dialog 2: each section (artist, album, year, stream stats, description) shows its heading,
     * divider and text only when its value is non-empty, and hides all three otherwise. Dialog 3:
     * the fetch for gettingTrackItem starts here, picking HTML metadata for live streams, an asset
     * file descriptor for assets, or a web fetch. Failures post a plain or error result to the
     * handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:     // Track info
                if ( showingTrackInfo && trackInfoView != null )
                {
                    TextView titleText =
                                (TextView)trackInfoView.findViewById(
                                    R.id.title_text);
                    if ( titleText != null )
                    {
                        // An empty or missing title is shown as the track_has_no_title text.
                        if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                            titleText.setText(trackInfoTitle);
                        else
                        {
                            titleText.setText(
                                getString(R.string.track_has_no_title));
                        }
                    }

                    View artistTextHeading =
                                trackInfoView.findViewById(
                                    R.id.artist_heading);
                    View artistTextLine =
                                trackInfoView.findViewById(
                                    R.id.artist_line);
                    TextView artistText =
                                (TextView)trackInfoView.findViewById(
                                    R.id.artist_text);
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if ( artistTextHeading != null )
                            artistTextHeading.setVisibility(View.VISIBLE);

                        if ( artistTextLine != null )
                            artistTextLine.setVisibility(View.VISIBLE);

                        if ( artistText != null )
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( artistTextHeading != null )
                            artistTextHeading.setVisibility(View.GONE);

                        if ( artistTextLine != null )
                            artistTextLine.setVisibility(View.GONE);

                        if ( artistText != null )
                            artistText.setVisibility(View.GONE);
                    }

                    View albumTextHeading =
                                trackInfoView.findViewById(
                                    R.id.album_heading);
                    View albumTextLine =
                                trackInfoView.findViewById(
                                    R.id.album_line);
                    TextView albumText =
                                (TextView)trackInfoView.findViewById(
                                    R.id.album_text);
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if ( albumTextHeading != null )
                            albumTextHeading.setVisibility(View.VISIBLE);

                        if ( albumTextLine != null )
                            albumTextLine.setVisibility(View.VISIBLE);

                        if ( albumText != null )
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( albumTextHeading != null )
                            albumTextHeading.setVisibility(View.GONE);

                        if ( albumTextLine != null )
                            albumTextLine.setVisibility(View.GONE);

                        if ( albumText != null )
                            albumText.setVisibility(View.GONE);
                    }

                    View yearTextHeading =
                                trackInfoView.findViewById(
                                    R.id.year_heading);
                    View yearTextLine =
                                trackInfoView.findViewById(
                                    R.id.year_line);
                    TextView yearText =
                                (TextView)trackInfoView.findViewById(
                                    R.id.year_text);
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if ( yearTextHeading != null )
                            yearTextHeading.setVisibility(View.VISIBLE);

                        if ( yearTextLine != null )
                            yearTextLine.setVisibility(View.VISIBLE);

                        if ( yearText != null )
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( yearTextHeading != null )
                            yearTextHeading.setVisibility(View.GONE);

                        if ( yearTextLine != null )
                            yearTextLine.setVisibility(View.GONE);

                        if ( yearText != null )
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastTextHeading =
                                trackInfoView.findViewById(
                                    R.id.shoutcast_heading);
                    View shoutcastTextLine =
                                trackInfoView.findViewById(
                                    R.id.shoutcast_line);
                    TextView shoutcastText =
                                (TextView)trackInfoView.findViewById(
                                    R.id.shoutcast_text);
                    if ( trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0 )
                    {
                        if ( shoutcastTextHeading != null )
                            shoutcastTextHeading.setVisibility(View.VISIBLE);

                        if ( shoutcastTextLine != null )
                            shoutcastTextLine.setVisibility(View.VISIBLE);

                        if ( shoutcastText != null )
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( shoutcastTextHeading != null )
                            shoutcastTextHeading.setVisibility(View.GONE);

                        if ( shoutcastTextLine != null )
                            shoutcastTextLine.setVisibility(View.GONE);

                        if ( shoutcastText != null )
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionTextHeading =
                                trackInfoView.findViewById(
                                    R.id.description_heading);
                    View descriptionTextLine =
                                trackInfoView.findViewById(
                                    R.id.description_line);
                    TextView descriptionText =
                                (TextView)trackInfoView.findViewById(
                                    R.id.description_text);
                    if ( trackInfoDescription != null
                            && trackInfoDescription.length() > 0 )
                    {
                        if ( descriptionTextHeading != null )
                            descriptionTextHeading.setVisibility(View.VISIBLE);

                        if ( descriptionTextLine != null )
                            descriptionTextLine.setVisibility(View.VISIBLE);

                        if ( descriptionText != null )
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView
                                        .findViewById(R.id.scrollview);

                            if ( scrollView != null )
                            {
                                // The scroll is posted so it runs after layout has measured the
                                // new text. Scrolling before that would be clamped to the old,
                                // shorter content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if ( descriptionTextHeading != null )
                            descriptionTextHeading.setVisibility(View.GONE);

                        if ( descriptionTextLine != null )
                            descriptionTextLine.setVisibility(View.GONE);

                        if ( descriptionText != null )
                            descriptionText.setVisibility(View.GONE);
                    }
                }

                break;

            case 3:     // Getting track info
            {
                AudioItem item = gettingTrackItem;

                if ( item != null )
                {
                    // A live-stream address equal to lastBadUrl is not fetched again. The info is
                    // shown without metadata instead.
                    if ( item.trackType.isLiveStream() )
                    {
                        // isNewUrl is false for a null address as well, so such a stream also
                        // shows without metadata.
                        if ( isNewUrl(item.uri) )
                        {
                            // Set again so the item stays saved while the task runs. showTrackInfo
                            // clears it once the result arrives.
                            gettingTrackItem = item;
                            HtmlTrackInfoTask htmlTask =
                                        new HtmlTrackInfoTask(new Audio332421StreamInfoListener(this, item));
                            trackInfoTask = htmlTask;
                            htmlTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        gettingTrackItem = item;
                        TrackInfoCallback listener = new Audio332421TrackTagsListener(this, item);

                        if ( item.isAsset() )
                        {
                            // Get Android to give us the file decriptor.
                            LocalTrackInfoTask localTask =
                                        new LocalTrackInfoTask(listener);
                            trackInfoTask = localTask;

                            try
                            {
                                String path = item.uri;
                                String folder = ( playlist != null ? playlist.folder : null );
                                // A non-empty playlist folder is prefixed. For example, folder
                                // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                                if ( folder != null && ! "".equals(folder) )
                                    path = folder + "/" + path;

                                // openFd throws an IOException when the asset is missing or stored
                                // compressed, which leads to the catch below.
                                AssetFileDescriptor afd = getAssets()
                                            .openFd(path);
                                localTask.execute(afd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                // The fetch is marked over so nothing saves it as in progress, and
                                // the dialog is completed without tags.
                                gettingTrackItem = null;

                                if ( handler != null )
                                    handler.post(new Audio332421ShowPlainTrackInfo(this, item));
                            }
                        }
                        else
                        {
                            WebTrackInfoTask webTask =
                                        new WebTrackInfoTask(listener);
                            trackInfoTask = webTask;
                            webTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    if ( handler != null )
                    {
                        // Reached when the dialog is prepared with no item, for example after a
                        // cancel or when the item was not restored. An error is posted instead of
                        // fetching.
                        handler.post(new Audio332421ShowTrackInfoError(this));
                    }
                }

                break;
            }
        }
    }

    /**
     * False for null and for the address stored in lastBadUrl, true otherwise. With lastBadUrl
     * null, any non-null address counts as new.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved preferences. Any shuffle
     * mode other than SEQUENTIAL checks the "on" entry. OFF, and any unlisted repeat mode, check
     * the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if ( shuffleItem != null )
        {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if ( subMenu != null )
            {
                int subMenuItemId = R.id.shuffle_mode_off;
                Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();

                if ( shuffleMode != Playlist.PlaylistMode.SEQUENTIAL )
                    subMenuItemId = R.id.shuffle_mode_on;

                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);

                if ( subMenuItem != null )
                    subMenuItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if ( repeatItem != null )
        {
            SubMenu subMenu = repeatItem.getSubMenu();

            if ( subMenu != null )
            {
                int subMenuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);

                if ( subMenuItem != null )
                    subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the request codes from setAsWithPermission, mapped to ringtone types 1, 2
     * and 4 and applied to pendingIndex. A denial, or the empty arrays of a cancelled request,
     * does nothing. The pending fields are cleared after every result, including the ones passed
     * to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                                int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0
                        && grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtone(pendingIndex, 1);
                }

                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0
                        && grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtone(pendingIndex, 2);
                }

                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0
                        && grantResults[0] ==
                                PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtone(pendingIndex, 4);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Only an expandable playlist is checked when returning from the background. An EXPANDED
     * status expands again, and a SAVED status reloads when the saved list is older than a day.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            AdHelper.refresh();
            final PlaylistStatus status = Audio332421_PlaylistManager
                                                            .readStatus(this);

            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                // Check whether the playlist is out-of-date.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match the ones onCreate reads. The description scroll offset is written only while
     * the info dialog is showing with its view, so otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if ( gettingTrackItem != null )
        {
            savedInstanceState.putParcelable("GettingTrackInfo",
                        gettingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                                trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                    trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                    startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player unless a bind is done or under way, registers the three receivers once each
     * (the null checks pair with onStop clearing them), then updates the seek bar. Until the
     * connection arrives that update leaves the bar disabled.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Set the player type.
        playerType = PodcastPreferences.getPlayerType(this);

        if ( ! serviceBound && ! serviceBinding )
        {
            serviceBinding = true;
            Intent intent = new Intent("com.lornevik.dta.birma.bangkok.audio.action.START",
                    null, this, AudioService.class);
            // The bind intent carries the same PLAYER_TYPE value that the play button sends.
            intent.putExtra("com.lornevik.dta.birma.bangkok.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if ( audioServiceReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter(
                        "com.lornevik.dta.birma.bangkok.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lornevik.dta.birma.bangkok.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lornevik.dta.birma.bangkok.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lornevik.dta.birma.bangkok.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lornevik.dta.birma.bangkok.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if ( audioServiceReceiver != null )
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        if ( setRingtoneReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter(
                        "com.lornevik.dta.birma.bangkok.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lornevik.dta.birma.bangkok.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if ( setRingtoneReceiver != null )
                registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if ( playlistManagerReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter(
                        "com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if ( playlistManagerReceiver != null )
                registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds, unregisters the receivers and drops the cached title and seek bar views. The next
     * onStart therefore finds them again, and the title is rewritten on the next update.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        boolean canSave = playlistExpandable;

        if ( canSave && ! Audio332421_PlaylistManager.isSaving(this) )
        {
            // Save the playlist.
            savePlaylist();
        }

        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is checked too, because a bind that was requested but has not yet
        // connected still has to be undone.
        if ( serviceBound || serviceBinding )
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if ( audioServiceReceiver != null )
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null )
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null )
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        // Also clears the deferred spinner request, so a menu built after restart does not show
        // one.
        hideRefreshAction();
    }

    private int toolbarColor;

    /**
     * A swatch of -1 leaves the controls' background alone. The title color, -1 when unknown, is
     * always passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
    {
        if ( swatchColor != -1 )
        {
            toolbarColor = swatchColor;

            LinearLayout controls =
                                (LinearLayout)findViewById(R.id.music_controls);
            if ( controls != null )
                controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
        return;
    }

    /**
     * Supplies the audio_main layout for the superclass's setContentView hook.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
