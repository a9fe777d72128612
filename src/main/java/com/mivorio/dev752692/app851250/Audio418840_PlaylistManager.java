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

/** Loads, expands and saves the current audio playlist. */
public class Audio418840_PlaylistManager extends IntentService {

    /** The filename of the playlist to load or save. */
    public static final String EXTRA_FILENAME = "com.mivorio.dev752692.app851250.PlaylistManager.extra.FILENAME";
    /** The parameter that provides the ID of the playlist a broadcast refers to. */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev752692.app851250.PlaylistManager.extra.PLAYLIST_ID";
    /** The parameter that indicates the max age, in milliseconds, of the file to load. If this is zero,
     *  there is no age limit; if it is positive, a file saved after the current time or longer ago than
     *  this number of milliseconds will not be loaded. */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev752692.app851250.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** The parameter used with {@link #ACTION_EXPAND} to indicate the {@link android.content.res.Resources} resource id
     *  of the file list string array resource. */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev752692.app851250.PlaylistManager.extra.FILES_RES_ID";
    /** The parameter used with {@link #ACTION_EXPAND} to indicate the {@link android.content.res.Resources} resource id
     *  of the array resource containing the list of title values. */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev752692.app851250.PlaylistManager.extra.TITLES_RES_ID";
    /** The parameter used with {@link #ACTION_EXPAND} to indicate the id of an array resource containing the list of track description values. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev752692.app851250.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** The parameter used with {@link #ACTION_EXPAND} to indicate the id of an array resource containing the list of track type values. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev752692.app851250.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** The parameter that indicates that, after the playlist is expanded, the
     * playlist should be saved to the filename indicated by the {@link #EXTRA_FILENAME} parameter. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev752692.app851250.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** The parameter that indicates the current status of the playlist manager. */
    public static final String EXTRA_STATUS = "com.mivorio.dev752692.app851250.PlaylistManager.extra.STATUS";

    /** The name of the {@link android.content.SharedPreferences} object where the playlist manager status is stored. */
    public static final String PREFS_NAME = "com.mivorio.dev752692.app851250.Audio418840.PlaylistManager";
    /** The key within the {@link android.content.SharedPreferences} object where the playlist manager status is stored. */
    public static final String KEY_STATUS = "STATUS";

    /** Loads a playlist from the file named by {@link #EXTRA_FILENAME}. */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /** Expands the current playlist with tracks taken from string array resources. */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /** Saves the current playlist to a specified file. */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /** Cancels the loading or expanding of a playlist. */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /** Signals that a playlist has been loaded. */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /** Signals that a playlist has not been freshly loaded,
     *  for example because the file isn't found or is stale. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /** Signals that a playlist has been expanded. */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /** Signals that a playlist has been saved. */
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /** Signals that an error has occurred. */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Kept in a field for this instance and copied to SharedPreferences by setStatus, so other
     * components can read it through getStatus without a service instance. Volatile because
     * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the
     * IntentService worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
     * cancel an in-progress load.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by onStartCommand when ACTION_CANCEL arrives, and checked on the worker thread between
     * steps.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /** Gets the current {@link Audio418840_PlaylistManager#currentPlaylist}. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Gets whether there's a playlist is in the process of expanding. */
    static boolean isExpanding(ContextWrapper context) {
    	// Reads the stored status rather than the field, so it works with no running service.
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Gets whether there's a playlist is in the process of loading or expanding. */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** Gets whether there's a playlist is in the process of saving or expanding. */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
    	currentPlaylist = newPlaylist;
    }

    /** Construct the playlist manager. */
    public Audio418840_PlaylistManager() {
        super("Audio418840_PlaylistManager");
    }

    /** Create an intent to load a playlist from a file.
     * @param filename  the filename of the playlist to load.
     * @param context  the context to use to create the intent. */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio418840_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero means no limit on the file age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(KEY_STATUS)) {
    		result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
    }


