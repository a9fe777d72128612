/*
 * Downloads one URI per queued intent to a file or directory, reporting each stage through local
 * broadcasts that carry the request's own extras. onHandleIntent reads the extras on the worker
 * thread and calls downloadFile, which holds a Wi-Fi lock while Downloader.download runs with a
 * DownloadListener that posts progress. A cancel intent is handled in onStartCommand on the main
 * thread by setting the shared volatile cancelled flags, matched against the fromUri and timestamp
 * fields of the running request. onDestroy sets the same flags.
 */
package com.mivorio.dev752692.app851250;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * A cancel intent names its target with EXTRA_FROM_URI and, optionally, EXTRA_TIMESTAMP.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev752692.app851250.FileDownloader.action.CANCEL";
	/**
	 * Each broadcast action below copies the request's extras, then sets EXTRA_FROM_URI.
	 */
	public static final String BROADCAST_CANCELED = "com.mivorio.dev752692.app851250.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev752692.app851250.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev752692.app851250.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_ERROR = "com.mivorio.dev752692.app851250.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev752692.app851250.FileDownloader.broadcast.PROGRESS";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev752692.app851250.extra.ACCEPT_HEADER";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev752692.app851250.extra.ERROR_MESSAGE";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev752692.app851250.extra.FROM_URI";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev752692.app851250.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev752692.app851250.extra.PROGRESS_BYTES";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev752692.app851250.extra.TIMESTAMP";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev752692.app851250.extra.TOTAL_BYTES";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev752692.app851250.extra.TO_PATH";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev752692.app851250.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Set on the main thread in onStartCommand, and reset and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate; every broadcast helper depends on it.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * URI of the request being handled, written on the worker thread and compared in
	 * onStartCommand.
	 */
	private volatile String fromUri;
	/**
	 * Replaced for each download in downloadFile; a cancel or onDestroy sets its flag.
	 */
	DownloadListener progressListener;
	/**
	 * Request time of the running download; 0 when the intent has none.
	 */
	private volatile long timestamp;

	/**
	 * Progress callback for a single download, whose own volatile cancelled flag is set from the
	 * main thread and handed back to Downloader through onProgress.
	 */
	private final class DownloadListener implements Downloader.ProgressCallback {

		private String fromUri;
		private Intent originalIntent;
		private long totalBytes;
		volatile boolean cancelled;

		DownloadListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getUpdateThreshold() {
			// The larger of 5% of the total and 2 MiB: a 100,000,000-byte file gives 5,000,000,
			// while a 10,000,000-byte file gives 500,000, so 2,097,152 is used. Before
			// setTotalBytes is called the total is 0 and the threshold is 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
		}

		@Override
		public final boolean onProgress(long bytesDownloaded) {
			// No progress is broadcast once cancelled, and the flag is returned to the caller.
			if (!cancelled)
				FileDownloader.this.broadcastProgress(fromUri, bytesDownloaded, totalBytes, originalIntent);
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Downloads the file to the target path specified.
	 */
	private File downloadFile(String fromUri, String toPath,
                              String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent
            ) {
		// Null arguments return null without broadcasting anything.
		if (fromUri == null || toPath == null)
			return null;
		File dest = new File(toPath);
		// With a directory target the name comes from the URL; an IllegalArgumentException thrown
		// here is not caught in this method.
		if (dest.isDirectory()) {
			// Guess a filename
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
				throw new IllegalArgumentException(
						getString(R.string.unable_to_determine_filename));
			dest = new File(dest, filename);
		}
		
		// If overwrite is false and the file exists, nothing is downloaded and the existing file
		// is returned, so onHandleIntent still reports DOWNLOADED.
		if (overwrite || !dest.exists()) {
			// Set up WifiLock
			WifiManager wifiManager = (WifiManager) getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			if (lock != null) {
				// Not reference counted, so one release frees the lock however often it was
				// acquired.
				lock.setReferenceCounted(false);
				try {
					// Acquiring can throw UnsupportedOperationException; it is only logged and the
					// download goes ahead without the lock.
					lock.acquire();
				} catch(UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			try {
				broadcastDownloadingStarted(dest.getAbsolutePath(), fromUri, originalIntent);
				// The listener gets a copy of the request intent for its progress broadcasts.
				progressListener = new DownloadListener(fromUri, new Intent(originalIntent));
				Downloader.download(fromUri, dest, acceptHeader,
                        unacceptableMimeTypes, progressListener);
				return dest;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				broadcastError(fromUri, ioe.getMessage(), originalIntent);
			} finally {
				// Runs on success and failure alike, so the lock is never left held after this
				// method.
				if (lock != null && lock.isHeld()) {
					lock.release();
				}
			}
		} else {
			// Re-use existing destination
			return dest;
		}
		return null;
	}

    /**
     * Extras of the request are put first, so the EXTRA_FROM_URI set afterwards overrides any
     * value copied from it; the other helpers follow the same order.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloadingStarted(String toPath, String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
    }
	
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PROGRESS);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			broadcastIntent.putExtras(originalIntent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since the worker thread broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Flags both the service and the current listener, so a running download is told to stop.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel acts in onStartCommand; it is queued only so the service stops after it.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// The running request's URI and time are published before the flag is reset, so a cancel
		// arriving from now on can match this request.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		// Each request starts uncancelled: a cancel stops only the download running then.
		cancelled = false;
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent
				.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent
				.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		// Missing URI or path gives an ERROR broadcast and nothing is downloaded.
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		} else {
			File dest = downloadFile(fromUri, toPath,
                    acceptHeader, unacceptableMimeTypes, overwrite,
                    intent);
			// Cancellation is checked first: a cancelled download reports CANCELLED even when a
			// file was returned, and a null result without cancel sends nothing more, an error
			// having already been broadcast where one occurred.
			if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (dest != null) {
                broadcastDownloadingFinished(fromUri, dest.getAbsolutePath(), intent);
            }
		}
	}

    private void broadcastDownloadingFinished(String fromUri, String toPath, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			broadcastIntent.putExtras(originalIntent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A cancel or request without a time always matches; otherwise the cancel must be
				// no older than the request: cancel 100 against request 200 is ignored, cancel 300
				// against request 200 applies.
				boolean isValid = cancelTimestamp == 0
						|| timestamp == 0
						|| cancelTimestamp >= timestamp;
				// && binds tighter than ||, so a cancel with no URI stops whatever is running
				// regardless of time, while an empty URI never matches.
				if (cancelFromUri == null || cancelFromUri.length() > 0
						&& cancelFromUri.equals(fromUri) && isValid) {
					// The download stops at its next progress step and onHandleIntent reports
					// CANCELLED; the queued requests still run.
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
				}
			}
		}
		// The superclass queues every intent, cancels included, which is why onHandleIntent skips
		// ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
