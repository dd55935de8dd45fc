/*
 * Runs a screen that lists one playlist's tracks in a RecyclerView and controls playback through a
 * bound AudioService. The playlist is built from resource arrays, or, when Playlist.isExpandable
 * reports it can be expanded, loaded or expanded by the Audio332426_PlaylistManager service. That
 * service reports back through broadcasts that PlaylistManagerReceiver applies to currentPlaylist
 * and pushes into the player. Player broadcasts drive the seek bar, the play/pause buttons and a
 * blinking time label. Context-menu actions set ringtones through SetRingtoneService after
 * permission checks, share text, load track info into dialogs and manage the download cache.
 * Shuffle and repeat modes are stored in shared preferences and copied into both the shown
 * playlist and the service's playlist.
 */
package com.lornevik.dta.birma.bangkok;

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

public class Audio332426 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string when a Stopped state or a new
     * now-playing text arrives.
     */
    private String statusText;
    /**
     * True when the options menu should keep its refresh item. It is set for expandable playlists
     * and survives recreation through the "NeedRefreshAction" key.
     */
    private boolean refreshNeeded;
    /**
     * Refresh menu item whose action view is expanded as a progress indicator. It is null before
     * onCreateOptionsMenu runs and when the refresh item has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation that was requested before the menu existed, so
     * onCreateOptionsMenu can start it once refreshItem is found.
     */
    private boolean startProgressWhenActionReady;
    private boolean playlistExpandable;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retaining;
    /**
     * When true, the next service connection or refreshList call starts track 0. onCreate resets
     * it to false.
     */
    private boolean refreshPending;
    /**
     * The title, current-time, total-time and seek-bar views are looked up lazily. onStop clears
     * trackTitleView and seekBar so they are looked up again after the activity is restarted.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * The fields from here through trackInfoDescription hold what the track-info dialog (id 2)
     * displays. They are written by showTrackInfo and saved and restored with the instance state.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Item whose info is being loaded behind the progress dialog (id 3). It is saved as a
     * parcelable, and when it is restored, onCreate loads the playlist with a maximum age of zero.
     */
    AudioItem infoItem;
    /**
     * Running info task. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and it is cleared by showTrackInfo.
     */
    TrackInfoLoader infoLoader;
    /**
     * Stream URL that isNewUrl compares against. A live stream whose uri equals it is shown with
     * empty metadata instead of being fetched. Marked volatile so that a value written on another
     * thread is read fresh.
     */
    volatile String lastBadUrl;
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * audioServiceBound is true between onServiceConnected and an unbind or disconnect.
     * bindingService is true once bindService has been called. Together they stop onStart from
     * binding twice and decide whether onStop may call unbindService.
     */
    private boolean audioServiceBound = false;
    private boolean bindingService = false;
    /**
     * Obtained from the ServiceBinder's serviceRef when the connection is made. It is null before
     * that and after onDestroy, so every use checks for null first.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection. Cache actions fall back to starting AudioCacheService with an
     * intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCache cache;
    /**
     * Background cache reconciliation task, cancelled in onStop.
     */
    private Audio332426.CacheSyncTask cacheSyncTask;
    /**
     * Playlist shown in the list. It can be a different object from the service's playlist, and
     * after a connection it may be replaced by the service's own instance.
     */
    private Playlist currentPlaylist;
    /**
     * These flags gate which context-menu entries are added and acted on, and whether sharing sits
     * in the action bar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareInActionBar = true;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * blinkOn flips on each timer tick, so the current-time label alternates between visible and
     * invisible. The timer is started on Paused and stopped on Playing, Preparing and Stopped,
     * each of which also makes the label visible again.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Colours for the active and inactive controls. They start with the same value until
     * applyThemeColor works them out from the theme or the toolbar swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Handler created with the activity, used to post dialog and toast work onto its thread.
     */
    private final Handler handler = new Handler();
    /**
     * A value of -1 means the colour has not been read yet. onCreate fills it from
     * AppInfo.getAccentColor.
     */
    int accentColor = -1;
    /**
     * Both fields are -1 when no sound request is pending. Otherwise permissionRequestCode is the
     * context-menu group (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex is the row it
     * was chosen for. The group doubles as the permission request code.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int displayRotation = -1;
    private static boolean enabled = true;
    private Toast toast = null;


    /**
     * Shared by all instances and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    /**
     * On connect, the playlists are reconciled. If the service holds a non-empty playlist that
     * isSameAs currentPlaylist, the activity adopts the service's instance so both act on one
     * object. If the service's playlist is null or empty, the service is given currentPlaylist. A
     * different non-empty playlist is left playing untouched. setAutoPlay(false) keeps the
     * hand-over itself from starting playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            // The seek bar and buttons are refreshed first because a service that is already
            // playing gives its position and duration right away.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
            if (currentPlaylist != null && audioService != null)
            {
                Playlist actualPlaylist = audioService.getPlaylist();
                if (actualPlaylist != null && actualPlaylist.size() != 0)
                {
                    if (currentPlaylist.isSameAs(actualPlaylist))
                    {
                        // From here on, index changes made through currentPlaylist, such as in
                        // playTrack, act on the same object that the service plays.
                        currentPlaylist = actualPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(actualPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A playback request left pending by the activity is carried out now that the
                // service exists. Only track 0 is played.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are redrawn from the stored preferences, not from the service's playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name)
        {
            audioServiceBound = false;
        }
    };


    /**
     * Once connected, the cache service is asked to load the cache state from
     * "Audio332426_cache.dat".
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestLoad("Audio332426_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache is dropped with the connection.
            cache = null;
        }
    };


    /**
     * If the menu has not been built yet, the request is only recorded, and onCreateOptionsMenu
     * starts the animation later.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem == null)
        {
            startProgressWhenActionReady = true;
        }
        else
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        }
    }


    /**
     * Clears the pending flag even when no menu item exists, so a later menu build does not start
     * a stale animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }


    /**
     * The intent carries only the file name. The playlist is handed over through
     * Audio332426_PlaylistManager.setLoadedPlaylist, so that call has to come before startService.
     */
    private void savePlaylistToFile()
    {
        String playlistFilename = "Audio332426_playlist.json";
        Intent intent = new Intent("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager.action.SAVE", null, this,
                                   Audio332426_PlaylistManager.class);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio332426_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(intent);
    }


    /**
     * Asks the playlist manager to read the saved JSON playlist, passing maxAgeMillis along. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one
     * triggers expandPlaylist.
     */
    private void startLoadPlaylist(long maxAgeMillis)
    {
        String playlistFilename = "Audio332426_playlist.json";
        Intent intent = new Intent("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager.action.LOAD", null, this,
                Audio332426_PlaylistManager.class);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored. Any other row
     * starts playing at that index.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Each entry encodes the action in its group id and the row in its item id, which
     * onContextItemSelected reads back. The info entry (group 6) is added only when the row has an
     * item. The ringtone entry also requires hasPhone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if ((currentPlaylist == null) || !currentPlaylist.isValidIndex(position))
        {
            return;
        }
        AudioItem menuItem = currentPlaylist.getItem(position);
        if (menuItem != null)
        {
            menu.setHeaderTitle(menuItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if ((ringtoneMenuEnabled) && hasPhone())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if ((shareMenuEnabled))
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }


    /**
     * Chooses the icon for the mode, plus the active colour for ONE_TRACK and ALL_TRACKS or the
     * inactive colour for OFF and unknown modes. The closing setColorFilter applies that tint. If
     * the layout has no repeat indicator, nothing happens.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null)
        {
            return;
        }
        int modeColor;
        switch (repeatMode)
        {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                modeColor = inactiveColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                modeColor = activeColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                modeColor = activeColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                modeColor = inactiveColor;
                break;
        }
        view.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
    }


    /**
     * The mode is applied to the service, to currentPlaylist, to the indicator, and to the
     * "REPEAT_MODE" preference. commit writes synchronously. Menu handlers pass a null message so
     * that no toast appears, while the indicator button passes text to show.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ((editor != null))
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }


    /**
     * In SHUFFLE mode the drawable is left as it is and only the tint changes to the active
     * colour.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode)
    {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view == null)
        {
            return;
        }
        int modeColor;
        switch (shuffleMode)
        {
            case SEQUENTIAL:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                modeColor = inactiveColor;
                break;
            case SHUFFLE:
                modeColor = activeColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                modeColor = inactiveColor;
                break;
        }
        view.setColorFilter(modeColor, PorterDuff.Mode.SRC_IN);
    }


    /**
     * Shuffles currentPlaylist when switching to SHUFFLE. The service's playlist gets the new mode
     * too, but it is reshuffled only when there is no currentPlaylist or hasSameTracks says the
     * two differ. Then the indicator and the "PLAYLIST_MODE" preference are updated.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }
        Playlist actualPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (actualPlaylist != null)
        {
            actualPlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                if ((currentPlaylist == null) || !actualPlaylist.hasSameTracks(currentPlaylist))
                {
                    actualPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ((editor != null))
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }


    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int which)
    {
        int stringResId;
        switch (which)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }
        return getString(stringResId);
    }


    /**
     * From API 23 (M), writing system settings depends on Settings.System.canWrite. Before that,
     * no runtime check is made and the method returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }


    /**
     * A missing TelephonyManager counts as having a phone. Only a reported PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * A single Toast is reused, so quick repeated messages replace its text rather than queueing
     * separate toasts. Null or empty messages are dropped.
     */
    private void showToast(String message)
    {
        if ((message == null) || (message.length() == 0))
        {
            return;
        }
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }


    /**
     * Both buttons use the same listener, which tells them apart by the `which` argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers back-press and
     * outside-touch dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }


    /**
     * `which` is the context-menu group (1, 2 or 3). If storage write permission is already
     * granted, the sound is set at once and the pending fields are cleared. Otherwise a rationale
     * dialog is shown or the permission is requested directly with `which` as the request code.
     * The pending fields then stay set until onRequestPermissionsResult or the dialog clears them.
     */
    private void setSoundWithPermission(final int which, final int trackIndex)
    {
        permissionRequestCode = which;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
        {
            switch (which)
            {
                case 1:
                    setTrackSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode still holds the group stored on entry, so
                                // the result comes back under code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio332426.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, which);
            }
        }
    }


    /**
     * False when either the service or currentPlaylist is missing. Otherwise the result is
     * whatever isSameAs reports for the service's playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        if ((audioService == null) || (currentPlaylist == null))
        {
            return false;
        }
        return currentPlaylist.isSameAs(audioService.getPlaylist());
    }


    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the cache service gives for it.
     */
    private boolean isCachedOnDevice(String uri)
    {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getItemPath(uri)).exists();
    }


    /**
     * With -1, the active colour is the primary colour of the toolbar theme. If that theme id is
     * 0, activeColor keeps its previous value, starting at 0xdfffffff. With any other value, that
     * value is used directly. The inactive colour starts equal to the active one and is replaced
     * by getInactiveColor when a toolbar theme exists. Playback controls and time labels get the
     * active colour, and the shuffle and repeat indicators get the inactive colour.
     */
    private void applyThemeColor(int themeColor)
    {
        if (themeColor == -1)
        {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
            }
        }
        else
        {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, id), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }


    /**
     * Starts a playlist expansion. The PlaylistExpander is built without tracks and handed over
     * through setLoadedPlaylist, while the intent carries the resource-array ids for files,
     * titles, descriptions and types. The manager is told to save the result to the JSON file. The
     * outcome arrives as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and both stop the
     * refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio332426_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio332426/playlist_811319_714185_332426";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio332426_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILES_RES_ID", R.array.Audio332426_track_files);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio332426_track_titles);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio332426_track_descriptions);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio332426_track_types);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME", "Audio332426_playlist.json");
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }


    /**
     * Creates the adapter on the first call and swaps in currentPlaylist after that. The scroll
     * position is restored from the activity's own preferences ("listIndex", written by
     * savePreferences), which are stored separately from the getPrefs file. A pending refresh
     * starts track 0 only if the service is stopped, or is paused on a different playlist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                                                                 currentPlaylist,
                                                                 R.layout.audio_list_row_audio332426));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (refreshPending && (currentPlaylist != null) && (audioService != null))
        {
            boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
            {
                playTrack(0);
            }
            refreshPending = false;
        }
    }


    /**
     * Named preferences file that holds the "REPEAT_MODE" and "PLAYLIST_MODE" entries.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.lornevik.dta.birma.bangkok.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Stores the first fully visible row, along with the playlist's player state and current
     * index. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
     * example on an empty list, and that is stored as 0.
     */
    private void savePreferences()
    {
        int firstIndex;
        if (layoutManager == null)
        {
            return;
        }
        firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstIndex == -1)
        {
            firstIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ((editor != null))
            {
                editor.putInt("listIndex", firstIndex);
                if (currentPlaylist != null)
                {
                    editor.putString("playerState", currentPlaylist.playerState.name());
                    editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }


    /**
     * Reads the stored mode and defaults to OFF when nothing is stored. valueOf never returns
     * null, so the fallback chain runs only when getPrefs returns null. valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode
                = (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
        if (mode == null)
        {
            if (currentPlaylist != null)
            {
                return currentPlaylist.repeatMode;
            }
            else if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            else
            {
                return Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }


    /**
     * Same scheme as getRepeatMode, with "PLAYLIST_MODE" defaulting to SEQUENTIAL and the fallback
     * chain used only when getPrefs returns null.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode mode
                = (prefs != null) ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.PlaylistMode.SEQUENTIAL.name())) :
                null;
        if (mode == null)
        {
            if (currentPlaylist != null)
            {
                return currentPlaylist.playlistMode;
            }
            else if (audioService != null)
            {
                return audioService.getPlaylistMode();
            }
            else
            {
                return Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }


    /**
     * Looks the seek bar up again on each call and disables it unless the service is playing
     * currentPlaylist. Once the service is prepared, the bar's maximum is the duration, and the
     * position and time labels are filled in, with -1 shown as 0:00. The track title is set only
     * when trackTitleView is null, which playTrack arranges. While playing, progressUpdater is
     * scheduled one second later.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        if ((audioService == null) || !isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
            seekBar.setMax(audioService.getDuration());
            if (trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            if (pos != -1)
            {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormat.format(pos));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int total = audioService.getDuration();
            setTotalTime((total != -1) ? TimeFormat.format(total) : "0:00");
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }
        // The listener is replaced on each call. A user drag seeks only while the service plays
        // this playlist, but the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && (audioService != null))
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
                }
            }

            public final void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public final void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        // Reached only with a non-null audioService, because the early return above covers the
        // null case.
        updatePlayPauseButtons(audioService.isPlaying());
    }


    /**
     * Looks the view up only once. If the layout has no time_current view, the call does nothing.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }


    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }


    /**
     * Updates the position every 1000 ms and reposts itself only while the service reports
     * isPlaying. The loop ends when playback stops or seekBar is null, which onStop arranges by
     * clearing it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * statusText is updated before the view lookup so the text is still saved in the instance
     * state when no title view exists.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }


    /**
     * Exactly one of the play and pause buttons is visible. Pause shows only when `playing` is
     * true and the service is playing currentPlaylist, so a service playing another playlist
     * leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPlayPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPlayPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPlayPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Moves currentPlaylist's index first, then acts only if the adapter has an item at that row
     * and the service is connected. Before the connection, a tap just moves the index. The service
     * receives the playlist and a play intent carrying TRACK_INDEX. trackTitleView is cleared so
     * the following updateSeekBar reads the now-playing text. When not yet bound, the same intent
     * is used to bind with BIND_AUTO_CREATE.
     */
    private void playTrack(int trackIndex)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (trackItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lornevik.dta.birma.bangkok.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleView = null;
                if (!audioServiceBound)
                {
                    bindingService = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }


    /**
     * Keeps the service's playlist and current track in step with a newly loaded playlist.
     */
    private void syncServicePlaylist(Playlist playlist)
    {
        // Nothing is done without a service or a playlist. When the service has no playlist, the
        // new one is simply handed over below.
        if ((audioService == null) || (playlist == null))
        {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.sync();
            // Callers assign the new playlist to currentPlaylist before calling, so this is true
            // when the service already holds an equal playlist, and then no index recovery is
            // needed.
            if (!servicePlaylist.isEqualTo(currentPlaylist))
            {
                // If the service is playing a different playlist, the method returns without
                // calling setPlaylist, so that playlist keeps playing.
                if (!servicePlaylist.isSameAs(playlist))
                {
                    return;
                }
                // The service's own index is reused when its item still matches the playing item.
                // Otherwise the playing item is searched for in the new playlist, first as an item
                // and then by uri. For example, if the service reports index 3 but the playing
                // item sits at 5 in the new list, indexOf returns 5 and the new playlist's current
                // index becomes 5.
                int index = servicePlaylist.getCurrentIndex();
                if ((index == -1)
                        || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null)
                    {
                        index = playlist.indexOf(playingItem);
                        if (index == -1)
                        {
                            index = playlist.indexOfUri(playingItem.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }
                // An index of -1, or any other index that isValidIndex rejects, leaves the new
                // playlist's own current index in place.
                if (playlist.isValidIndex(index))
                {
                    playlist.setCurrentIndex(index);
                }
            }
            // Copies the live player state onto the new playlist so the list shows the correct
            // state after it is swapped in.
            playlist.playerState = audioService.getState();
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
    }


    /**
     * Builds the text put into the listening_to string. With an empty title, the text is just the
     * uri. Otherwise the title is followed by the non-empty parts of artist, album and year in
     * parentheses, joined by ", ". A stream also gets " " and its uri appended. For example, title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A null item gives an
     * empty text.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if ((title == null) || (title.length() == 0))
            {
                if ((item.uri != null) && (item.uri.length() > 0))
                {
                    text = item.uri;
                }
            }
            else
            {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }

                if (item.isStream())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }


    /**
     * False for a null url or one equal to lastBadUrl, and true for any other url.
     */
    private boolean isNewUrl(String url)
    {
        return ((url != null) && !url.equals(lastBadUrl));
    }


    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult picks the request up from
     * there. Cancel, dismissal or any other button clears the pending fields.
     */
    private void requestWriteSettings(int type, int trackIndex)
    {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lornevik.dta.birma.bangkok"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }


    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream, and that a ringtone is not being set on a
     * device without a phone. Each failure shows a toast and stops. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the type, and it answers with
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void setTrackSound(int trackIndex, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (currentPlaylist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
            {
                AudioItem audioItem = currentPlaylist.isValidIndex(trackIndex) ?
                        currentPlaylist.getItem(trackIndex) : null;
                if (audioItem == null)
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                {
                    if (audioItem.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lornevik.dta.birma.bangkok.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.lornevik.dta.birma.bangkok.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.lornevik.dta.birma.bangkok.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return ("Audio").toLowerCase() + "_event";
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Play sends the current index, or 0 when there is no playlist, together with PLAYER_TYPE 0.
     * Prev and next go to the service only while it plays currentPlaylist. Otherwise they move the
     * playlist's own index and redraw the list. Each tap on the repeat indicator moves one step
     * through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        switch (view.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    // The playlist is handed over before the play intent so the service plays the
                    // rows shown here.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lornevik.dta.birma.bangkok.extra.TRACK_INDEX", (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.lornevik.dta.birma.bangkok.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (currentPlaylist != null)
                {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (currentPlaylist != null)
                {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }


    /**
     * The item id holds the row and the group id holds the action, so -1 means the entry did not
     * come from this screen's list and goes to the superclass. Groups 1–3 set sounds, checking
     * write-settings access first. Group 4 shares, 6 shows info, 11 and 12 download with and
     * without autoplay, 13 cancels a download, and 19 deletes a cached file. Groups 14–15 play the
     * row, 16 sends a pause action and 17 sends a stop action for the current row, and 18 rewinds.
     * Known groups return true even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        int menuType = item.getGroupId();
        switch (menuType)
        {
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(menuType, position);
                    }
                    else
                    {
                        requestWriteSettings(menuType, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(menuType, position);
                    }
                    else
                    {
                        requestWriteSettings(menuType, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(menuType, position);
                    }
                    else
                    {
                        requestWriteSettings(menuType, position);
                    }
                }
                break;
            case 4:
                if ((shareMenuEnabled))
                {
                    Intent intent = null;
                    if (currentPlaylist != null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null)
                        {
                            String playText = describeItem(audioItem);
                            // Fallback text names the app when the item yields nothing.
                            if (playText.length() == 0)
                            {
                                playText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, playText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.trackType.isLiveStream();
                        infoItem = audioItem;
                        // Shows the progress dialog, whose onPrepareDialog starts loading info for
                        // infoItem.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            // The autoplay argument is true here and false in group 12, matching
                            // the AUTOPLAY extra sent when the cache service is not bound.
                            audioCacheService.download(audioItem.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.lornevik.dta.birma.bangkok.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lornevik.dta.birma.bangkok.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.lornevik.dta.birma.bangkok.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lornevik.dta.birma.bangkok.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                if ((currentPlaylist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 19:
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.lornevik.dta.birma.bangkok.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                boolean playThisTrack;
                // Acts only when the row is the current track of the playlist the service is
                // playing, and it sends the service's pause action.
                playThisTrack = (audioService != null) && (currentPlaylist != null) && currentPlaylist.isSameAs(audioService.getPlaylist()) && (currentPlaylist.isCurrent(position));
                if (playThisTrack)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                    return true;
                }
                break;
            case 17:
                boolean pauseThisTrack;
                pauseThisTrack = (audioService != null) && (currentPlaylist != null) && currentPlaylist.isSameAs(audioService.getPlaylist()) && (currentPlaylist.isCurrent(position));
                if (pauseThisTrack)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            case 18:
                boolean stopThisTrack;
                if (audioService != null && currentPlaylist != null)
                {
                    // For the current track of the playing playlist, the player is rewound to 0.
                    // For any other row, the reset goes ahead only when the cache service is
                    // bound. Either way, the cached progress for the row's uri is set to 0 and the
                    // list is redrawn.
                    stopThisTrack = (currentPlaylist.isSameAs(audioService.getPlaylist())) && (currentPlaylist.isCurrent(position));
                    if (stopThisTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                    }
                    else
                    {
                        stopThisTrack = audioCacheService != null;
                    }
                    if (stopThisTrack)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(currentPlaylist.getUri(position), 0);
                        }
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null)
                        {
                            recyclerViewAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }


    /**
     * These overrides give the base activity fixed settings: not a detail screen, no custom window
     * colour, analytics title and type, parent class names from a resource array, toolbar enabled,
     * and the audio_main layout.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio332426_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If access is
     * now granted and a request is pending, it continues through setSoundWithPermission, which
     * still checks the storage permission. If access was refused, the pending fields are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Request codes 1–3 are the context-menu groups passed as request codes. A grant sets the
     * matching sound for pendingTrackIndex. The pending fields are cleared afterwards whatever the
     * result, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Builds the controls and list, restores saved state, and then chooses how the playlist is
     * obtained. If the manager is not already loading, an expandable playlist is loaded from the
     * saved file and any other playlist is built straight from the resource arrays and shown. If
     * the manager is loading, the result will arrive through PlaylistManagerReceiver, and the
     * refresh animation is restarted if an expansion is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio332426_activity_title);

        // The controls stub is inflated with NO_ID as the inflated id, so the inflated root keeps
        // the id set in its own layout, which onToolbarSwatchReady looks up as music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Each button's click goes to onClick, which dispatches on the view id. Buttons missing
        // from the layout are skipped.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean showTrackInfoDialog = false;
        if (savedInstanceState != null)
        {
            // Restores the track-info fields, the status text and the menu flags saved by
            // onSaveInstanceState. A restored infoItem marks the info dialog as having been in
            // progress.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null)
            {
                showTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        if (!Audio332426_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio332426_track_types,
                    R.array.Audio332426_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms. The L suffix makes the product a long.
                long maxAgeMillis = 24 * 60 * 60 * 1000L; // 24 hours
                if (showingTrackInfo || showTrackInfoDialog)
                {
                    // While track info is showing or was being loaded, the saved playlist is
                    // requested with a maximum age of 0.
                    maxAgeMillis = 0;
                }
                startLoadPlaylist(maxAgeMillis);
            }
            else
            {
                // For a playlist that is not expandable, it is built synchronously from the
                // resource arrays, with modes from the preferences, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio332426/playlist_811319_714185_332426";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio332426_track_files, R.array.Audio332426_track_titles, R.array.Audio332426_track_descriptions, R.array.Audio332426_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.playlistMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                currentPlaylist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes these flags. On recreation, the values restored
                // above are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio332426_track_types, R.array.Audio332426_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio332426_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The current rotation is recorded once at creation.
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        applyThemeColor(-1); // -1 takes the colour from the toolbar theme
    }


    /**
     * Dialog 2 shows the track info and clears showingTrackInfo when closed by OK or by
     * cancelling. Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running
     * loader, drops infoItem, and removes the dialog so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: // track info loading
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (infoLoader != null)
                        {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            infoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }


    /**
     * Case 2 fills the info dialog. Each section (artist, album, year, stream info, description)
     * shows its heading, line and text together only when its text is non-empty. Case 3 starts the
     * info load for infoItem each time the progress dialog is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its view has been
                // inflated.
                if (!showingTrackInfo || (trackInfoView == null))
                {
                    break;
                }
                View categoryDivider;
                View categoryLine;
                TextView information;
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0))
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                    else
                    {
                        titleText.setText(trackInfoTitle);
                    }
                }
                categoryDivider = trackInfoView.findViewById(R.id.artist_heading);
                categoryLine = trackInfoView.findViewById(R.id.artist_line);
                information = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (categoryDivider != null)
                    {
                        categoryDivider.setVisibility(View.VISIBLE);
                    }
                    if (categoryLine != null)
                    {
                        categoryLine.setVisibility(View.VISIBLE);
                    }
                    if (information != null)
                    {
                        information.setText(trackInfoArtist);
                        information.setVisibility(View.VISIBLE);

                    }
                }
                else
                {
                    if (categoryDivider != null)
                    {
                        categoryDivider.setVisibility(View.GONE);
                    }
                    if (categoryLine != null)
                    {
                        categoryLine.setVisibility(View.GONE);
                    }
                    if (information != null)
                    {
                        information.setVisibility(View.GONE);
                    }
                }
                categoryDivider = trackInfoView.findViewById(R.id.album_heading);
                categoryLine = trackInfoView.findViewById(R.id.album_line);
                information = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (categoryDivider != null)
                    {
                        categoryDivider.setVisibility(View.VISIBLE);
                    }
                    if (categoryLine != null)
                    {
                        categoryLine.setVisibility(View.VISIBLE);
                    }
                    if (information != null)
                    {
                        information.setText(trackInfoAlbum);
                        information.setVisibility(View.VISIBLE);

                    }
                }
                else
                {
                    if (categoryDivider != null)
                    {
                        categoryDivider.setVisibility(View.GONE);
                    }
                    if (categoryLine != null)
                    {
                        categoryLine.setVisibility(View.GONE);
                    }
                    if (information != null)
                    {
                        information.setVisibility(View.GONE);
                    }
                }
                categoryDivider = trackInfoView.findViewById(R.id.year_heading);
                categoryLine = trackInfoView.findViewById(R.id.year_line);
                information = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (categoryDivider != null)
                    {
                        categoryDivider.setVisibility(View.VISIBLE);
                    }
                    if (categoryLine != null)
                    {
                        categoryLine.setVisibility(View.VISIBLE);
                    }
                    if (information != null)
                    {
                        information.setText(trackInfoYear);
                        information.setVisibility(View.VISIBLE);

                    }
                }
                else
                {
                    if (categoryDivider != null)
                    {
                        categoryDivider.setVisibility(View.GONE);
                    }
                    if (categoryLine != null)
                    {
                        categoryLine.setVisibility(View.GONE);
                    }
                    if (information != null)
                    {
                        information.setVisibility(View.GONE);
                    }
                }
                categoryDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
                categoryLine = trackInfoView.findViewById(R.id.shoutcast_line);
                information = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (categoryDivider != null)
                    {
                        categoryDivider.setVisibility(View.VISIBLE);
                    }
                    if (categoryLine != null)
                    {
                        categoryLine.setVisibility(View.VISIBLE);
                    }
                    if (information != null)
                    {
                        information.setText(trackInfoShoutcast);
                        information.setVisibility(View.VISIBLE);

                    }
                }
                else
                {
                    if (categoryDivider != null)
                    {
                        categoryDivider.setVisibility(View.GONE);
                    }
                    if (categoryLine != null)
                    {
                        categoryLine.setVisibility(View.GONE);
                    }
                    if (information != null)
                    {
                        information.setVisibility(View.GONE);
                    }
                }
                categoryDivider = trackInfoView.findViewById(R.id.description_heading);
                categoryLine = trackInfoView.findViewById(R.id.description_line);
                information = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (categoryDivider != null)
                    {
                        categoryDivider.setVisibility(View.VISIBLE);
                    }
                    if (categoryLine != null)
                    {
                        categoryLine.setVisibility(View.VISIBLE);
                    }
                    if (information != null)
                    {
                        information.setText(trackInfoDescription);
                        information.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted because the restored offset can only take
                            // effect after the new text has been laid out.
                            scrollView.post(new Runnable()
                            {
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
                    if (categoryDivider != null)
                    {
                        categoryDivider.setVisibility(View.GONE);
                    }
                    if (categoryLine != null)
                    {
                        categoryLine.setVisibility(View.GONE);
                    }
                    if (information != null)
                    {
                        information.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: // track info loading
                final AudioItem loadingItem = infoItem;
                if (loadingItem == null)
                {
                    // Posted so the progress dialog is closed and the toast shown after dialog
                    // preparation returns.
                    if (handler != null)
                    {
                        handler.post(new Audio332426ShowTrackInfoError(this));
                    }
                    break;
                }
                // For a live stream, the station page is fetched with HtmlTrackInfoTask unless the
                // uri matches lastBadUrl, in which case the dialog opens at once with empty
                // metadata.
                if (loadingItem.trackType.isLiveStream())
                {
                    if (isNewUrl(loadingItem.uri))
                    {
                        infoItem = loadingItem;
                        HtmlTrackInfoTask trackInfoTask = new HtmlTrackInfoTask(new Audio332426StreamInfoListener(this, loadingItem));
                        infoLoader = trackInfoTask;
                        trackInfoTask.execute(new String[] {loadingItem.uri});
                    }
                    else
                    {
                        showTrackInfo(loadingItem, StreamMetadata.empty());
                    }
                }
                else
                {
                    infoItem = loadingItem;
                    TrackInfoCallback trackInfoListener = new Audio332426TrackTagsListener(this, loadingItem);
                    // Asset tracks are opened from the APK, prefixed with the playlist folder when
                    // it is non-empty; an open failure clears the loader and item, closes the
                    // progress dialog and shows the track's own title and description.
                    if (loadingItem.isAsset())
                    {
                        // The asset path is the playlist folder joined with the uri, so folder
                        // "music" and uri "a.mp3" open "music/a.mp3". Other non-stream tracks are
                        // read over the web with WebTrackInfoTask.
                        LocalTrackInfoTask trackInfoTask = new LocalTrackInfoTask(trackInfoListener);
                        infoLoader = trackInfoTask;
                        try
                        {
                            String url = loadingItem.uri;
                            String folder = (currentPlaylist != null ? currentPlaylist.folder : null);
                            if ((folder != null) && !"".equals(folder))
                            {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor fd
                                    = getAssets().openFd(url);
                            trackInfoTask.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            infoLoader = null;
                            infoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio332426ShowPlainTrackInfo(this, loadingItem));
                            }
                        }
                    }
                    else
                    {
                        WebTrackInfoTask trackInfoTask = new WebTrackInfoTask(trackInfoListener);
                        infoLoader = trackInfoTask;
                        trackInfoTask.execute(new String[] {loadingItem.uri});
                    }
                }
                break;
        }
    }


    /**
     * Clears the loader and item at once, then posts the dialog work to the handler. The progress
     * dialog is removed, the info fields are filled, and dialog 2 is shown. Stream metadata is
     * used only when it is not the StreamMetadata.empty() instance. In that case a song title is
     * added under the item title, separated by two line separators, so "Radio" with song "Tune"
     * becomes "Radio", a blank line, then "Tune". The listener counts and bitrate become the
     * stream-info text.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        infoLoader = null;
        infoItem = null;
        if (handler == null)
        {
            return;
        }
        handler.post(new Runnable()
        {
            public final void run()
            {
                String streamInfo = "";
                removeDialog(3);
                if ((metadata != null) && (metadata != StreamMetadata.empty()))
                {
                    String lineSeparator = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0)
                    {
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    streamInfo = getString((metadata.online != 0) ? R.string.metadata_status_online :
                            R.string.metadata_status_offline)
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = streamInfo;
                // Artist, album and year are blanked, so those sections stay hidden in the dialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewUrl(item.uri);
            }
        });
    }


    /**
     * Share is pinned to the action bar when shareInActionBar is true and removed otherwise. The
     * refresh item is kept only when refreshNeeded is true, and a refresh animation requested
     * before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null)

            {
                MenuItem item = shuffleMenu.findItem(getShuffleMode()
                        == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null)

            {
                int menuID;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                        menuID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuID = R.id.repeat_mode_all;
                        break;
                    default:
                        menuID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(menuID);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Refresh saves the list position and then re-expands the playlist. The shuffle entries set
     * the mode and still pass the item to the superclass. The repeat entries act only when a
     * playlist exists. Share uses the service's now-playing text when the service is prepared,
     * adding the uri for streams, or otherwise describeItem of the current row, and falls back to
     * naming the app.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = true;
        Playlist.PlaylistMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId())
        {
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.PlaylistMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    consumed = false;
                }
                break;
            case R.id.share:
                String showInfo = "";
                if ((audioService != null) && audioService.isPrepared())
                {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0)
                            && !trackName.equals(getString(R.string.no_track)))
                    {
                        showInfo = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isStream())
                    {
                        if (showInfo.length() > 0)
                        {
                            showInfo += " ";
                        }
                        showInfo += item1.uri;
                    }
                }
                else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1))
                {
                    showInfo = describeItem(currentPlaylist.getCurrentItem());
                }
                if (showInfo.length() == 0)
                {
                    showInfo = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, showInfo);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                consumed = false;
                break;
        }
        if (!consumed)
        {
            // If we got here, the user's action was not recognized.
            // Invoke the superclass to handle it.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Cancels any info load, stops the blink timer and drops the service reference. Unbinding and
     * receiver removal are done in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (infoLoader != null)
        {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        infoItem = null;
        blinkTimer.stop();
        audioService = null;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the activity is being retained across a configuration change.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePreferences();
        retaining = false;
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    /**
     * Only expandable playlists are refreshed on restart. A status of EXPANDED leads to a new
     * expansion, a status of SAVED reloads the file with the same 24-hour limit as onCreate, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (!playlistExpandable)
        {
            return;
        }
        AdHelper.refresh();
        PlaylistStatus playlistStatus = Audio332426_PlaylistManager.readStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
            return;
        }
        if (playlistStatus == PlaylistStatus.SAVED)
        {
            long maxAge = 24 * 60 * 60 * 1000L; // 24 hours
            startLoadPlaylist(maxAge);
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    /**
     * A vibrant value of -1 leaves the controls' background as it is. The text colour goes to
     * applyThemeColor, where -1 again means the toolbar theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int textColour)
    {
        if (vibrant != -1)
        {
            toolbarColor = vibrant;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColour);
    }


    /**
     * Binds to AudioService with a START intent unless it is already bound or binding, and
     * registers the three receivers. Each receiver field is null only after onStop, so none is
     * registered twice. The final updateSeekBar catches up with playback that changed while the
     * receivers were unregistered.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !bindingService)
        {
            bindingService = true;
            Intent intent = new Intent("com.lornevik.dta.birma.bangkok.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lornevik.dta.birma.bangkok.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lornevik.dta.birma.bangkok.broadcast.STATE_CHANGED");
            filter.addAction("com.lornevik.dta.birma.bangkok.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lornevik.dta.birma.bangkok.broadcast.POSITION_CHANGED");
            filter.addAction("com.lornevik.dta.birma.bangkok.broadcast.TRACK_CHANGED");
            filter.addAction("com.lornevik.dta.birma.bangkok.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lornevik.dta.birma.bangkok.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lornevik.dta.birma.bangkok.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.lornevik.dta.birma.bangkok.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.lornevik.dta.birma.bangkok.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Broadcasts are ignored unless the service is playing currentPlaylist, so another playlist's
     * playback does not change this screen. A STATE_CHANGED broadcast updates the seek bar,
     * buttons, blink timer and title for the new state, and then redraws the list.
     * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
     * shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.lornevik.dta.birma.bangkok.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.STATE");
                intent.getIntExtra("com.lornevik.dta.birma.bangkok.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state)
                {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        // Preparing resets the bar and time to zero while the button already shows
                        // pause.
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // After a stop, the title is blanked unless it already shows the no_track
                        // text.
                        if (
                                (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))
                                )
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.lornevik.dta.birma.bangkok.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.lornevik.dta.birma.bangkok.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.lornevik.dta.birma.bangkok.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a non-empty text is
                // blanked unless the title already shows no_track.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped))
                    {
                        if (
                                (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))
                                )
                        {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if ("com.lornevik.dta.birma.bangkok.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }
            if ("com.lornevik.dta.birma.bangkok.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
                return;
            }
        }
    }


    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's playlist. Stored modes
     * override the playlist's own, the service is synced, and the list and indicators are
     * refreshed. Only a loaded playlist is saved back to the file here, because the expansion was
     * already asked to save. PLAYLIST_NOT_LOADED falls back to expandPlaylist. An ERROR carrying
     * ERROR_EXPANDING stops the refresh animation, and the other error statuses are ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // samePlaylist is worked out before currentPlaylist is replaced, so it compares
                // the service against the old playlist. If the service had no playlist or the same
                // one, it receives the new instance below.
                boolean samePlaylist = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(currentPlaylist)))
                {
                    samePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio332426_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistToFile();
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused player restarts the blinking time label after the list is replaced.
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlayerState.Paused))
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if ("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean samePlaylist = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(currentPlaylist)))
                {
                    samePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio332426_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if ("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }
            if ("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.STATUS");
                if (statusString == null)
                {
                    return;
                }
                // valueOf throws if the STATUS extra is not a PlaylistStatus name. A missing extra
                // returns early above.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                switch (playlistStatus)
                {
                    case ERROR_SAVING:
                        return;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;
                    case ERROR_LOADING:
                        return;
                    default:
                        return;
                }
            }
        }
    }


    /**
     * The info dialog's scroll offset is read from its live view only while the dialog is showing.
     * At other times no offset is written, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (infoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", infoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    /**
     * Saves an expandable playlist unless the manager is already saving, then cancels the cache
     * task. It unbinds only when a bind was made, and unregisters the receivers and clears their
     * fields so onStart registers them again. The cached title view and seek bar are dropped,
     * which also ends the progress loop.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio332426_PlaylistManager.isSaving(this))
        {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding only after a bind avoids an IllegalArgumentException from unbindService.
        if (audioServiceBound || bindingService)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingService = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }


    /**
     * Reconciles cache entries with files on disk and with the player's state, on a background
     * thread, by reading the outer activity's fields. `activity` must be set before execute,
     * because doInBackground dereferences it. The result is true when any entry changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio332426 activity;

        @Override protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if ((activity.currentPlaylist != null) && (activity.audioCacheService != null))
            {
                // The two flags are taken once from ConnectivityUtils.isStorageMounted and
                // ConnectivityUtils.isAvailable and are used for every item in the loop.
                boolean onWifi = ConnectivityUtils.isStorageMounted();
                boolean onWifiOnly = ConnectivityUtils.isAvailable();

                if (activity.audioService != null)
                {
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // item to match, and isCurrentPlaylist stays false, so the status updates
                    // further down are skipped.
                    boolean isCurrentPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playerCachedItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int limit = activity.currentPlaylist.size();
                    for (int i = 0; i < limit; i++)
                    {
                        // Checked on each item so that a cancel from onStop ends the loop early.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }
                        String fromUri = audioItem.uri;
                        boolean isCurrentItem = audioItem.matches(playerCachedItem);
                        if (activity.audioCacheService.hasItem(fromUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            // An item stays marked downloaded only when storage is mounted and
                            // the file exists.
                            if (cacheItem.downloaded && !(onWifi && activity.isCachedOnDevice(fromUri)))
                            {
                                activity.audioCacheService.setItemDownloaded(fromUri, false);
                                changed = true;
                            }
                            CacheItem.CacheStatus cacheStatus = cacheItem.status;
                            // While onWifiOnly is true, a QUEUED item that can be cached and is
                            // not a live stream is downloaded. A PLAYING or STREAMING entry is set
                            // to STOPPED unless it is the item the service is playing from this
                            // playlist.
                            if (onWifiOnly && (cacheStatus == CacheItem.CacheStatus.QUEUED))
                            {
                                if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream())
                                {
                                    activity.audioCacheService.download(audioItem.uri, false, false);
                                }
                            }
                            else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || (cacheStatus == CacheItem.CacheStatus.STREAMING)))
                            {
                                if (!isCurrentPlaylist || !isCurrentItem)
                                {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The item the service is playing takes STREAMING, PLAYING or PAUSED from
                        // the service's state. Any other state leaves its entry as it is.
                        if (isCurrentPlaylist && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the downloaded flags are checked.
                    int limit = activity.currentPlaylist.size();
                    for (int i = 0; i < limit; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }
                        String fromUri = audioItem.uri;
                        if (activity.audioCacheService.hasItem(fromUri)
                                && activity.audioCacheService.getItem(fromUri).downloaded
                                && !(onWifi && activity.isCachedOnDevice(fromUri)))
                        {
                            activity.audioCacheService.setItemDownloaded(fromUri, false);
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }


        /**
         * The list is redrawn only when the task was not cancelled and at least one entry changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }


        @Override
        protected final void onCancelled()
        {
        }

    }


}
