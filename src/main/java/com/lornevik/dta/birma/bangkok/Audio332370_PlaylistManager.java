/*
 * Runs LOAD, EXPAND and SAVE requests for a playlist on an IntentService worker thread, one intent
 * at a time, and reports each outcome as a broadcast. The current playlist lives in a static
 * field: EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it. Every step records
 * its status in a volatile field and in private shared preferences, so the static isLoading,
 * isExpanding and isSaving queries work without a service instance. A CANCEL intent is handled in
 * onStartCommand on the main thread, which sets a flag and cancels the active loader or expander.
 * onHandleIntent checks those after each long step.
 */
package com.lornevik.dta.birma.bangkok;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio332370_PlaylistManager
        extends IntentService {

    /**
     * Together with CLASS_NAME this names the preferences file that both setStatus and readStatus
     * use. The two must build the same name or the static queries read a different file.
     */
    private static final String PACKAGE_NAME =
            "com.lornevik.dta.birma.bangkok.Audio332370";

    private static final String CLASS_NAME = "PlaylistManager";

    private static final String STATUS = "STATUS";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Only ever set to true, so after a CANCEL every later LOAD or EXPAND
     * on this instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save so that onStartCommand and onDestroy can reach
     * and cancel it while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * broadcastError and the PLAYLIST_NOT_LOADED intent copy this value's name, so setStatus must
     * run before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The currently loaded playlist:
    private static Playlist loadedPlaylist;

    public Audio332370_PlaylistManager() {
        super("Audio332370_PlaylistManager");
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setLoadedPlaylist stores something. Being static, it
     * outlives each service instance.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Load the playlist stored under the given filename.
     *
     * @param filename the file to load the playlist from
     * @param expiry expiry in milliseconds. If the playlist is older than
     *               this, return null.
     *
     * @return the loaded playlist or null if the playlist was
     * not found, out of date, cancelled or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long expiry) {
        // A new loader is made for each call and published in the field before open, so a CANCEL
        // that arrives during open can mark it cancelled.
        store = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        // This local shadows the field and is only filled by the catch blocks below before being
        // passed to setStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        if (store != null) {
            try {
                // The time is taken before open, so a file's age is measured from when loading
                // began.
                long now = System.currentTimeMillis();
                store.open(this, filename);

                // A failure records ERROR_LOADING. A plain cancel leaves the status at LOADING,
                // and onHandleIntent then turns it into CANCELLED_LOADING.
                if (store.isCancelled() || store.hasFailed()) {
                    if (store.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Example with expiry 86400000: a file modified 90000000 ms ago gives age
                // 90000000, which exceeds expiry, so the status is STALE and the method returns
                // null. A negative age (a timestamp in the future) is also stale, and an expiry of
                // 0 or less skips this check.
                long age = now - store.lastModified;
                if (expiry > 0 && (age < 0 || age > expiry)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = store.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only through the two catch blocks.
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PACKAGE_NAME + "." + CLASS_NAME,
                        Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist newPlaylist) {
        Audio332370_PlaylistManager.loadedPlaylist = newPlaylist;
    }

    /**
     * A null playlist or a null or empty filename records ERROR_SAVING and broadcasts an error
     * without creating a loader. On success the status becomes SAVED and PLAYLIST_SAVED carries
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the loader exists, so onDestroy will not cancel a save in progress.
        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistLoader(playlist);
        if (store == null)
            return;

        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            // The status is set first so the error intent carries ERROR_SAVING.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously on the calling thread, so once this returns, readStatus from
     * any component sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME + "." + CLASS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Receivers learn from the STATUS extra which operation failed. The filename and playlist ID
     * extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager.action.LOAD".equals(action)) {
                // Stored first so that isLoading reports true for the whole load, including the
                // validation below.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME");
                // By default, load the playlist only if it's less than one day old:
                long maxAge = intent.getLongExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // The check covers three sources: the flag from onStartCommand, the loader's own
                // state, and the expander field, which may still hold an expander cancelled during
                // an earlier EXPAND.
                if (cancelled || (store != null && store.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Update our copy of the loaded playlist:
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so
                        // receivers calling getLoadedPlaylist get the new one.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The STATUS extra gives the reason set by loadPlaylist, for example STALE for
                    // an out-of-date file or NOT_FOUND for a missing one.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
            } else if ("com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds a new playlist from the currently loaded one, so a LOAD must have
                // succeeded first.
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String sourcePlaylistId = sourcePlaylist.id;
                // Each ID must name a string-array resource. Resources.getStringArray throws
                // Resources.NotFoundException for an ID that names none, including the default of
                // 0.
                int filesArrayResourceId = intent.getIntExtra(
                        "com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesArrayResourceId = intent.getIntExtra(
                        "com.lornevik.dta.birma.bangkok.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsArrayResourceId = intent.getIntExtra(
                        "com.lornevik.dta.birma.bangkok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesArrayResourceId = intent.getIntExtra(
                        "com.lornevik.dta.birma.bangkok.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFilename = intent.getStringExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME");
                // Saving needs SAVE_AFTER_EXPANDING true and a filename that is not empty. A
                // missing filename (null) passes this test and is then rejected by savePlaylist
                // with ERROR_SAVING.
                boolean save = !"".equals(saveFilename) &&
                        intent.getBooleanExtra(
                        "com.lornevik.dta.birma.bangkok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                boolean errorExpandingPlaylist;

                Playlist playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is seeded with the source's id and title, and below with
                        // its description, author, genre and source, then filled with tracks from
                        // the four arrays in matching order.
                        expander =
                                new Playlist.PlaylistExpander(sourcePlaylist.id,
                                        sourcePlaylist.title);
                        if (expander != null) {
                            String[] files =
                                    res.getStringArray(filesArrayResourceId);
                            String[] titles =
                                    res.getStringArray(titlesArrayResourceId);
                            String[] descriptions =
                                    res.getStringArray(descriptionsArrayResourceId);
                            String[] types =
                                    res.getStringArray(typesArrayResourceId);
                            expander.description = sourcePlaylist.description;
                            expander.author = sourcePlaylist.author;
                            expander.genre = sourcePlaylist.genre;
                            expander.source = sourcePlaylist.source;
                            playlist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }

                // A null result, for example when getResources returned null, counts as an error.
                errorExpandingPlaylist =
                        playlist == null;

                // A cancel during the build wins over the result, even when a playlist was
                // produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }

                if (!errorExpandingPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Update our copy of the loaded playlist:
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        sendBroadcast(broadcastIntent);
                    }

                    // Runs after the EXPANDED broadcast, and savePlaylist then moves the status on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(playlist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if ("com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no loaded playlist, savePlaylist records ERROR_SAVING and broadcasts an
                // error.
                Playlist playlistToSave = loadedPlaylist;
                String filename = intent.getStringExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, filename);
            } else if ("com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so this takes effect
        // while an earlier intent is still running on the worker. The loader's CANCELLED state and
        // expander.cancel() are what their isCancelled checks see. The CANCEL intent is still
        // passed to super, and onHandleIntent ignores it.
        if (intent != null && "com.lornevik.dta.birma.bangkok.Audio332370.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (store != null)
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so destruction does not abort a save.
        // A pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && store != null &&
                (store.isPending() || store.isRunning()))
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving here.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
