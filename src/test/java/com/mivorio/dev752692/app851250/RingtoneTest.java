/*
 * Robolectric tests drive the Audio418840 screen's row context menu and SetRingtoneService,
 * checking that a track becomes the default ringtone, notification sound or alarm sound. Setup
 * runs in a fixed order. It builds a ServiceHost, mounts storage and grants the storage
 * permission, then registers a local receiver that turns the service's broadcasts into strings in
 * results. Only then does it build the activity and wait for its playlist. Each test picks a menu
 * item by group and row with select, and lets host.waitFor deliver started service intents until
 * enough results arrive. The permission tests answer dialogs and permission requests through
 * Robolectric shadows.
 */
package com.mivorio.dev752692.app851250;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import audioserver.FileServerStub;

/** Set as ringtone, notification sound or alarm from the row context menu (job 5). */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Shared prefix of the service's actions and extras; the receiver strips it, so results hold
     * bare action names.
     */
    private static final String PREFIX = "com.mivorio.dev752692.app851250.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    /** RINGTONE_SET or ERROR, the latter with its message. */
    private final List<String> results = new ArrayList<>();
    /**
     * Built before the receiver is registered, because its constructor drops the
     * LocalBroadcastManager instance and any receivers already on it.
     */
    private ServiceHost host;
    private Audio418840 activity;

    @Before
    public void open() {
        // Must come first: registering the receiver before this would put it on the instance that
        // ServiceHost discards.
        host = new ServiceHost();
        // Mounted storage and a granted permission let a plain select reach the service without
        // any dialog; checksGiveTheirToasts and storageStep change these.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent filter matches only if every category of the intent is in the filter, so
        // broadcasts carrying the default category also match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("com.mivorio.dev752692.app851250.extra.ERROR_MESSAGE");
                // For example, action PREFIX + "ERROR" with message "Invalid parameters" is stored
                // as "ERROR Invalid parameters", and PREFIX + "RINGTONE_SET" without a message as
                // "RINGTONE_SET".
                results.add(intent.getAction().substring(PREFIX.length()) + (message != null ? " " + message : ""));
            }
        }, filter);

        // setup() runs the activity through create, start and resume, but the playlist fills
        // later, so the wait below also delivers service intents while it polls.
        activity = Robolectric.buildActivity(Audio418840.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10_000);
    }

    /**
     * The group picks the sound type and the item id picks the row: group 1 is the ringtone, 2 the
     * notification and 3 the alarm, as eachTypeSetsTheChosenTrackAsItsDefault checks.
     */
    private boolean select(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return activity.onContextItemSelected(item);
    }

    /**
     * results is never cleared within a test, so count is cumulative; the third select in a test
     * waits for 3.
     */
    private void awaitResults(int count) {
        host.waitFor(() -> results.size() >= count, 10_000);
    }

    /**
     * Reads the stream to its end in 4 KB chunks; the try-with-resources closes it even when a
     * read fails.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream closed = in) {
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }
        return out.toByteArray();
    }

    /** The default of the type is the copy of the asset, registered in the type's folder. */
    private void assertDefault(int type, String asset, String folder, String flag) throws IOException {
        // The default URI is compared byte for byte with the asset under the screen's asset
        // folder, then queried for its display name, relative path and the type's flag column.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertArrayEquals(read(app.getAssets().open("Audio418840/" + asset)),
                read(app.getContentResolver().openInputStream(uri)));
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH, flag}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(asset, cursor.getString(0));
            assertTrue(cursor.getString(1).startsWith(folder));
            assertEquals(1, cursor.getInt(2));
        }
    }

    @Test
    public void eachTypeSetsTheChosenTrackAsItsDefault() throws IOException {
        // Row 0 holds morning.wav and row 1 noon.wav, so these three selects set morning, noon and
        // morning as ringtone, notification and alarm.
        assertTrue(select(1, 0));
        awaitResults(1);
        assertDefault(RingtoneManager.TYPE_RINGTONE, "morning.wav", Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE);
        assertTrue(select(2, 1));
        awaitResults(2);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, "noon.wav", Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        assertTrue(select(3, 0));
        awaitResults(3);
        assertDefault(RingtoneManager.TYPE_ALARM, "morning.wav", Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM);
        // Exactly three successes and no ERROR entry between them.
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), results);
    }

    @Test
    public void serviceReportsWhatItCouldNotSet() {
        // Starts the service directly, bypassing the screen's checks; the item names an asset that
        // the folder does not hold.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("missing.wav", "Missing", "", PlaybackType.FILE));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio418840");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        app.startService(intent);
        // An intent with no extras at all; both starts are delivered in order by awaitResults.
        app.startService(new Intent(app, SetRingtoneService.class));
        awaitResults(2);
        assertTrue(results.get(0), results.get(0).startsWith("ERROR ") && results.get(0).contains("missing.wav"));
        assertEquals("ERROR Invalid parameters", results.get(1));
        // A failed alarm request leaves the alarm setting unset.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    /** A remote file is copied from its server. */
    @Test
    public void remoteFileIsCopiedFromItsUrl() throws IOException {
        // Port 0 lets the stub take a free port; the try block closes the server after the checks.
        try (FileServerStub server = new FileServerStub(0)) {
            Intent intent = new Intent(app, SetRingtoneService.class);
            // No AUDIO_FOLDER extra is given here, so the item carries the full server URL instead
            // of an asset name.
            intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(server.url("/files/dusk.wav"), "Dusk tone", "", PlaybackType.FILE));
            intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
            app.startService(intent);
            awaitResults(1);
            assertEquals(Arrays.asList("RINGTONE_SET"), results);
            // The bytes now behind the default alarm URI must equal what the server serves for the
            // same path.
            assertArrayEquals(read(new URL(server.url("/files/dusk.wav")).openStream()), read(app.getContentResolver()
                    .openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM))));
        }
    }

    /** Each failed check of applySoundChoice gives its toast and starts nothing. */
    @Test
    public void checksGiveTheirToasts() {
        // Row 2 is a live stream, and row 9 lies past the end of the list; each check refuses with
        // its own toast.
        select(2, 2);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        select(3, 9);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        // With no phone, only the ringtone is refused; the alarm check at 182 fails instead on the
        // unmounted storage.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals("A ringtone needs a phone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(3, 0);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        // None of the refused selects started a service.
        assertNull(shadowOf(app).peekNextStartedService());

        // A second screen, asked before its playlist has loaded.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The field now points at a fresh screen, and select is called without waiting for its
        // adapter to fill.
        activity = Robolectric.buildActivity(Audio418840.class).setup().get();
        select(2, 0);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    /** Answers the confirm dialog showing message: a button, or cancel for 0. */
    private void answer(String message, int button) {
        // The latest dialog is the confirm dialog just shown; its text is read from the platform's
        // message view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The DialogInterface button constants are negative, so 0 is free to mean cancel.
        if (button == 0) {
            dialog.cancel();
        } else {
            dialog.getButton(button).performClick();
        }
        // Runs the work that the dialog's listeners posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    private void setCanWrite(boolean canWrite) {
        // The screen's write-settings check reads this app-op for the app's own uid and package;
        // ERRORED stands for not allowed.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The system's answer to the storage request the screen made: granted, denied, or none when cancelled. */
    private void answerRequest(int... grantResults) {
        // The permission request's intent, taken from the activities the screen started for a
        // result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent();
        // Mirrors a system reply: no names and no results when cancelled, otherwise the storage
        // permission with its result.
        data.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", grantResults.length == 0 ? new String[0] : new String[]{STORAGE});
        data.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grantResults);
        // Also grants it on the application, so a later permission check by the screen or service
        // sees the grant.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(STORAGE);
        }
        // An empty answer stands for a cancelled request and returns RESULT_CANCELED.
        shadowOf(activity).receiveResult(request, grantResults.length == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /** The settings screen is opened from the confirm dialog; coming back allowed leads to the storage step. */
    @Test
    public void writeSettingsStep() {
        String message = "Setting a default sound needs permission to modify system settings. Open them?";
        // Writing settings is not allowed and storage is denied, so the screen has to walk through
        // both steps.
        setCanWrite(false);
        shadowOf(app).denyPermissions(STORAGE);
        ShadowActivity screen = shadowOf(activity);

        // Neither the negative button nor a cancel opens the settings screen.
        select(3, 1);
        answer(message, DialogInterface.BUTTON_NEGATIVE);
        select(3, 1);
        answer(message, 0);
        assertNull(screen.peekNextStartedActivityForResult());

        // Back from the settings screen without the permission: the request is dropped.
        select(3, 1);
        answer(message, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings intent targets this app's own package.
        assertEquals("package:com.mivorio.dev752692.app851250", settings.intent.getDataString());
        // Coming back still without the app-op: the screen asks for no storage permission.
        screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(screen.getLastRequestedPermission());

        select(3, 1);
        answer(message, DialogInterface.BUTTON_POSITIVE);
        settings = screen.getNextStartedActivityForResult();
        // Allowed before coming back; the result code is still CANCELED, so the screen goes by the
        // app-op itself and not by the result code.
        setCanWrite(true);
        screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // The request code follows the group: alarm group 3 asks with code 3.
        assertEquals(3, screen.getLastRequestedPermission().requestCode);
        // Once storage is granted, the waiting alarm request reaches the service and the alarm
        // default is set.
        answerRequest(PackageManager.PERMISSION_GRANTED);
        awaitResults(1);
        assertEquals(Arrays.asList("RINGTONE_SET"), results);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /** The storage permission: asked at once, or after the rationale; refused or cancelled, nothing is set. */
    @Test
    public void storageStep() {
        String message = "The track is saved to shared storage before it is set. Allow that?";
        shadowOf(app).denyPermissions(STORAGE);
        ShadowActivity screen = shadowOf(activity);

        // Without a rationale the screen asks at once, with the notification group's code 2.
        select(2, 1);
        assertEquals(2, screen.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{STORAGE}, screen.getLastRequestedPermission().requestedPermissions);
        // A refusal and then a cancelled request both start nothing, as the empty results at 281
        // confirm.
        answerRequest(PackageManager.PERMISSION_DENIED);
        select(2, 1);
        answerRequest();

        // With a rationale due, the screen first shows its own confirm dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(1, 0);
        answer(message, DialogInterface.BUTTON_NEGATIVE);
        select(1, 0);
        answer(message, 0);
        // The negative button and a cancel both leave no permission request started.
        assertNull(screen.peekNextStartedActivityForResult());
        select(1, 0);
        answer(message, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, screen.getLastRequestedPermission().requestCode);
        // Runs everything pending while the request is unanswered; nothing may be set yet.
        host.deliver();
        assertTrue(results.isEmpty());

        answerRequest(PackageManager.PERMISSION_GRANTED);
        awaitResults(1);
        assertEquals(Arrays.asList("RINGTONE_SET"), results);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The earlier notification requests were refused or cancelled, so the notification default
        // stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
