package com.mivorio.dev752692.app851250;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread. Each
 * status change is also written to shared preferences, so the static queries below can read it
 * without a service instance.
 */
public class Audio418876_PlaylistManager extends IntentService {
	private static final String LOAD_ACTION = "com.mivorio.dev752692.app851250.Audio418876.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.mivorio.dev752692.app851250.Audio418876.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.mivorio.dev752692.app851250.Audio418876.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.mivorio.dev752692.app851250.Audio418876.PlaylistManager.action.CANCEL";
	private static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev752692.app851250.Audio418876.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev752692.app851250.Audio418876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev752692.app851250.Audio418876.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev752692.app851250.Audio418876.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST = "com.mivorio.dev752692.app851250.Audio418876.PlaylistManager.broadcast.ERROR";
	private static final String FILENAME_EXTRA = "com.mivorio.dev752692.app851250.PlaylistManager.extra.FILENAME";
	private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev752692.app851250.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev752692.app851250.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev752692.app851250.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev752692.app851250.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev752692.app851250.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev752692.app851250.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS_EXTRA = "com.mivorio.dev752692.app851250.PlaylistManager.extra.STATUS";
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev752692.app851250.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Name of the shared preferences holding the status
	private static final String PREFS_NAME = "com.mivorio.dev752692.app851250.Audio418876.PlaylistManager";
	// Status stored in preferences
	private static final String STATUS_PREF = "STATUS";
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives each service instance. It is replaced only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio418876_PlaylistManager() {
		super("Audio418876_PlaylistManager");
	}

	/**
	 * Creates an intent that starts the service to load the playlist in the
	 * specified file. It will be loaded in a background thread
	 * ({@link #onHandleIntent(Intent)}) and returned in a broadcast.
	 * 
	 * @param context context calling this method
	 * @param filename file containing playlist
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(
   		   LOAD_ACTION, null, context, Audio418876_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so intents from here load the
		// file however old it is.
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);

		return intent;
	}

	/**
	 * Load the playlist in the specified file.
	 * 
	 * @param filename file containing playlist
	 * @param maxAgeMillisecs max age of playlist before we start with a new one.
	 * @return the new playlist. May be <code>null</code> if there was an error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Kept in a field so that a cancel or onDestroy on the main thread can mark this store
		// cancelled while it loads.
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				boolean canceled = false;
				// The time is taken before reading, so time spent loading does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();
	
				store.readFileInfo(this, filename);
				
				// A cancelled store returns null and leaves the status as the caller last set it;
				// a failed one stores ERROR_LOADING.
				canceled = store.isCancelled() || store.hasError();
	
				if (!canceled) {
					final long age = (now - store.savedTimeMillis);
					// A negative age means the timestamp is later than now, and it is treated as
					// stale too. For example, with a max of 86,400,000 ms, an age of 90,000,000 ms
					// returns null.
					if (maxAgeMillisecs > 0
					        && (age < 0 || age > maxAgeMillisecs)) {
						// File too old. Don't use it.
	   	   				setStatus(PlaylistStatus.STALE);
						return null;
					}
	   	   			playlist = store.readPlaylist(this);
	   	   			setStatus(PlaylistStatus.FRESH);
	   	   			
	   	   			// AudioService hears of the playlist before the caller sets currentPlaylist or
	   	   			// broadcasts it.
	   	   			AudioService.onPlaylistLoaded(playlist);
	   	   		} else if (store.hasError()) {
	   	   			setStatus(PlaylistStatus.ERROR_LOADING);
	   	   		}
			} catch (FileNotFoundException fnf) {
		   	   	// This catch must stay before the IOException catch, because FileNotFoundException
		   	   	// is a subclass of IOException.
		   	   	setStatus(PlaylistStatus.NOT_FOUND);
		   	} catch (IOException ioe) {
   	   			ioe.printStackTrace();
	   	   		setStatus(PlaylistStatus.ERROR_LOADING);
		   	}
		}

		return playlist;
	}

	/**
	 * Get the current playlist status.
	 * 
	 * @param context context in which application is running
	 * @return status of the playlist
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been written yet. valueOf throws if the stored
		// string is not a PlaylistStatus name.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

    	if (prefs != null) {
    		if (prefs.contains(STATUS_PREF)) {
    			ret = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
    		}
    	}

		return ret;
	}

	/**
	 * Playlist manager name prefix.
	 * 
	 * @return prefix for playlist manager names
	 */
	public static String getPrefix() {
		// This matches the start of the action and broadcast names above. It does not match the
		// extra keys, which lack the Audio418876 part.
		return "com.mivorio.dev752692.app851250.Audio418876.PlaylistManager."; 
	}

