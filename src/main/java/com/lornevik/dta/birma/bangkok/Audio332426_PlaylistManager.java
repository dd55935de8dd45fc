/*
 * Runs playlist load, expand, save and cancel requests as intents on the IntentService worker
 * thread, keeping the resulting playlist in a static field that the rest of the package reads
 * through getLoadedPlaylist. A LOAD reads a file through a PlaylistLoader and rejects it when it
 * is older than a maximum age. An EXPAND rebuilds the loaded playlist with tracks from four
 * string-array resources and can save it afterwards, while a SAVE writes the current static
 * playlist to a file. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so other components can query it through readStatus and its helpers, and each
 * outcome is announced by a broadcast in the DEFAULT category. CANCEL is intercepted in
 * onStartCommand, on the calling thread, and flags the current loader and expander, which the
 * worker checks after each step.
 */
package com.lornevik.dta.birma.bangkok;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 *   Offloads playlist loading, expanding and saving to a background thread.
 *   The playlist is stored in a static variable and made available to the other parts of the app.
 *   Status information is stored in SharedPreferences as well as Intent Extras in status broadcast
 *   during loading and saving of the playlist.
 * </p>
 */
public class Audio332426_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and by other classes in the package; replaced only after a
     * successful load or expansion, or through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Last value passed to setStatus; broadcasts copy its name, so the status must be set before
     * each broadcast. Volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand; nothing in this class sets it back to false, so every
     * later LOAD or EXPAND handled by the same instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the load or save in progress, held in a field so onStartCommand and onDestroy can
     * cancel it from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Expander of the expansion in progress, kept for the same cross-thread cancellation as
     * playlistLoader.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio332426_PlaylistManager()
    {
        super("Audio332426_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME");
                // An absent extra defaults to 86400000 ms, which is 24 hours; a value of 0 or less
                // disables the age check in loadPlaylist.
                final long maxFreshness = intent.getLongExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty filename skips loading entirely and reports ERROR_LOADING with
                // no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxFreshness);
                    // Cancellation is tested before the result, because a cancelled loader makes
                    // loadPlaylist return null and would otherwise be reported as
                    // PLAYLIST_NOT_LOADED.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Loading the playlist has failed - SKIP EXPANDING
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist last set, such as NOT_FOUND, STALE
                        // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                        resultIntent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(resultIntent);
                    } else {
                        // Loading the playlist has succeeded
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status stays FRESH as set by loadPlaylist; the static playlist
                            // is replaced before the broadcast so receivers already see the new
                            // one.
                            loadedPlaylist = playlist;
                            resultIntent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(resultIntent);
                        }
                        return;
                    }
                }
            } else if ("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field and holds the result of an earlier LOAD or
                // setLoadedPlaylist call.
                final Playlist loadedPlaylist = getLoadedPlaylist();
                final String playlistId = loadedPlaylist == null ? null : loadedPlaylist.id;
                // Each absent resource-id extra falls back to 0.
                final int filesResId = intent.getIntExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME");
                // A save needs the flag and a non-empty filename; a null filename passes this
                // test, but savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist playlist = null;
                if (loadedPlaylist == null) {
                    // Loading the playlist has failed - SKIP EXPANDING - SKIP SAVING
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else if (cancelled) {
                    // Cancelled loading the playlist text - SKIP EXPANDING - SKIP SAVING
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist != null ? loadedPlaylist.id : null);
                    return;
                } else {
                    // Loading the playlist has succeeded
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the loaded playlist's id and title, and the
                        // metadata copied below keeps author, genre, description and source, so
                        // only the tracks come from the resources.
                        playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.author = loadedPlaylist.author;
                            playlistExpander.genre = loadedPlaylist.genre;
                            playlistExpander.description = loadedPlaylist.description;
                            playlistExpander.source = loadedPlaylist.source;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the result so that a CANCEL arriving during addTracks or build
                // reports CANCELLED_EXPANDING even when build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // Playlist expanding cancelled - SKIP SAVING
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // Playlist expanded successfully
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the static playlist lets a following SAVE or any
                        // getLoadedPlaylist caller see the expanded tracks.
                        Audio332426_PlaylistManager.loadedPlaylist = playlist;
                        resultIntent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(resultIntent);
                    }
                    // The save runs on the same worker thread after the broadcast, moving the
                    // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Playlist expanding failed - SKIP SAVING
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if ("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is held statically; with no playlist or no filename the
                // result is ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME"));
            } else if ("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may still be busy with an
        // earlier intent, so the flags take effect during that job instead of waiting in the
        // queue.
        if (intent != null && "com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                // The loader is cancelled by setting its state directly, whereas the expander is
                // cancelled through its cancel method.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException from save all fall through
        // to ERROR_SAVING and an error broadcast carrying the filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can find it; while the status is SAVING, onDestroy
            // leaves it running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent resultIntent = new Intent();
                resultIntent.setAction("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager.broadcast.PLAYLIST_SAVED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(resultIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING so that a write in progress is not cut
        // short; a pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        // Assigned to the field so onStartCommand and onDestroy can cancel it, and to a local so
        // this call keeps using its own loader.
        final Playlist.PlaylistLoader loader = playlistLoader = new Playlist.PlaylistLoader();
        if (loader != null) try {
            // The current time is taken before opening, so the age is measured from the start of
            // the load.
            final long now = System.currentTimeMillis();
            loader.open(this, filename);
            // Cancelled opening the playlist - SKIP LOADING
            if (loader.isCancelled() || loader.hasFailed()) {
                // SKIP Loading
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                final long lastModifedAge = now - loader.lastModified;
                // Is the playlist too old?
                if (maxAge > 0 && (lastModifedAge < 0 || lastModifedAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    final Playlist playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Uses commit rather than apply, so the new status is written synchronously and readStatus
     * sees it once this returns; mode 0 is MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager", 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString("STATUS", status.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * The broadcast always carries the current status name, and adds the filename and playlist id
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            resultIntent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(resultIntent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException for a
     * stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.lornevik.dta.birma.bangkok.Audio332426.PlaylistManager", 0);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            String storedStatus = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(storedStatus);
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts, so this returns true during any expansion, whether or not a save
        // after expanding was requested.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

}