	/**
	 * Used by the static initializers of every ACTION_ and BROADCAST_ constant, so all of them
	 * share this prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev752692.app851250.Audio418840.PlaylistManager.";
	}

// Private methods

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	// Returns null unless the file is read; STALE, NOT_FOUND or ERROR_LOADING is stored for
    	// the failure cases.
    	Playlist result = null;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
        	try {
        		// Note the current time so it can be compared against the time the file was saved.
        		long curTimeMillis = System.currentTimeMillis();
        		fileStore.readFileInfo(this, filename);
        		if (!fileStore.isCancelled() && !fileStore.hasError()) {
        			// Check the file age; a negative age (saved after the current time) also counts as stale
        			long fileAge = curTimeMillis - fileStore.savedTimeMillis;
        			// With a 24-hour limit of 86,400,000 ms, a file saved 25 hours ago has an age
        			// of 90,000,000 and is stale. A file stamped after the current time has a
        			// negative age and is also stale.
        			if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
        				// Playlist is stale. Don't load it
        				setStatus(PlaylistStatus.STALE);
        			} else {
        				result = fileStore.readPlaylist(this);
        		        setStatus(PlaylistStatus.FRESH);
        		        // AudioService is told before onHandleIntent sends
        		        // BROADCAST_PLAYLIST_LOADED.
        		        AudioService.onPlaylistLoaded(result);
        			}
        		} else if (fileStore.hasError()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	} catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
    	return result;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
    	boolean saved = false;
    	// A null playlist, null filename or empty filename skips the write, so the error branch
    	// below reports ERROR_SAVING.
    	if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlistToSave);
	    	if (fileStore == null) {
	    		return;
	    	}
			try {
				fileStore.write(this, filename);
				saved = true;
		        setStatus(PlaylistStatus.SAVED);
    			Intent intent = new Intent();
    			intent.setAction(BROADCAST_PLAYLIST_SAVED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	// Every path that does not reach saved = true ends here, including an IOException from
    	// write.
    	if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    	}
    }

    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(KEY_STATUS, newStatus.name());
    			// commit writes synchronously, so the new status is stored before the broadcast
    			// that follows it. Blocking is acceptable because this runs on the worker thread.
    			editor.commit();
    		}
    	}
    }

    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use the status to tell which step failed. The filename and playlist id are
		// added only when they are non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }

// Base class overrides

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Cancel any load or expansion that is still in progress
    	if (status != PlaylistStatus.SAVING && fileStore != null) {
    		if (fileStore.isOpening() || fileStore.isLoading()) {
    			fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    	}
    	if (expander != null) {
    		if (expander.isStarting() || expander.isRunning()) {
		        expander.cancel();
    		}
    	}
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one intent at a time, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Use a default limit for file age of 24 hours
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist was returned.
                if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                } else if (newPlaylist != null) {
    				if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Store the loaded playlist in the current playlist variable
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						// Sent after currentPlaylist is replaced, so a receiver calling
						// getCurrentPlaylist gets the loaded playlist.
						broadcastManager.sendBroadcast(broadcastIntent);
					}
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example STALE or
                    // NOT_FOUND.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    // Captured so that error broadcasts name the playlist as it was before
                    // expansion.
                    final String playlistIdBeforeExpansion = playlistToExpand.id;

                    // All four resource ids must be supplied. A missing extra becomes 0, which
                    // names no resource.
                    final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                	final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                	final String filenameWhenExpanded = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean SAVE_AFTER_EXPANDING = !"".equals(filenameWhenExpanded) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                	Playlist newPlaylist = null;
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistToExpand.id);
                    	return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                		if (resources != null) {
                			
                	        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                            	String[] files = resources.getStringArray(FILES_RES_ID);
                            	String[] titles = resources.getStringArray(TITLES_RES_ID);
                            	String[] descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
                            	String[] trackTypes = resources.getStringArray(TRACK_TYPES_RES_ID);
                            	// Copies the metadata, so the expanded playlist keeps the creator,
                            	// image, annotation and info of the original.
                            	expander.creator = playlistToExpand.creator;
                            	expander.image = playlistToExpand.image;
                            	expander.annotation = playlistToExpand.annotation;
                            	expander.info = playlistToExpand.info;
                        		newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    		}
                    	}
                	}
                	
                	// A cancel during expansion takes priority over any playlist it produced.
                	if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistIdBeforeExpansion);
                	} else if (newPlaylist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                    AudioService.onPlaylistExpanded(newPlaylist);
			    		if (newPlaylist != null){
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the expanded playlist to the current playlist variable
							currentPlaylist = newPlaylist;
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				    		broadcastManager.sendBroadcast(broadcastIntent);
			    		}
			    		// Saving after the broadcast moves the stored status from EXPANDED to
			    		// SAVING, then to SAVED or ERROR_SAVING.
			    		if (SAVE_AFTER_EXPANDING) {
		                    savePlaylist(newPlaylist, filenameWhenExpanded);
			    		}
                    } else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistIdBeforeExpansion);
                	}
                } else {
                    // There is no current playlist to expand, so no playlist id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Use the currently specified filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When nothing is loaded this is null, and savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
	 * already running on the worker thread. The cancel intent is still queued, and onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileStore != null) {
				fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels any loader or expander still
			// running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
