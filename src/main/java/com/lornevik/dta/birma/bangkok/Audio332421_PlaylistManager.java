/*
 * Runs playlist work for the app as an IntentService, so LOAD, EXPAND and SAVE intents are handled
 * one at a time on a worker thread. CANCEL is acted on earlier, on the main thread in
 * onStartCommand, by flagging the service and cancelling the loader or expander in use. Each step
 * writes a PlaylistStatus to private shared preferences, so the static isLoading, isExpanding and
 * isSaving checks can read progress from any ContextWrapper. Each outcome is broadcast as an
 * intent carrying FILENAME, STATUS or PLAYLIST_ID extras. The playlist lives in a static field
 * shared across service instances: LOAD sets it from a file, EXPAND replaces it with a version
 * built from string-array resources, and SAVE writes it out, so EXPAND and SAVE need a playlist
 * loaded or set first.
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

/**
 * A service that loads, expands and saves the current playlist, keeps its status in the shared
 * preferences and broadcasts the results.
 */
public class Audio332421_PlaylistManager extends IntentService {
	
	/**
	 * Static, so the playlist outlives each service instance, which stops once its queue is empty;
	 * it changes only when a load or expansion succeeds, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onHandleIntent assigns it on the worker thread while onStartCommand and
	 * onDestroy read it on the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * In-memory copy of the last status written by updateStatus; broadcastError and the failure
	 * broadcast send its name, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a CANCEL intent on the main thread and checked by the worker thread after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled = false;
	
	public Audio332421_PlaylistManager() {
		super("Audio332421_PlaylistManager");
	}
	
	/**
	 * The current playlist. This might be null if no Playlist has been loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads the playlist from the given file, or returns null if that fails or the file is older than maxAge.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before opening the file, so the age is measured from the start of the
				// call.
				long timestamp = System.currentTimeMillis();
				loader.open(this, filename);
				
				// The playlist is read only when the loader is neither cancelled nor failed; in
				// either of those states the result stays null, and a failed loader writes
				// ERROR_LOADING.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// For example, with the default maxAge of 86,400,000 ms, a file modified
					// 90,000,000 ms ago gives age greater than maxAge and is reported STALE. A
					// modification time in the future gives a negative age and is also STALE. A
					// maxAge of zero or less turns the check off.
					long age = timestamp - loader.lastModified;
					
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// Don't read the file if it is too old.
						updateStatus(PlaylistStatus.STALE);
						result = null;
					} else {
						result = loader.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) {
				result = null;
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				result = null;
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
						
		return result;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name must match a PlaylistStatus
	 * constant, because valueOf throws IllegalArgumentException for any other name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences file name and the STATUS key must match the ones updateStatus writes.
		SharedPreferences preferences = context.getSharedPreferences("com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager", Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	/**
	 * Replaces the current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Only a non-null playlist and a non-empty filename reach the save. On success it writes
	 * SAVED, broadcasts PLAYLIST_SAVED and returns early. Invalid arguments or an IOException fall
	 * through to ERROR_SAVING and the error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) { 
				return;
			}
			
			try {
				loader.save(this, filename);

				updateStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME", filename);

                this.sendBroadcast(broadcastIntent);

                return;

			}
			catch (IOException e) {				
				e.printStackTrace();
			}			
		} 
		
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the new status can be read by readStatus before any
	 * broadcast that follows this call.
	 */
	private void updateStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences("com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from this.status, so callers must call updateStatus before this
	 * method for listeners to see the cause of the error.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
        broadcastIntent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
        	broadcastIntent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
        	broadcastIntent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        
        this.sendBroadcast(broadcastIntent);		
	}

	/**
	 * True while the stored status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while the stored status is LOADING or EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {	
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left to finish writing the file; an expansion in progress is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel(); 
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is written before the filename is checked, so isLoading reports true
				// from the moment the intent is handled.
				updateStatus(PlaylistStatus.LOADING);
				// Extract the filename from the intent.
				String filename = intent.getStringExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME");
				// The default is one day (24 × 60 × 60 × 1000 ms).
				long maxAge = intent.getLongExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				Playlist playlist = null;
				
				// A missing filename sends the generic ERROR broadcast, not PLAYLIST_NOT_LOADED.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Cancellation is checked only after the load returns, so a cancel during loading
				// discards the result instead of replacing the current playlist.
				playlist = loadPlaylist(filename, maxAge);

				// Give up if cancelled or a worker was cancelled.
				if (cancelled || 
					(loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())
				) {					
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

                if (playlist != null) {
                    // Construct our Intent specifying a broadcast of the success message.

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Only a successful load replaces the current playlist; a failed load
                        // leaves the previous one in place.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME", filename);

                        this.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Construct our Intent specifying a broadcast of the failure message.

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // STATUS gives listeners the cause that loadPlaylist last wrote, for example
                    // STALE or NOT_FOUND.
                    broadcastIntent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME", filename);

                    this.sendBroadcast(broadcastIntent);
                }
			}
			else if ("com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist is current and needs a prior load or
				// setCurrentPlaylist.
				final Playlist unexpandedPlaylist = currentPlaylist;
				
				if (unexpandedPlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist expandedPlaylist = null;
				String playlistId = unexpandedPlaylist != null ? unexpandedPlaylist.id : null;	
				// Callers must supply all four string-array resource IDs, because each one is
				// passed straight to getStringArray.
				int filesID = intent.getIntExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILES_RES_ID", 0); 
				int titlesID = intent.getIntExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsID = intent.getIntExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesID = intent.getIntExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME");
				// Saving needs both a non-empty filename and the flag. A null filename passes this
				// test, but savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpansion = !"".equals(filename)
						&& intent.getBooleanExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				}
				else if (unexpandedPlaylist != null) {
					Resources res = getResources();

					if (res != null
							&& (expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title)) != null
				       ) 
					{
						String[] fileNames = res.getStringArray(filesID);
						String[] titles = res.getStringArray(titlesID);
						String[] descriptions = res.getStringArray(descriptionsID);
						String[] trackTypes = res.getStringArray(trackTypesID);
						// The new playlist copies the source, genre and description of the
						// unexpanded one, and its folder becomes the expander's key.
						expander.source = unexpandedPlaylist.source;
						expander.key = unexpandedPlaylist.folder;
						expander.genre = unexpandedPlaylist.genre;
						expander.description = unexpandedPlaylist.description;							
						expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
					}
				}
				
				// Give up if the expander was cancelled.
				if (expander != null && expander.isCancelled()) {					
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
					return;
				}

				if (expandedPlaylist != null) {
					// If a save follows, the status moves on from EXPANDED to SAVING and then to
					// SAVED or ERROR_SAVING.
					updateStatus(PlaylistStatus.EXPANDED);
					
					// Construct our Intent specifying a broadcast of the success message.
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The field is replaced before the broadcast is sent, so receivers that
                        // call getCurrentPlaylist see the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                        this.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpansion) {
                    	savePlaylist(expandedPlaylist, filename);
                    }
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist writes SAVING again only for valid arguments; for invalid ones the
				// status moves straight to ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lornevik.dta.birma.bangkok.Audio332421.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					// The loader is cancelled by setting its state; loadPlaylist checks
					// isCancelled after opening the file and then skips reading.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
    }
}
