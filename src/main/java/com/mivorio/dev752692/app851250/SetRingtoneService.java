/*
 * Runs on the IntentService worker thread, one intent at a time. It checks the item and the
 * ringtone type, opens the source stream, and writes the audio into shared storage: through the
 * media store from Android Q on, as a public file before it. It then registers the file and makes
 * it the system default for that type. Each handled outcome ends in one local broadcast.
 */
package com.mivorio.dev752692.app851250;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track out of the assets, or from its URL for a remote file, and sets it as the default
 * ringtone, notification or alarm.
 * Audio418840.applySoundChoice starts it once storage, permissions and the item are checked; the
 * result goes back as RINGTONE_SET or ERROR (with ERROR_MESSAGE) to its SetRingtoneReceiver.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev752692.app851250.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev752692.app851250.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Holds a RingtoneManager TYPE_ value; any other value, or a missing extra, is rejected.
     */
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev752692.app851250.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev752692.app851250.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.mivorio.dev752692.app851250.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev752692.app851250.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra gives -1, which matches none of the TYPE_ constants, so getDirectory
        // returns null for it.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String directory = getDirectory(type);
        if (item == null || directory == null) {
            broadcast(BROADCAST_ERROR, getString(R.string.error_invalid_parameters));
            return;
        }

        // The stored file keeps the last path segment of the source, so a url ending in
        // /sounds/bell.mp3 becomes bell.mp3, and the MIME type is guessed from that extension.
        String name = new File(item.url).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // type has passed getDirectory, so exactly one of these three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // Assets are read from the path that assetPath builds from the folder extra; anything else
        // is fetched from its url. The try-with-resources closes the source on every path.
        ContentResolver resolver = getContentResolver();
        // Opened first, so a missing asset or file leaves nothing behind in shared storage.
        try (InputStream in = item.isAsset() ? getAssets().open(item.assetPath(folder)) : new URL(item.url).openStream()) {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through the media store, which places the file.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // Returns null when the store refuses the row; then nothing is copied, and the
                // null check below reports it.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(in, resolver.openOutputStream(uri));
                }
            } else {
                // Written as a file in the public folder, then registered by its path.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                // copy closes the file stream even when writing fails.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath picks the audio table, internal or external, that the
                // file's path belongs to.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri == null) {
                broadcast(BROADCAST_ERROR, "Unable to add " + name + " to the media store");
                return;
            }

            // Reached only with a row URI in hand; on success the receiver gets RINGTONE_SET with
            // no message extra.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(BROADCAST_RINGTONE_SET, null);
        } catch (IOException | SecurityException e) {
            // Covers failed opens, network reads and copies, and permission refusals from the
            // store or settings; the exception's own message is sent, and it may be null.
            broadcast(BROADCAST_ERROR, e.getMessage());
        }
    }

    /** The shared-storage folder for each RingtoneManager type; null for any other value. */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /** Copies in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Naming out in the resource clause closes it on normal exit and on exceptions; in is left
        // open for the caller's try to close.
        try (OutputStream closed = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    /** Sent with category DEFAULT, as the activity's receiver filter requires. */
    private void broadcast(String action, String errorMessage) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A null message, as on success, leaves the extra out entirely.
        if (errorMessage != null) {
            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
