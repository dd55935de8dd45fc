/*
 * A background intent service that loads a playlist from a file, expands the current playlist with
 * tracks taken from string-array resources, and saves playlists. Requests run one at a time on the
 * IntentService worker thread. Each step records its progress as a status name in private shared
 * preferences, which the static readers expose to other components. Outcomes are announced as
 * broadcasts carrying the default category. Loaded or expanded playlists go into a static field
 * shared across the process. A cancel request is handled on the main thread in onStartCommand: it
 * sets flags and cancels the live loader or expander, and the worker checks these after each step.
 */
package com.lornevik.dta.birma.bangkok;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio332420_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives any one service instance; load and expand write it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker; broadcastError copies its name into every error
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared here, so later loads and expands in the same
     * instance report as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, which is used both for reading and for saving, so the main
     * thread can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    public Audio332420_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Audio332420_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Both the field and the preferences are updated; commit writes synchronously, so readStatus
     * in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                this.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_PERSISTED_STATUS_KEY,
                        status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was stored; a stored string that names no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                wrapper.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null &&
            prefs.contains(PREFS_PERSISTED_STATUS_KEY)) {
            retval = PlaylistStatus.valueOf(prefs.getString(PREFS_PERSISTED_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // During a save the loader is not marked cancelled, so a save in progress is left alone; a
        // pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can reach a job
        // already running on the worker instead of waiting behind it; the intent is still passed
        // on and ends as a no-op in onHandleIntent.
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (loadTask != null) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so observers see the
                // request from its start.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the maximum age is one day; zero or a negative value turns off the
                // staleness check in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        ONE_DAY_IN_MILLISECS);
                // A null filename gives an error broadcast without a filename extra, while an
                // empty one includes it, because broadcastError skips only null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the result: a playlist read before the cancel is
                    // dropped and never becomes current.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) ||
                        (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Here the status left by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING,
                        // or FRESH if the reader returned null) travels in the broadcast so
                        // receivers can tell why nothing loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST.PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS,
                                status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST.PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast so receivers can fetch
                            // it through getCurrentPlaylist; the status stays FRESH.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = playlist.id;
                    Resources resources;
                    // Missing resource ids default to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this check because only "" is rejected; with the
                    // save flag set, savePlaylist then receives null and ends in ERROR_SAVING.
                    boolean savePlaylist = !"".equals(savePlaylistFilename)
                                           &&
                                   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                           false);
                    Playlist expanded = null;
                    // A cancel that arrived before expansion starts returns at once without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null && (resources = getResources()) != null) {
                        // The expander copies the current playlist's id, title, description,
                        // author, genre and source, then adds tracks from the four resource arrays
                        // and builds a new playlist.
                        expandTask =
                                new Playlist.PlaylistExpander(playlist.id,
                                        playlist.title);
                        if (expandTask != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expandTask.description = playlist.description;
                            expandTask.author = playlist.author;
                            expandTask.genre = playlist.genre;
                            expandTask.source = playlist.source;
                            expanded = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancelled expander is reported as cancelled even if build returned a
                    // playlist.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST.PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // and the optional save runs afterwards, so the status goes EXPANDED,
                            // SAVING, then SAVED or ERROR_SAVING.
                            setCurrentPlaylist(expanded);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    expanded.id);
                            sendBroadcast(broadcast);
                        }
                        if (savePlaylist) {
                            savePlaylist(expanded, savePlaylistFilename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or a missing or empty
                // filename ends in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST.ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * The playlist is wrapped in a loader held in loadTask, so a cancel request can mark it.
     * Success returns early, so the error status and broadcast at the end run only when the inputs
     * are rejected or save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String savePlaylistFilename) {
        if (playlist != null && savePlaylistFilename != null &&
            !"".equals(savePlaylistFilename)) {
            // Sets SAVING here as well, so onDestroy leaves the loader alone even when the save
            // follows an expansion.
            setStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) {
                return;
            } else {
                try {
                    loadTask.save(this, savePlaylistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST.PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, savePlaylistFilename);
                    sendBroadcast(broadcast);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(savePlaylistFilename, null);
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
     * or failed; the caller reads the outcome from the status and the cancel checks.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // The age is measured from this moment against the file's last-modified time.
                long now = System.currentTimeMillis();
                loadTask.open(this, playlistFilename);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    // Example: with the default maximum of 86400000 and a file last modified 25
                    // hours ago, the age is 90000000, so the status becomes STALE and null is
                    // returned; a negative age (modification time ahead of now) also counts as
                    // stale.
                    long playlistAge = now - loadTask.lastModified;
                    // a non-positive maximum age disables the staleness check
                    if (maxAgeMillisecs > 0 &&
                        (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // FRESH is set once reading returns, even if the reader yields null.
                    playlist = loadTask.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else if (loadTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    static final long ONE_DAY_IN_MILLISECS = 86400000;

    /**
     * The preferences file shared by setStatus and readStatus; both sides must use the same name
     * and key.
     */
    private static final String PREFS_NAME = "com.lornevik.dta.birma.bangkok.Audio332420.PlaylistManager";

    private static final String PREFS_PERSISTED_STATUS_KEY = "STATUS";

    /**
     * Action names of the result broadcasts; every one is sent with the default category.
     */
    static final class BROADCAST {

        static final String PLAYLIST_LOADED =
                "com.lornevik.dta.birma.bangkok.Audio332420.PlaylistManager.broadcast.PLAYLIST_LOADED";

        static final String PLAYLIST_EXPANDED =
                "com.lornevik.dta.birma.bangkok.Audio332420.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

        static final String PLAYLIST_SAVED =
                "com.lornevik.dta.birma.bangkok.Audio332420.PlaylistManager.broadcast.PLAYLIST_SAVED";

        static final String PLAYLIST_NOT_LOADED =
                "com.lornevik.dta.birma.bangkok.Audio332420.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

        static final String ERROR = "com.lornevik.dta.birma.bangkok.Audio332420.PlaylistManager.broadcast.ERROR";

        private BROADCAST() {
            super();
        }

    } // class BROADCAST

    /**
     * Request action names; CANCEL is acted on in onStartCommand, not on the worker.
     */
    static final String ACTION_LOAD = "com.lornevik.dta.birma.bangkok.Audio332420.PlaylistManager.action.LOAD";

    static final String ACTION_EXPAND = "com.lornevik.dta.birma.bangkok.Audio332420.PlaylistManager.action.EXPAND";

    static final String ACTION_SAVE = "com.lornevik.dta.birma.bangkok.Audio332420.PlaylistManager.action.SAVE";

    static final String ACTION_CANCEL = "com.lornevik.dta.birma.bangkok.Audio332420.PlaylistManager.action.CANCEL";

    /**
     * Used as the load source, the save target and the filename extra in the result broadcasts.
     */
    static final String EXTRA_FILENAME =
            "com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME";

    static final String EXTRA_FILES_RES_ID =
            "com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID =
            "com.lornevik.dta.birma.bangkok.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.lornevik.dta.birma.bangkok.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.lornevik.dta.birma.bangkok.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_PLAYLIST_ID =
            "com.lornevik.dta.birma.bangkok.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lornevik.dta.birma.bangkok.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS =
            "com.lornevik.dta.birma.bangkok.PlaylistManager.extra.STATUS";

    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.lornevik.dta.birma.bangkok.PlaylistManager.extra.MAX_AGE_MILLISECS";

} // class Audio332420_PlaylistManager