	/**
	 * Set the current playlist.
	 * @param playlist playlist to set as current
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the specifed playlist to the specified file.
	 * 
	 * @param pl the playlist being saved
	 * @param filename file to save the playlist in
	 */
	private void savePlaylist(Playlist pl, String filename) {

		// A null playlist, or a null or empty filename, goes straight to the error path below.
		if (pl != null && filename != null && !"".equals(filename)) {
	   	   	setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(pl);
	 
	   	   	if (store != null) {
	   	   		try {
	   	   			store.write(this, filename);
	    			setStatus(PlaylistStatus.SAVED);

					// Successfully saved file.
					final Intent saved_intent = new Intent();
					saved_intent.setAction(PLAYLIST_SAVED_BROADCAST);
					saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
					saved_intent.putExtra(FILENAME_EXTRA, filename);
					broadcaster.sendBroadcast(saved_intent);

	   	   			return;
	   	   		} catch (IOException ioe) {
	   	   			// The exception falls through to ERROR_SAVING and the error broadcast.
	   	   			ioe.printStackTrace();
	   	   		}
	   	   	} else {
	   	   		return;
	   	   	}
		}

	   	// This runs when the arguments were rejected or the save threw.
	   	setStatus(PlaylistStatus.ERROR_SAVING);
	   	// Something failed. Provide relevant details.
	   	broadcastError(filename, null);
	}

