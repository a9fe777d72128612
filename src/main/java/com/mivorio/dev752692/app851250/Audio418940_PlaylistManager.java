/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one request at a
 * time. onHandleIntent dispatches on the intent action. LOAD reads a playlist file. EXPAND merges
 * string-array resources into the current playlist and can then save it. SAVE writes the current
 * playlist. Each phase records its status both in a field and in private SharedPreferences, so
 * other components can query it through the static helpers. Results go out as local broadcasts.
 * CANCEL is caught in onStartCommand on the main thread, where it flags the service, cancels any
 * active loader or expander and stops the service.
 */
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

public class Audio418940_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance. It is replaced after a successful load or
	 * expand, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio418940_PlaylistManager() {
		super("Audio418940_PlaylistManager");
	}

	/**
	 * The max age is set to 0 here, which makes loadPlaylist skip the staleness check. An intent
	 * without this extra falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String inputFilename) {
		Intent intent = new Intent("com.mivorio.dev752692.app851250.Audio418940.PlaylistManager.action.LOAD", null, context, Audio418940_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.FILENAME", inputFilename);
		intent.putExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Returns null unless the file is readable and fresh enough. For example, with maxAge 86400000
	 * and a file saved two days earlier, modifiedAge is 172800000, which exceeds the limit, so the
	 * status becomes STALE and the playlist is never read. A saved time in the future gives a
	 * negative age and is also stale.
	 */
	private Playlist loadPlaylist(String inputFilename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		PlaylistStatus newStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.readFileInfo(this, inputFilename);
				// A cancelled loader without an error leaves newStatus null, so no status is
				// written below.
				if (!loader.isCancelled() && !loader.hasError()) {
					long modifiedAge = now - loader.savedTimeMillis;
					if (maxAgeMilliseconds > 0 && (modifiedAge < 0 || modifiedAge > maxAgeMilliseconds)) {
						newStatus = PlaylistStatus.STALE;
					} else {
						playlist = loader.readPlaylist(this);
						newStatus = PlaylistStatus.FRESH;
						// AudioService is told about the playlist before the FRESH status is
						// persisted at the end of this method.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasError()) {
					newStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException fnf_err) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException io_err) {
				io_err.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// When the loader is cancelled, no new status is set, so the status stays LOADING.
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any component
	 * and returns UNKNOWN before any status was stored. Enum valueOf throws if the stored text is
	 * not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.mivorio.dev752692.app851250.Audio418940.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			st = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return st;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev752692.app851250.Audio418940.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename, or a write failure, ends in ERROR_SAVING plus an error broadcast.
	 * Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev752692.app851250.Audio418940.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				// This return keeps the success path from falling through to the error handling
				// below.
				return;
			} catch (IOException io_err) {
				io_err.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds the STATUS extra of later broadcasts. commit writes synchronously, so a
	 * getStatus call right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
			"com.mivorio.dev752692.app851250.Audio418940.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("STATUS", status.name());
				settingsEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current field, so callers set the failing status first,
	 * letting receivers tell which phase failed.
	 */
	private void broadcastError(String input_filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev752692.app851250.Audio418940.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.STATUS", status.name());
		if (input_filename != null) {
			intent.putExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.FILENAME", input_filename);
		}
		if (playlist_id != null) {
			intent.putExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class uses this manager, which is set only here.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save also runs through the loader, so the SAVING check stops an in-progress write from
		// being marked cancelled on shutdown.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isOpening() || loader.isLoading())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isStarting() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			if ("com.mivorio.dev752692.app851250.Audio418940.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before the read. If the loader is then cancelled,
				// loadPlaylist writes nothing, and the cancellation branch below replaces it.
				setStatus(PlaylistStatus.LOADING);
				String inputFilename = intent.getStringExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.FILENAME");
				long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (inputFilename != null && !"".equals(inputFilename)) {
					Playlist playlist = loadPlaylist(inputFilename, maxAgeMilliseconds);
					// Cancellation wins even when a playlist was returned. In that case
					// currentPlaylist keeps its old value and an error broadcast is sent instead.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(inputFilename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoaded = new Intent();
							playlistLoaded.setAction("com.mivorio.dev752692.app851250.Audio418940.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistLoaded.putExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.FILENAME", inputFilename);
							playlistLoaded.putExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(playlistLoaded);
						}
					} else {
						// Reached when the file was stale, missing or unreadable. The STATUS extra
						// (STALE, NOT_FOUND or ERROR_LOADING) tells receivers which one.
						Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction("com.mivorio.dev752692.app851250.Audio418940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoaded.putExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoaded.putExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.FILENAME", inputFilename);
						broadcastManager.sendBroadcast(playlistNotLoaded);
					}
				} else {
					// Covers a missing or empty filename extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(inputFilename, null);
				}
			} else if ("com.mivorio.dev752692.app851250.Audio418940.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String original_playlist_id = null;
				Playlist playlist = currentPlaylist;
				Playlist new_playlist = null;

				if (playlist != null) {
					original_playlist_id = playlist.id;
					Resources resources = null;
					int files_res_id = intent.getIntExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_id = intent.getIntExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_res_id = intent.getIntExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_res_id = intent.getIntExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so with the flag set it still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel that arrived before expansion begins ends the request here, leaving
					// CANCELLED_EXPANDING as the final status.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);
								String[] track_types = resources.getStringArray(track_types_res_id);
								// The expander starts from the entries the current playlist was built
								// from, and the resource arrays are passed to expand.
								expander.files = playlist.files;
								expander.titles = playlist.titles;
								expander.descriptions = playlist.descriptions;
								expander.trackTypes = playlist.trackTypes;
								// build produces a new playlist object, so the old one stays
								// current until the success branch below replaces it.
								new_playlist = expander.expand(files, titles, descriptions, track_types).build();
							}
						}
					}

					// A cancel during expansion takes precedence over any playlist that expand
					// produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original_playlist_id);
					} else if (new_playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist before currentPlaylist is replaced
						// and PLAYLIST_EXPANDED is broadcast.
						AudioService.onPlaylistExpanded(new_playlist);
						if (new_playlist != null) {
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction("com.mivorio.dev752692.app851250.Audio418940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = new_playlist;
							playlistExpanded.putExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.PLAYLIST_ID", new_playlist.id);
							broadcastManager.sendBroadcast(playlistExpanded);
						}
						// The save runs after the expand broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(new_playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, original_playlist_id);
					}
				} else {
					// With no current playlist there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev752692.app851250.Audio418940.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again only when its arguments are valid. This earlier
				// call means the status shows SAVING even for requests that will fail.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra("com.mivorio.dev752692.app851250.PlaylistManager.extra.FILENAME")
				);
			} else if ("com.mivorio.dev752692.app851250.Audio418940.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.mivorio.dev752692.app851250.Audio418940.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				// The LOAD and EXPAND branches check this flag. stopSelf below leads to onDestroy,
				// which cancels the loader and expander again if they are still active.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
