/*
 * Runs an Android service that owns the current audio cache map, which records for each source URI
 * a local path, a cached flag, a download status, progress and a playback position. Requests
 * arrive as binder method calls or as start-command actions, and the work is handed by intent to
 * the FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services. Their
 * results come back as local broadcasts to four receivers that are registered in onCreate and
 * unregistered in onDestroy. Each result updates the map and is re-announced as an
 * AudioCache.broadcast action. A static registry keeps maps by cache filename, and the service
 * stays in the foreground while a counted download is in flight.
 */
package com.mivorio.dev752692.app851250;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheStatusNotifier through notifyStatus and setDownloadProgress, which both write
 * into whichever map is current and do nothing once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements CacheStatusNotifier {
	/**
	 * Passed to every map this service creates or adopts. A successful delete is announced as
	 * DELETED, and a failed one as ERROR with the formatted unable_to_delete_file message naming
	 * the path.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onDeleted(String fromUri, String toPath, boolean deleted) {
			if (deleted) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};
	/**
	 * The current map. It is replaced by switchCache and by a merge-and-delete load, and set to
	 * null in onDestroy, which is why the public accessors check it for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
	/**
	 * Name of the cache file the current map belongs to, empty until the first selectCache. It is
	 * compared with the AUDIO_CACHE_FILENAME extra of downloader broadcasts to decide whether a
	 * download belongs to this map.
	 */
	private String currentFilename = "";
	/**
	 * When non-empty, the next save outcome starts a load of this file and clears it; loadCache
	 * and a matching LOADED also clear it.
	 */
	private String nextFilename = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Set in onCreate, and every sendBroadcast in this class goes through it.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Name of the file whose load is in flight, so loadCache refuses a second load of the same
	 * name. Matching outcomes of a normal load, onCreate and onDestroy reset it to empty.
	 */
	private String loadingFilename;
	/**
	 * Name of the file whose save is in flight, so startSaver skips a second save of the same
	 * file. A save of another file replaces it, after which the earlier save's outcome no longer
	 * matches and is ignored.
	 */
	private String savingFilename;
	/**
	 * Source URIs handed to the downloader or reported as DOWNLOADING. It is null rather than
	 * empty when nothing is pending, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Wall-clock time of the last map status change, load or merge, compared with lastSaveTime to
	 * decide whether the map needs saving.
	 */
	private long lastChangeTime;
	/**
	 * Wall-clock time at which SAVED last arrived for the file being saved.
	 */
	private long lastSaveTime;
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so each progress update changes only the text and bar of the same
	 * builder.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Clamped back to zero whenever a decrement takes it to zero or below.
	 */
	private int activeDownloadCount;
	/**
	 * Optional outer listener that receives each status change after it has been broadcast.
	 */
	private CacheStatusListener statusListener;
	/**
	 * Installed as the status listener of the current map. Each change marks the map as changed
	 * for hasUnsavedChanges and is re-broadcast as STATUS_CHANGE with the enum name and the URI.
	 */
	private CacheStatusListener mapStatusCallback = new CacheStatusListener() {
		@Override
		public final void onStatusChanged(String fromUri, CacheItem.DownloadState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent i=new Intent();
			i.setAction("com.mivorio.dev752692.app851250.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.mivorio.dev752692.app851250.extra.STATUS", status.name());
			i.putExtra("com.mivorio.dev752692.app851250.extra.FILE", fromUri);
			broadcastManager.sendBroadcast(i);
			if (statusListener != null) statusListener.onStatusChanged(fromUri, status);
		}
	};
	/**
	 * Static, so maps outlive a single service instance; created on the first registerCache. A
	 * ConcurrentHashMap rejects null values, so registerCache removes the entry instead of storing
	 * a null map.
	 */
	private static Map<String,AudioCacheMap> cacheRegistry;

	public AudioCacheService() {
	}

	/**
	 * Records in private preferences, under notfound_ plus the filename, that a cache file is
	 * absent; requestLoad reads this to skip the file. Null or empty names are ignored, and apply
	 * writes the change in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	/**
	 * Stores the map for a filename or, given a null map, removes it; null or empty names change
	 * nothing.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) return;
		if (cacheRegistry == null) {
			cacheRegistry = new ConcurrentHashMap<>();
		}
		if (cacheRegistry != null) {
			if (cache != null) {
				cacheRegistry.put(filename, cache);
			} else {
				cacheRegistry.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, for an unknown name, or before anything has been
	 * registered.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename == null || filename.length() <= 0 || cacheRegistry == null) return null;
		return cacheRegistry.get(filename);
	}

	/**
	 * Saves the current map under currentFilename only when a change is newer than the last
	 * completed save; it runs when the download count reaches zero and from onDestroy.
	 */
	private void saveIfChanged() {
		if (!hasUnsavedChanges()) return;
		startSaver(currentFilename, cacheMap);
	}

	/**
	 * Starts the saver as a foreground service and passes it only the filename, after registering
	 * the map under that name. It does nothing for a null or empty name, a null map, or a file
	 * whose save is still in flight.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) return;
		if (cache == null) return;
		if (filename.equals(savingFilename)) return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCache(filename, cache);
		intent.putExtra("com.mivorio.dev752692.app851250.extra.FILENAME", filename);
		// Set before the service is started, so a repeated request for the same file while this
		// save runs is dropped by the check above.
		savingFilename = filename;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * With nothing registered under the name, a new map (holding the current entries when merge is
	 * set) is registered and a load is started.
	 * When LOADED comes back for the current file, this runs again with merge set. If the registry
	 * then holds a different map, entries added meanwhile are merged into it.
	 */
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap targetCache = getCache(filename);
		if (targetCache == null) {
			AudioCacheMap previous = cacheMap;
			cacheMap = new AudioCacheMap(deleteCallback);
			// With merge set, entries of the map being replaced are copied into the new one, so
			// items added before the load finishes are not lost.
			if (merge && previous != null) cacheMap.merge(previous);
			cacheMap.statusListener = mapStatusCallback;
			// Registered under the name before the load starts, so the later pass on LOADED finds
			// a map and takes the other branch.
			registerCache(filename, cacheMap);
			loadCache(filename);
		} else {
			// An adopted map is rewired to this service's callbacks, so its deletes and status
			// changes reach these broadcasts.
			targetCache.deleteCallback = deleteCallback;
			targetCache.statusListener = mapStatusCallback;

			// Skipped when the registry already holds the current map, which would otherwise be
			// merged into itself.
			if (merge && cacheMap != null && targetCache != cacheMap) {
				targetCache.merge(cacheMap);
			}
			cacheMap = targetCache;
		}
		currentFilename = filename;
	}

	/**
	 * The test is strict. Example: a change at 1000 ms after a save at 900 ms gives true, but a
	 * save stamped 1000 ms as well gives false.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Uses the audio_cache channel that onCreate creates on Android O and later. The notification
	 * is ongoing, alerts only the first time and shows no timestamp.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			Context context = getApplicationContext();
			notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Saves even without changes; callers that need the dirty check use saveIfChanged or test
	 * hasUnsavedChanges first.
	 */
	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * Creates the set on first use, because it is dropped to null whenever it empties; adding a
	 * URI twice keeps one entry.
	 */
	private void addPending(String key) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}

	/**
	 * Generic ERROR with an empty FILE extra and no message, for when no message is known.
	 */
	final void broadcastError() {
		Intent intent=new Intent();
		intent.setAction("com.mivorio.dev752692.app851250.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev752692.app851250.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorFor(String fromUri, String errorMessage) {
		Intent intent=new Intent();
		intent.setAction("com.mivorio.dev752692.app851250.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev752692.app851250.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev752692.app851250.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent after a load of the current file completes or a merge-and-delete load has been merged.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent=new Intent();
		intent.setAction("com.mivorio.dev752692.app851250.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev752692.app851250.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent for a cancelled save or a cancelled load.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent=new Intent();
		intent.setAction("com.mivorio.dev752692.app851250.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev752692.app851250.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for downloads finished through the downloader and for those recorded through the
	 * updater.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent=new Intent();
		intent.setAction("com.mivorio.dev752692.app851250.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev752692.app851250.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev752692.app851250.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent from the map's delete callback and from deleteCache after a file was removed.
	 */
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent=new Intent();
		intent.setAction("com.mivorio.dev752692.app851250.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev752692.app851250.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev752692.app851250.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * False for a null key or when nothing is pending.
	 */
	final boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * Starts the loader as a plain service unless a load of the same file is already running; the
	 * result arrives through AudioCacheLoaderReceiver. Loading the file queued in nextFilename
	 * clears that entry.
	 */
	final void loadCache(String filename) {
		if (filename == null || filename.length() <= 0) return;
		if (filename.equals(loadingFilename)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev752692.app851250.extra.FILENAME", filename);
		loadingFilename = filename;
		startService(intent);
		if (filename.equals(nextFilename)) {
			nextFilename = "";
		}
	}

	/**
	 * Plain download that keeps an existing cached file and does not autoplay.
	 */
	@SuppressWarnings("unused")
	public final boolean startDownload(String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, already on disk, or handed to the downloader,
	 * and false for a null or empty URI, a missing map or no connectivity. An existing file
	 * short-circuits only when overwrite is false and the cached path still exists; a cached entry
	 * whose file is gone is downloaded again.
	 */
	@SuppressWarnings("SameParameterValue")
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Checked first, so a repeated request for a URI in flight succeeds without queueing or
		// counting a second download.
		if (isPending(fromUri)) return true;
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;
		if (!overwrite && cacheMap.isCached(fromUri)) {
			String toPath = cacheMap.getPath(fromUri);
			File file = new File(toPath);
			if (file.exists()) {
				// The file is already on disk, so the entry is marked READY and ALREADY_IN_CACHE
				// gives listeners its path.
				cacheMap.setStatus(fromUri, CacheItem.DownloadState.READY);
				Intent i = new Intent();
				i.setAction("com.mivorio.dev752692.app851250.AudioCache.broadcast.ALREADY_IN_CACHE");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.dev752692.app851250.extra.FROM_URI", fromUri);
				i.putExtra("com.mivorio.dev752692.app851250.extra.TO_PATH", toPath);
				broadcastManager.sendBroadcast(i);
				return true;
			}
		}
		// Returns before any state changes, so nothing is queued, counted or made foreground.
		if (!ConnectivityUtils.isConnected()) {
			return false;
		}

		// Create the queued download entry.

		cacheMap.setStatus(fromUri, CacheItem.DownloadState.QUEUED);

		// Make sure the target directory exists.

		File dir = new File(cacheMap.getDirectory());
		//noinspection ResultOfMethodCallIgnored
		dir.mkdirs();

		// Update the FROM/TO map

		String newToPath = cacheMap.createPath(fromUri);
		// The path from createPath replaces any earlier path for the URI, and the extras below
		// read it back from the map.
		cacheMap.setPath(fromUri, newToPath);

		// Pass the file to the downloader.

		Intent intent = new Intent(this, FileDownloader.class);

		intent.putExtra("com.mivorio.dev752692.app851250.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev752692.app851250.extra.TO_PATH", cacheMap.getPath(fromUri));
		intent.putExtra("com.mivorio.dev752692.app851250.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.mivorio.dev752692.app851250.extra.AUTOPLAY", autoplay);
		// The cache filename travels with the download, so its outcome broadcasts can be matched
		// to this map or, if another file is current by then, sent to the updater.
		intent.putExtra("com.mivorio.dev752692.app851250.extra.AUDIO_CACHE_FILENAME", currentFilename);
		intent.putExtra("com.mivorio.dev752692.app851250.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			intent.putExtra("com.mivorio.dev752692.app851250.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		// The downloader gets false here whatever the overwrite argument was; overwrite only
		// decides the cached-file check above.
		intent.putExtra("com.mivorio.dev752692.app851250.extra.OVERWRITE", false);

		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.mivorio.dev752692.app851250.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		// The text stays empty until the first PROGRESS broadcast fills in the file name.
		Notification notification = getNotificationBuilder().setContentText("").build();
		// Every download handed to the downloader adds one here. The DOWNLOADED, CANCELLED and
		// ERROR broadcasts count it back down, and at zero the cache is saved and the foreground
		// notification removed.
		++activeDownloadCount;
		// Every download uses the same notification id, so concurrent downloads share one
		// foreground notification.
		startForeground(R.id.audio_download_notification, notification);
		startService(intent);
		// Marking the URI pending makes a repeat request return early, and makes its outcome
		// broadcast count the download down.
		addPending(fromUri);
		return true;
	}

	/**
	 * Returns true when the URI was cached, whether or not a file was found to delete, and false
	 * for a missing map, an empty URI, no connectivity or an uncached URI. When a file exists it
	 * is deleted in a FileDeleteTask, and the map changes only in that task's callback.
	 */
	public final boolean deleteCache(String fromUri) {
		if (cacheMap == null) return false;
		if (fromUri == null || fromUri.length() <= 0) return false;

		// Check network connectivity.

		if (!ConnectivityUtils.isConnected()) {
			return false;
		}

		// If we have previously downloaded this file, we must delete it from the downloads directory.

		if (cacheMap.isCached(fromUri)) {
			final String path = cacheMap.getPath(fromUri);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
						@Override
						public final void onResult(boolean deleted) {
							if (deleted) {
								cacheMap.setCached(fromUri, false);
								cacheMap.setStatus(fromUri, CacheItem.DownloadState.READY);
								broadcastDeleted(fromUri, path);
							} else {
								broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					deleteTask.execute(path);
					return true;
				} else {
					// The file is already gone, so the entry is reset without a DELETED broadcast.
					cacheMap.setCached(fromUri, false);
					cacheMap.setStatus(fromUri, CacheItem.DownloadState.READY);
				}
			}
			// Also reached when the stored path is empty, which leaves the entry unchanged.
			return true;
		}
		return false;
	}

	/**
	 * Sends CANCEL to the downloader only for QUEUED or DOWNLOADING entries. The map, pending set
	 * and counter change later, when CANCELLED comes back through FileDownloaderReceiver.
	 */
	public final void cancelDownload(String fromUri) {
		if (cacheMap == null) return;
		if (fromUri == null || fromUri.length() <= 0) return;
		CacheItem.DownloadState fileStatus = cacheMap.getStatus(fromUri);
		if (fileStatus == CacheItem.DownloadState.QUEUED || fileStatus == CacheItem.DownloadState.DOWNLOADING) {
			Intent intent = new Intent("com.mivorio.dev752692.app851250.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.mivorio.dev752692.app851250.extra.FROM_URI", fromUri);
			intent.putExtra("com.mivorio.dev752692.app851250.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.mivorio.dev752692.app851250.extra.AUDIO_CACHE_FILENAME", currentFilename);
			startService(intent);
		}
	}

	/**
	 * Hands clients a LocalBinder built on this service, so clients in the same process call its
	 * public methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return (new LocalBinder<>(this));
	}

	/**
	 * Sets up what the other members rely on: the broadcast manager, the connectivity helper, the
	 * downloads directory, the notification channel and the four receivers. Each receiver is
	 * registered only if missing, and the saver and loader in-flight names are reset alongside it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		ConnectivityUtils.init(this);
		// A static field of AudioCacheMap, so it is shared by every map, and it points under the
		// app's private files directory.
		AudioCacheMap.directory = new File(getFilesDir(), "downloads").getPath();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Needed on Android O and later before the audio_cache notification can be shown. The
			// channel has low importance, stays hidden on the lock screen, and has no badge,
			// lights or vibration.
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The field initializer has normally created a map already; this replaces only a missing
		// map or the shared EMPTY one.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteCallback);
		}
		cacheMap.statusListener = mapStatusCallback;
		if (downloaderReceiver == null) {
			IntentFilter matcher;
			matcher = new IntentFilter("com.mivorio.dev752692.app851250.FileDownloader.broadcast.DOWNLOADED");
			matcher.addAction("com.mivorio.dev752692.app851250.FileDownloader.broadcast.DOWNLOADING");
			matcher.addAction("com.mivorio.dev752692.app851250.FileDownloader.broadcast.PROGRESS");
			matcher.addAction("com.mivorio.dev752692.app851250.FileDownloader.broadcast.CANCELLED");
			matcher.addAction("com.mivorio.dev752692.app851250.FileDownloader.broadcast.ERROR");
			matcher.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, matcher);
			}
		}
		if (saverReceiver == null) {
			IntentFilter matcher;
			matcher = new IntentFilter("com.mivorio.dev752692.app851250.AudioCacheSaver.broadcast.SAVED");
			matcher.addAction("com.mivorio.dev752692.app851250.AudioCacheSaver.broadcast.CANCELLED");
			matcher.addAction("com.mivorio.dev752692.app851250.AudioCacheSaver.broadcast.ERROR");
			matcher.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, matcher);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter matcher;
			matcher = new IntentFilter("com.mivorio.dev752692.app851250.AudioCacheLoader.broadcast.LOADED");
			matcher.addAction("com.mivorio.dev752692.app851250.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			matcher.addAction("com.mivorio.dev752692.app851250.AudioCacheLoader.broadcast.CANCELLED");
			matcher.addAction("com.mivorio.dev752692.app851250.AudioCacheLoader.broadcast.ERROR");
			matcher.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, matcher);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter matcher;
			matcher = new IntentFilter("com.mivorio.dev752692.app851250.AudioCacheUpdater.broadcast.SAVED");
			matcher.addAction("com.mivorio.dev752692.app851250.AudioCacheUpdater.broadcast.CANCELLED");
			matcher.addAction("com.mivorio.dev752692.app851250.AudioCacheUpdater.broadcast.ERROR");
			matcher.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, matcher);
			}
		}

	}

	/**
	 * Unregisters the receivers first, so no outcome arrives while the map is torn down. It then
	 * saves if changed and detaches this service's callbacks from the map, which the static
	 * registry may still reference.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs after the saver receiver is gone, so the outcome of this last save is not observed
		// and lastSaveTime is not updated.
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	/**
	 * Dispatches on the intent action. START and SET_ITEM do nothing, and an unknown action falls
	 * through. START_NOT_STICKY means the system does not restart the service after killing it
	 * unless start intents are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev752692.app851250.AudioCache.action.START")) {
			// this block is intentionally empty.
		} else if (action.equals("com.mivorio.dev752692.app851250.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.FILENAME");
			// A missing filename falls back to the current file. If both are empty, saveCache
			// receives the empty or null name and startSaver ignores it.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				 filename = currentFilename;
			}
			// ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves unless the same file
			// is already being saved.
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev752692.app851250.extra.ONLY_IF_CHANGED", false);
			if (onlyIfChanged) {
				if (hasUnsavedChanges()) {
					saveCache(filename);
				}
			} else {
				saveCache(filename);
			}
		} else if (action.equals("com.mivorio.dev752692.app851250.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.FILENAME");
			// The same fallback as SAVE_CACHE applies; an empty result is ignored by loadCache.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			loadCache(filename);
		} else if (action.equals("com.mivorio.dev752692.app851250.AudioCache.action.SET_ITEM")) {
			// this block is intentionally empty.
		} else if (action.equals("com.mivorio.dev752692.app851250.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev752692.app851250.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev752692.app851250.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev752692.app851250.extra.AUTOPLAY_INTENT");
			// The boolean result is not reported back to whoever sent the intent.
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev752692.app851250.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.FROM_URI");
			deleteCache(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public final void notifyStatus(String fromUri, CacheItem.DownloadState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}

	/**
	 * Progress is stored on the map entry only; the notification's progress bar is driven by
	 * PROGRESS broadcasts instead.
	 */
	@Override
	public final void setDownloadProgress(String fromUri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress);
		}
	}

	@SuppressWarnings("unused")
	public final boolean hasItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.contains(fromUri);
		}
		return false;
	}

	@SuppressWarnings("unused")
	public final boolean isCached(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.isCached(fromUri);
		}
		return false;
	}

	@SuppressWarnings("unused")
	public final String getFilePath(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getPath(fromUri);
		}
		return "";
	}

	@SuppressWarnings("unused")
	public final void setItemFlag(String fromUri, boolean cached) {
		if (cacheMap != null) {
			cacheMap.setCached(fromUri, cached);
		}
	}

	/**
	 * Asks the loader for another file in merge-and-delete mode, unless it is the current file or
	 * was earlier recorded as not found. AudioCacheLoaderReceiver merges the reply with the
	 * current map and removes the file. The filename must not be null.
	 */
	@SuppressWarnings("unused")
	public final void requestLoad(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound && !filename.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev752692.app851250.extra.FILENAME", filename);
				intent.putExtra("com.mivorio.dev752692.app851250.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Makes filename the current cache, and does nothing for the current name. The first selection
	 * merges the entries gathered so far into the new map. Later ones save the outgoing map under
	 * its own name first, then switch without merging. The filename must not be null.
	 */
	@SuppressWarnings("unused")
	public final void selectCache(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFilename)) return;
				if (currentFilename == null || currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				// Force registration of the cache
				registerCache(currentFilename, cacheMap);
				// The save runs in the background while switchCache already replaces cacheMap, and
				// the outgoing map stays reachable through the registry under its name.
				saveCache(currentFilename);
			}
			switchCache(filename, false);
		}
	}

	/**
	 * Keeps the playback position of a file, in milliseconds.
	 */
	public final void savePosition(String fromUri, int position) {
		if (cacheMap != null) {
			cacheMap.setPosition(fromUri, position);
		}
	}

	/**
	 * Returns CacheItem.empty() rather than null when there is no map.
	 */
	@SuppressWarnings("unused")
	public final CacheItem getItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	/**
	 * Applies downloader outcomes to the current map when a broadcast names the current cache file
	 * or the map already holds its URI, and ignores the rest. The exception is DOWNLOADED for
	 * another file, which is forwarded to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@SuppressWarnings("Java8ListRemoveIf")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean usingMyCache;
			String filename = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.AUDIO_CACHE_FILENAME");
			// True only when the broadcast carries the cache filename that is current now, so
			// downloads started for an earlier file no longer count as owned.
			usingMyCache = filename != null && filename.equals(currentFilename);

			if ("com.mivorio.dev752692.app851250.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (usingMyCache || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.TO_PATH");
						// Status becomes DOWNLOADING, and the URI is added to the pending set
						// before AudioCache listeners hear of it.
						cacheMap.setStatus(fromUri, CacheItem.DownloadState.DOWNLOADING);
						addPending(fromUri);
						Intent i=new Intent();
						i.setAction("com.mivorio.dev752692.app851250.AudioCache.broadcast.DOWNLOADING");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.mivorio.dev752692.app851250.extra.FROM_URI", fromUri);
						i.putExtra("com.mivorio.dev752692.app851250.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(i);
					}
				}
			}
			if ("com.mivorio.dev752692.app851250.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (usingMyCache || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.TO_PATH");
						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.DownloadState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev752692.app851250.extra.AUTOPLAY", false);
						// Autoplay fires only when it was requested and a PendingIntent came with
						// it; a cancelled PendingIntent is ignored.
						if (autoplay) {
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev752692.app851250.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Nothing to do in this case.
								}
							}
						}
						// Read before the URI is removed below; owning the cache filename alone is
						// enough to count the download down.
						boolean wasPending = usingMyCache || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// At zero the count is clamped, the map saved if it changed, and the
						// foreground notification removed. Example: two downloads give 2, the
						// first DOWNLOADED leaves 1, and the second reaches 0 and saves.
						if (wasPending) {
							--activeDownloadCount;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					if (!usingMyCache) {
						// The download belongs to another cache file, so let the updater record it there.
						String toPath = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.TO_PATH");
						// The cache filename, the URI and the path must all be non-empty, or the
						// result is dropped. This runs even when the current map also held the URI
						// above, so the result is then recorded in both files.
						if (filename != null && !filename.isEmpty() && fromUri != null  && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
							Intent updater = new Intent("com.mivorio.dev752692.app851250.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Forwards all of the downloader's extras, the autoplay ones
								// included, before the three keys below are set.
								updater.putExtras(intent.getExtras());
							}
							updater.putExtra("com.mivorio.dev752692.app851250.extra.AUDIO_CACHE_FILENAME", filename);
							updater.putExtra("com.mivorio.dev752692.app851250.extra.KEY", fromUri);
							updater.putExtra("com.mivorio.dev752692.app851250.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updater);
						}
					}
				}
			}
			if ("com.mivorio.dev752692.app851250.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (usingMyCache || cacheMap.contains(fromUri)) {
						// Both sizes default to 0 when missing and are narrowed to int for the
						// progress bar.
						long receivedSize = intent.getLongExtra("com.mivorio.dev752692.app851250.extra.PROGRESS_BYTES", 0L);
						long totalSize = intent.getLongExtra("com.mivorio.dev752692.app851250.extra.TOTAL_BYTES", 0L);
						String toPath = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.TO_PATH");
						// Only the last path segment is shown. Example: /x/downloads/a.mp3 gives
						// a.mp3, and a path with only backslashes is split on the last backslash.
						String toFileName = "";
						if (toPath != null) {
							toFileName = toPath;
							int offset = toFileName.lastIndexOf('/');
							if (offset < 0) offset = toPath.lastIndexOf('\\');
							if (offset >= 0) toFileName = toFileName.substring(offset + 1);
						}
						Notification notification = getNotificationBuilder().setContentText(toFileName).setProgress((int) totalSize, (int) receivedSize, false).build();
						// Reposted under the id used by startForeground, so the foreground
						// notification updates in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.mivorio.dev752692.app851250.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (usingMyCache || cacheMap.contains(fromUri)) {
						// Status is set for any handled URI, but the pending set and counter
						// change only for counted downloads, as with DOWNLOADED.
						cacheMap.setStatus(fromUri, CacheItem.DownloadState.CANCELLED);
						if (usingMyCache || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							--activeDownloadCount;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.mivorio.dev752692.app851250.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (usingMyCache || cacheMap.contains(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.DownloadState.ERROR);
						// A non-empty message is passed on with the URI; otherwise the generic
						// ERROR with an empty FILE extra is sent.
						String errorMessage = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent i=new Intent();
							i.setAction("com.mivorio.dev752692.app851250.AudioCache.broadcast.ERROR");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.mivorio.dev752692.app851250.extra.ERROR_MESSAGE", errorMessage);
							i.putExtra("com.mivorio.dev752692.app851250.extra.FILE", fromUri);
							broadcastManager.sendBroadcast(i);
						} else {
							broadcastError();
						}
						if (usingMyCache || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							--activeDownloadCount;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on saver outcomes for the name in savingFilename and ignores any other name. Each
	 * outcome clears the in-flight name and, if a file is queued in nextFilename, starts loading
	 * it.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev752692.app851250.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Only SAVED moves lastSaveTime, so after a cancelled or failed save the map
					// still counts as changed and saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					Intent intent2 = new Intent();
					intent2.setAction("com.mivorio.dev752692.app851250.AudioCache.broadcast.SAVED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra("com.mivorio.dev752692.app851250.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent2);
					savingFilename = "";
					if (nextFilename != null && nextFilename.length() > 0) {
						loadCache(nextFilename);
						nextFilename = "";
					}
				}
			} else if ("com.mivorio.dev752692.app851250.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (nextFilename != null && nextFilename.length() > 0) {
						loadCache(nextFilename);
						nextFilename = "";
					}
				}
			} else if ("com.mivorio.dev752692.app851250.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (nextFilename != null && nextFilename.length() > 0) {
						loadCache(nextFilename);
						nextFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader outcomes in two modes. A normal load of the current file switches to its map.
	 * A merge-and-delete load, started by requestLoad, folds the current map into the loaded one,
	 * deletes the file and records it as not found.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev752692.app851250.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.FILENAME");
				// A LOADED without a filename is dropped.
				if (filename == null || filename.length() <= 0) return;
				boolean merge = intent.getBooleanExtra("com.mivorio.dev752692.app851250.extra.MERGE_AND_DELETE", false);
				if (merge) {
					boolean merged = false;
					if (filename != null && filename.length() > 0) {
						// A reply for the current file itself is skipped, so nothing is merged,
						// deleted or broadcast.
						if (!filename.equals(currentFilename)) {
							// Merge the current cache into the loaded one, then delete the loaded file.
							AudioCacheMap targetCache = getCache(filename);
							// Without a registered map for the file there is nothing to merge
							// into, and the reply is dropped.
							if (targetCache != null) {
								if (targetCache != null) {
									targetCache.deleteCallback = deleteCallback;
									targetCache.statusListener = mapStatusCallback;
									if (targetCache != cacheMap && cacheMap != null) {
										targetCache.merge(cacheMap);
									}
									cacheMap = targetCache;
									// The merged map is registered under currentFilename, and its
									// own name is removed from the registry further down.
									registerCache(currentFilename, cacheMap);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory; the file is deleted in the background.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
										@Override
										public final void onResult(boolean deleted) {
											// The result is not used.
										}
									});
									deleteTask.execute(path);
								}
								// Recorded even when the delete fails, so requestLoad skips this
								// file from now on.
								markNotFound(AudioCacheService.this, filename);
								if (filename.length() > 0 && cacheRegistry != null) {
									cacheRegistry.remove(filename);
								}
								merged = true;
							}
						}
					}
					if (merged) {
						// Counts as a change, so the merged map is later saved under the current
						// filename.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else if (filename.equals(currentFilename)) {
					// The second switchCache pass adopts the registered map and merges in entries
					// added while loading.
					switchCache(filename, true);
					if (filename.equals(nextFilename)) {
						nextFilename = "";
					}
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFilename = "";
				}
			} else if ("com.mivorio.dev752692.app851250.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.mivorio.dev752692.app851250.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.mivorio.dev752692.app851250.extra.MERGE_AND_DELETE", false);
				// For a merge request the missing file is only recorded, so requestLoad stops
				// asking for it, and nothing is broadcast.
				if (merge) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.mivorio.dev752692.app851250.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.mivorio.dev752692.app851250.extra.MERGE_AND_DELETE", false);
				// Errors from merge-and-delete requests are ignored entirely.
				if (!merge) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Finishes downloads that were recorded through the updater. Only pending keys touch the
	 * counter, but DOWNLOADED is announced either way.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@SuppressWarnings("Java8ListRemoveIf")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev752692.app851250.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.PATH");
					// Autoplay fires here for downloads that were recorded into another cache file
					// through the updater.
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev752692.app851250.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev752692.app851250.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Nothing to do in this case.
							}
						}
					}
					// Pending keys were counted in download, so each is removed from the set and
					// the counter drops, clamped at zero.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			}
			// CANCELLED and ERROR only release a pending key and the counter; nothing is broadcast
			// for them.
			if ("com.mivorio.dev752692.app851250.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.mivorio.dev752692.app851250.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
