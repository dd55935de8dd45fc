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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio332424_PlaylistManager extends IntentService 
{
	// Shared preferences
	private static final String PREFERENCES_NAME =
		"com.lornevik.dta.birma.bangkok.Audio332424.PlaylistManager";
	/**
	 * The last status set by this service is stored under this key in the shared preferences, so
	 * other components can read it through readStatus() without holding a reference to the
	 * service.
	 */
	private static final String KEY_STATUS = "STATUS";
	
	// Actions
	private static final String ACTION_LOAD =
		"com.lornevik.dta.birma.bangkok.Audio332424.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.lornevik.dta.birma.bangkok.Audio332424.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.lornevik.dta.birma.bangkok.Audio332424.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.lornevik.dta.birma.bangkok.Audio332424.PlaylistManager.action.CANCEL";
	
	// Broadcast actions
	public static final String BROADCAST_ACTION_ERROR =
		"com.lornevik.dta.birma.bangkok.Audio332424.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
		"com.lornevik.dta.birma.bangkok.Audio332424.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
		"com.lornevik.dta.birma.bangkok.Audio332424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
		"com.lornevik.dta.birma.bangkok.Audio332424.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = 
		"com.lornevik.dta.birma.bangkok.Audio332424.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Extra data
	private static final String EXTRA_FILENAME =
		"com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.lornevik.dta.birma.bangkok.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		"com.lornevik.dta.birma.bangkok.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.lornevik.dta.birma.bangkok.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.lornevik.dta.birma.bangkok.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.lornevik.dta.birma.bangkok.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.lornevik.dta.birma.bangkok.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String EXTRA_STATUS =
		"com.lornevik.dta.birma.bangkok.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = 
		"com.lornevik.dta.birma.bangkok.PlaylistManager.extra.PLAYLIST_ID";
	
	// Indicator used to signal an interruption in Audio332424_PlaylistManager.onHandleIntent()
	private volatile boolean cancelled;  
	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() runs on the worker thread; cancellation reaches the running loader and
	 * expander through these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the loaded or expanded playlist outlives this service instance; ACTION_EXPAND and
	 * ACTION_SAVE both work on whatever was last stored here.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return Audio332424_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio332424_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	public Audio332424_PlaylistManager() 
	{
		super("Audio332424_PlaylistManager");
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	
	/**
	 * Intercepts ACTION_CANCEL before it is queued, because IntentService runs queued intents one
	 * at a time and a cancel queued behind a long load would only run after that load had
	 * finished.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(Audio332424_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				handleActionCancel();
			}
		}
			
		// The cancel intent is still passed on and queued, where onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * A save in progress is left running, so a file write is not abandoned halfway; loads and
	 * expansions are cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel any ongoing loading operation unless a playlist is being saved.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null)
			{
				if(loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		// Cancel any ongoing expanding operation.
		if(expander != null)
		{
			if(expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	 
	 @Override
	 protected void onHandleIntent(final Intent intent) 
	 {
		if(intent != null) 
		{
			final String action = intent.getAction();
				
			if(Audio332424_PlaylistManager.ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				
				// Load the playlist.
				final String filename = intent.getStringExtra(Audio332424_PlaylistManager.EXTRA_FILENAME);
				
				// The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. A value
				// of zero or less disables the staleness check in loadPlaylist().
				final long maxAgeMsecs = 
					intent.getLongExtra(
						Audio332424_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
						24 * 60 * 60 * 1000); // milliseconds(1 day)
				
				// A null or empty filename is reported as ERROR_LOADING without touching storage.
				if(filename != null && !"".equals(filename))
				{
					// loadPlaylist() sets the final status itself (FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING), and the not-loaded broadcast below reports that status.
					final Playlist playlist = loadPlaylist(filename, maxAgeMsecs);
					
					// Determine whether the loading operation has been cancelled.
					if(cancelled || 
					   loader != null && loader.isCancelled() || 
					   expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// Notify any registered broadcast receivers that the loading operation is finished.
						if(playlist != null)
						{
							if(playlist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio332424_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only on a successful load that
								// was not cancelled.
								Audio332424_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(Audio332424_PlaylistManager.EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio332424_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(Audio332424_PlaylistManager.EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(Audio332424_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(Audio332424_PlaylistManager.ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlistToExpand = Audio332424_PlaylistManager.currentPlaylist;
				
				if(playlistToExpand != null)
				{
					// The id is captured before expansion so error broadcasts can still name the
					// playlist when nothing is expanded.
					final String playlistId = playlistToExpand.id;
					
					// Expand the playlist.
					final int filesResId = 
						intent.getIntExtra(Audio332424_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					
					final int titlesResId = 
						intent.getIntExtra(Audio332424_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					
					final int descriptionsResId = 
						intent.getIntExtra(Audio332424_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					
					final int trackTypesResId =  
						intent.getIntExtra(Audio332424_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(Audio332424_PlaylistManager.EXTRA_FILENAME);
					
					// A null filename passes this test, but savePlaylist() then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding =  
						!"".equals(filename) &&
						intent.getBooleanExtra(Audio332424_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					
					final Playlist expandedPlaylist;
					
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						
						expandedPlaylist = null;
						return;
					}
					else if(playlistToExpand != null)
					{
						final Resources resources = getResources();
						
						if(resources != null)
						{
							// The expander is stored in the field before any work starts, so a
							// cancel arriving now can reach it.
							expander = 
								new Playlist.PlaylistExpander(
									playlistToExpand.id, 
									playlistToExpand.title);
							
							if(expander != null)
							{
								// A resource id left at the default of 0 makes getStringArray()
								// throw Resources.NotFoundException, so all four ids must be
								// supplied.
								final String[] fileResources = resources.getStringArray(filesResId);
								final String[] titleResources = resources.getStringArray(titlesResId);
								final String[] descriptionResources = resources.getStringArray(descriptionsResId);
								final String[] tracktypeResources = resources.getStringArray(trackTypesResId);
								expander.description = playlistToExpand.description;
								expander.genre = playlistToExpand.genre;
								expander.author = playlistToExpand.author;
								expander.source = playlistToExpand.source;
								// The metadata fields are copied before expand() so that the
								// expanded playlist keeps them.
								expandedPlaylist = 
									expander.addTracks(
										fileResources, titleResources, descriptionResources, tracktypeResources)
									.build();
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}
					
					// Notify any registered broadcast receivers that the expansion operation is finished.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else 
					{
						if(expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							// Set the current playlist to the expanded playlist.
							if(expandedPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
									Audio332424_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
								
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio332424_PlaylistManager.currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(
									Audio332424_PlaylistManager.EXTRA_PLAYLIST_ID, 
									expandedPlaylist.id);
								
								sendBroadcast(broadcastIntent);
							}
							
							// The save runs only after currentPlaylist has already been replaced,
							// so a failed save leaves the expanded playlist in memory.
							if(saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(Audio332424_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// SAVING is set before the null checks in savePlaylist(), so onDestroy() already
				// spares this operation.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					Audio332424_PlaylistManager.currentPlaylist, 
					intent.getStringExtra(Audio332424_PlaylistManager.EXTRA_FILENAME));
			} 
			else if(Audio332424_PlaylistManager.ACTION_CANCEL.equals(action)) 
			{
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	 
	 
	/**
	 * Handles cancellation of ongoing playlist operations.
	 */
	private void handleActionCancel() 
	{
		// Set the indicator that signals an interruption of this service's onHandleIntent method.
		cancelled = true;

		// Cancel the loading or saving operation.
		if(loader != null)
		{
			// Saving also goes through the loader field, so this also cancels a save, unlike
			// onDestroy().
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Cancel the expanding operation.
		if(expander != null)
		{
			expander.cancel();
		}
		
		// Stop the service and cancel any pending operations.
		stopSelf();
	}
	
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable or cancelled; the cause is left
	 * in the status, not in the return value.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeStaleMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null)
		{
			PlaylistStatus playlistStatus = null;
			
			try
			{
				// The time is taken before open() so that the time spent opening does not add to
				// the measured age.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.open(this, filename);
				
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMillisecs = currentTimeMillis - loader.lastModified;
					
					// A negative age, such as from a device clock set incorrectly or a playlist
					//  file last modified in the future, is also treated as stale.
					if(maxAgeStaleMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeStaleMillisecs))
					{
						playlistStatus = PlaylistStatus.STALE;
					}
					else
					{
						playlist = loader.readPlaylist(this);
						playlistStatus = PlaylistStatus.FRESH;
					}
				}
				else if(loader.hasFailed())
				{
					playlistStatus = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch(final FileNotFoundException e)
			{
				playlistStatus = PlaylistStatus.NOT_FOUND;
			}
			catch(final IOException e)
			{
				e.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// If open() reports cancellation without throwing, no status is set here and the
			// caller sets CANCELLED_LOADING.
			if(playlistStatus != null)
			{
				setStatus(playlistStatus);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Every path other than a successful write ends in ERROR_SAVING and an error broadcast,
	 * including a null playlist or an empty filename.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename)
	{
		if(playlistToSave != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for writing so that handleActionCancel() can reach a
			// save.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			
			if(loader != null)
			{
				try
				{									
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Notify any registered broadcast receivers that the playlist has been saved. 
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio332424_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio332424_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					return;
				}
				catch (final IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * <p>
	 * Returns a <code>PlaylistStatus</code> object with a value that indicates the state of 
	 * this class' classes that are involved with a Playlist.
	 * </p>
	 * @param context  The {@link ContextWrapper} from which to read the status.
	 * @return The <code>PlaylistStatus</code> object that was retrieved.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPreferences = 
			context.getSharedPreferences(Audio332424_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if(sharedPreferences != null && sharedPreferences.contains(Audio332424_PlaylistManager.KEY_STATUS))
		{
			// valueOf() throws IllegalArgumentException if the stored name matches no
			// PlaylistStatus constant.
			playlistStatus = 
				PlaylistStatus.valueOf(
					sharedPreferences.getString(
						Audio332424_PlaylistManager.KEY_STATUS, 
						PlaylistStatus.UNKNOWN.name()));
		}
		
		return playlistStatus;
	}
	
	
	/**
	 * Sets this service's current state.
	 * 
	 * @param status  The current state.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		
		final SharedPreferences sharedPreferences = 
			getSharedPreferences(Audio332424_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if(sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if(editor != null) 
			{
				editor.putString(Audio332424_PlaylistManager.KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * Returns <code>true</code> if this class' classes are presently expanding a playlist, 
	 * otherwise it returns <code>false</code>.
	 * 
	 * @param context  The {@link ContextWrapper} from which to read the status.
	 * @return  <code>true</code> if this class' classes are expanding a playlist, otherwise 
	 *          <code>false</code>.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		boolean loadingOrExpanding = false;
		
		final PlaylistStatus playlistStatus = Audio332424_PlaylistManager.readStatus(context);;
		
		if(playlistStatus == PlaylistStatus.EXPANDING)
		{
			loadingOrExpanding = true;
		}
		
		return loadingOrExpanding;
	}
	
	
	/**
	 * Returns <code>true</code> if this class' classes are presently loading a playlist from 
	 * persistent storage or expanding a playlist, otherwise it returns <code>false</code>.
	 * 
	 * @param context  The {@link ContextWrapper} from which to read the status.
	 * @return  <code>true</code> if this class' classes are loading a playlist from persistent 
	 *          storage or expanding a playlist, otherwise <code>false</code>.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		boolean loadingOrSaving = false;
		
		final PlaylistStatus playlistStatus = Audio332424_PlaylistManager.readStatus(context);;
		
		if(playlistStatus == PlaylistStatus.LOADING || 
			playlistStatus == PlaylistStatus.EXPANDING)
		{
			loadingOrSaving = true;
		}
		
		return loadingOrSaving;
	}
	
	
	/**
	 * Returns <code>true</code> if this class' classes are presently saving a playlist to 
	 * persistent storage or expanding a playlist, otherwise it returns <code>false</code>.
	 * 
	 * @param context  The {@link ContextWrapper} from which to read the status.
	 * @return  <code>true</code> if this class' classes are saving a playlist to persistent storage 
	 *          or expanding a playlist, otherwise <code>false</code>.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		boolean loadingOrSaving = false;
		
		final PlaylistStatus playlistStatus = Audio332424_PlaylistManager.readStatus(context);;
		
		if(playlistStatus == PlaylistStatus.SAVING || 
			playlistStatus == PlaylistStatus.EXPANDING)
		{
			loadingOrSaving = true;
		}
		
		return loadingOrSaving;
	}
	
	
	/**
	 * The current status is always attached, so receivers can tell a cancellation from a failure;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		// Notify any registered broadcast receivers of the error.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio332424_PlaylistManager.BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio332424_PlaylistManager.EXTRA_STATUS, status.name());
		
		if(filename != null)
		{
			broadcastIntent.putExtra(Audio332424_PlaylistManager.EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null)
		{
			broadcastIntent.putExtra(Audio332424_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(broadcastIntent);
	}
}