	/**
	 * Set the current playlist status.
	 * 
	 * @param newStatus new status to set
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it. commit writes synchronously, so
		// getStatus sees the new value as soon as this returns.
		status = newStatus;
   		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
   		if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString(STATUS_PREF, newStatus.name()); 
            	editor.commit();
            }
	   	}
	}
	
	
	/**
	 * Broadcast an error.
	 * 
	 * @param filename file involved in the error (may be <code>null</code>)
	 * @param playlist_id id of the playlist involved in the error
	 *        (may be <code>null</code>)
	 */
	private void broadcastError(String filename, String playlist_id) {
		// Got a problem. Broadcast the error details.
		final Intent error_intent = new Intent();
		error_intent.setAction(ERROR_BROADCAST);
		error_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus before this, because the broadcast carries whatever status
		// is current.
		error_intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			error_intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlist_id != null) {
       		error_intent.putExtra(PLAYLIST_ID_EXTRA, playlist_id);
		}
		broadcaster.sendBroadcast(error_intent);	
	}

	/**
	 * Get the current playlist.
	 * @return the playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;		
	}

	/**
	 * Is a playlist being expanded?
	 * 
	 * @param context context in which application is running
	 * @return <code>true</code> if a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is a playlist being loaded or expanded?
	 * 
	 * @param context context in which application is running
	 * @return <code>true</code> if a playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// The persisted status can outlive the service, so these checks report the last status
		// written, by any instance.
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is a playlist being saved or expanded?
	 * 
	 * @param context context in which application is running
	 * @return <code>true</code> if a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// This is set here so it exists before any onHandleIntent call uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left to finish. Only a running or pending load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) { 
			if (store != null) {
				if (store.isLoading() || store.isOpening()) {
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;					
				}
			}
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isStarting()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Process the load, expand or save request.
	 *  
	 * @param intent intent with the request parameters
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// Load the playlist.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// When the extra is absent, the default is one day.
				// createLoadIntent always passes 0.
				final long max_age_in_millisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, max_age_in_millisecs);
				} else {
				   	setStatus(PlaylistStatus.ERROR_LOADING);
				   	broadcastError(filename, null);

					// No sense doing anything more so we return.
					return;
				}
 
				// Cancellation is checked after the load, so a cancel during the load reports
				// CANCELLED_LOADING even if a playlist was built.
				if (cancelled
				        || (store != null && store.isCancelled())
				        || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						// Successfully loaded file and created playlist with items from it.
						final Intent loaded_intent = new Intent();
						loaded_intent.setAction(PLAYLIST_LOADED_BROADCAST);
						loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loaded_intent.putExtra(FILENAME_EXTRA, filename);
						loaded_intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcaster.sendBroadcast(loaded_intent);
					}
				} else {
					// Something failed. Provide relevant details.
					final Intent not_loaded_intent = new Intent();
					not_loaded_intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left, for example NOT_FOUND, STALE
					// or ERROR_LOADING.
					not_loaded_intent.putExtra(STATUS_EXTRA, status.name());
					not_loaded_intent.putExtra(FILENAME_EXTRA, filename);
					broadcaster.sendBroadcast(not_loaded_intent);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				// Expanding a playlist.
				setStatus(PlaylistStatus.EXPANDING);
				// The static is read once, so a later setCurrentPlaylist cannot change the
				// playlist partway through the expand.
				final Playlist old_pl = currentPlaylist;
				String playlist_id = null;
				Playlist new_playlist = null;

				if (old_pl != null) {
					playlist_id = old_pl.id;

					// Callers must supply all four array ids. The default 0 is not a valid
					// resource id.
					final int files_res_id = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titles_res_id = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptions_res_id = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int track_types_res_id = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename still passes this test. savePlaylist's own check then turns
					// it into ERROR_SAVING.
					final boolean save_after_expansion = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, old_pl.id);
						return;
					} else if (old_pl != null) {
						final Resources res = getResources(); 
						if (res != null) {
							// Got resources. Expand the playlist.
							expander = new Playlist.PlaylistExpander(old_pl.id, old_pl.title);
							if (expander != null) {
								// Carry the playlist's settings over to the expanded one.
								expander.shuffleMode = old_pl.shuffleMode;
								expander.continuous = old_pl.continuous;
								expander.repeatMode = old_pl.repeatMode;
								expander.autoPlay = old_pl.autoPlay;
								new_playlist = expander.expand(
										res.getStringArray(files_res_id), 
										res.getStringArray(titles_res_id), 
										res.getStringArray(descriptions_res_id), 
										res.getStringArray(track_types_res_id)).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
						return;
					} else if (new_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(new_playlist);

						if (new_playlist != null) {
							// Successfully expanded playlist.
							final Intent expanded_intent = new Intent();
							expanded_intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = new_playlist;
							expanded_intent.putExtra(PLAYLIST_ID_EXTRA, new_playlist.id);
							broadcaster.sendBroadcast(expanded_intent);
						}

						// The save runs after the expanded broadcast, so a failed save moves the
						// status from EXPANDED to ERROR_SAVING.
						if (save_after_expansion) {
							savePlaylist(new_playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Something failed. Provide relevant details.
						broadcastError(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
			} else if (SAVE_ACTION.equals(action)) {
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, filename);
		 	} else if (CANCEL_ACTION.equals(action)) {
		 		// Nothing to do.
		 	}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent runs requests in
			// order. A cancel queued there would arrive only after the running job had finished.
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;					
				}
				if (expander != null) {
					expander.cancel();					
				}
				// Stopping the service also runs onDestroy, which cancels the store and expander
				// again if they are still running or pending.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}

}
