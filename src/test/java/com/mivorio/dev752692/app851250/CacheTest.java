/*
 * Drives AudioCacheService under Robolectric against a local file server. Requests go in as
 * intents or as direct calls on the service instance. Every AudioCache broadcast is recorded in
 * order, so tests can read the statuses and the last broadcast of each action. Tests call deliver
 * or waitFor on the ServiceHost before checking results.
 */
package com.mivorio.dev752692.app851250;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import audioserver.FileServerStub;

/** AudioCacheService through its intents, bound calls and the screen that binds it. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The prefix shared by every action, broadcast and extra key the service uses.
     */
    private static final String P = "com.mivorio.dev752692.app851250.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private FileServerStub server;
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Every cache file name used below is registered with null before each test, and saved.dat
        // is registered again before the first test loads it.
        for (String name : new String[]{"audio_cache.dat", "Audio418840_cache.dat", "a.dat", "b.dat", "m.dat", "saved.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        server = new FileServerStub(0);
        host = new ServiceHost();
        // Direct calls go to this instance; the tests expect it to be the one that also handles
        // the started intents.
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "ERROR", "SAVED", "DOWNLOADING", "DOWNLOADED",
                "DELETED", "ALREADY_IN_CACHE", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // A filter matches an intent only when it holds all of the intent's categories, so DEFAULT
        // is added to catch broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void send(String action, String extra, String value) {
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
    }

    /** The last AudioCache broadcast of the action, or null. */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) found = intent;
        }
        return found;
    }

    private List<String> statuses(String uri) {
        List<String> list = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps only the broadcasts about this uri that carry a status, in the order they were
            // sent.
            if (uri.equals(intent.getStringExtra(P + "extra.FILE")) && intent.getStringExtra(P + "extra.STATUS") != null) {
                list.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return list;
    }

    /** Runs the action on each local broadcast of the name, after the app's own receivers. */
    private void on(String broadcast, Runnable action) {
        IntentFilter filter = new IntentFilter(broadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                action.run();
            }
        }, filter);
    }

    private void download(String url) {
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url));
    }

    @Test
    public void downloadsIntoCacheThenSavesAndLoadsTheMap() throws Exception {
        String url = server.url("/files/dawn.wav");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 1, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // AUTOPLAY with its PendingIntent asks for playback once the file is in; the test checks
        // that the PendingIntent was sent.
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        host.waitFor(() -> last("DOWNLOADED") != null, 10_000);

        String path = last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        // Downloads land under files/downloads and are named after the last segment of the url.
        assertEquals(new File(app.getFilesDir(), "downloads/dawn.wav").getPath(), path);
        assertEquals(path, service.getFilePath(url));
        assertArrayEquals(FileServerStub.tone("dawn.wav"), Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        // The autoplay PendingIntent is the first global broadcast; the service's own broadcasts
        // go through LocalBroadcastManager and are not in this list.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The download ran as a foreground service with this notification id and left the
        // foreground at the end.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a cached url answers ALREADY_IN_CACHE with the existing path.
        download(url);
        host.deliver();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The position set here must survive a save to saved.dat and a load into a fresh map: 1500
        // goes in and 1500 comes out.
        service.savePosition(url, 1500);
        send("SAVE_CACHE", "FILENAME", "saved.dat");
        host.waitFor(() -> last("SAVED") != null, 10_000);
        // Registered with null again, so the loaded map is a distinct object, as the identity
        // check below expects.
        AudioCacheService.registerCache("saved.dat", null);
        send("LOAD_CACHE", "FILENAME", "saved.dat");
        host.deliver();
        AudioCacheMap loaded = AudioCacheService.getCache("saved.dat");
        assertTrue(loaded != service.cacheMap && loaded.isCached(url));
        assertEquals(path, loaded.getPath(url));
        assertEquals(1500, loaded.getItem(url).position);
    }

    @Test
    public void cancelStopsTheDownload() {
        String url = server.url("/slow/dusk.wav");
        // Cancelling from inside the DOWNLOADING broadcast stops the download while it is in
        // progress.
        on(P + "AudioCache.broadcast.DOWNLOADING", () -> service.cancelDownload(url));
        download(url);
        host.deliver();
        assertEquals(CacheItem.DownloadState.CANCELLED, service.cacheMap.getStatus(url));
        // The partial file is removed, and no DOWNLOADED follows.
        assertFalse(new File(service.getFilePath(url)).exists());
        assertEquals(null, last("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileOrReportsTheError() throws Exception {
        String url = server.url("/files/dawn.wav");
        download(url);
        host.waitFor(() -> last("DOWNLOADED") != null, 10_000);
        String path = service.getFilePath(url);
        send("DELETE", "FROM_URI", url);
        host.waitFor(() -> last("DELETED") != null, 10_000);
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists() || service.isCached(url));
        // After a delete, the item stays in the map with status READY but is no longer cached.
        assertEquals(CacheItem.DownloadState.READY, service.cacheMap.getStatus(url));

        // A folder that is not empty cannot be deleted.
        File folder = new File(app.getFilesDir(), "full");
        assertTrue(new File(folder, "x").mkdirs());
        // The item is pointed at that folder, and setItemFlag makes it count as cached again, so
        // DELETE tries the folder; the error names the path, and the item stays cached.
        service.cacheMap.setPath(url, folder.getPath());
        service.setItemFlag(url, true);
        send("DELETE", "FROM_URI", url);
        host.waitFor(() -> last("ERROR") != null, 10_000);
        assertEquals("Unable to delete " + folder.getPath(), last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isCached(url));
    }

    @Test
    public void refusedPageAndServerErrorAreErrors() {
        // A text/html response is refused and named in the message; the status becomes ERROR and
        // no file is left behind.
        String page = server.url("/page.html");
        download(page);
        host.deliver();
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.DownloadState.ERROR, service.cacheMap.getStatus(page));
        assertFalse(new File(service.getFilePath(page)).exists());

        // A 500 reply is also an error, with the code in the message.
        String error = server.url("/error");
        download(error);
        host.deliver();
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("500"));
        assertEquals(CacheItem.DownloadState.ERROR, service.cacheMap.getStatus(error));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void selectCacheSavesTheOldFileAndMergesTheLoadedOne() throws Exception {
        AudioCacheMap file = new AudioCacheMap(null);
        file.setCached("u2", true);
        file.save(app, "m.dat");
        service.savePosition("u0", 50);
        // Selecting a file keeps what was recorded before it, so the 50 stored for u0 survives.
        service.selectCache("a.dat");
        host.deliver();
        assertEquals(50, service.getItem("u0").position);
        service.savePosition("u1", 100);

        // Selecting m.dat writes the current map to a.dat first. u1 leaves the current map but
        // reads back from a.dat with position 100, while u2 is merged in from m.dat.
        service.selectCache("m.dat");
        // u3 is set between selectCache and deliver, and it still ends up in the merged map with
        // 300.
        service.savePosition("u3", 300);
        host.deliver();
        assertTrue(service.isCached("u2"));
        assertEquals(300, service.getItem("u3").position);
        assertFalse(service.hasItem("u1"));
        assertEquals(100, AudioCacheMap.load(app, "a.dat").getItem("u1").position);
        assertEquals("m.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        String url = server.url("/files/dusk.wav");
        service.selectCache("a.dat");
        host.deliver();
        // Switching to b.dat while the download runs must not move its result: the result is
        // recorded in a.dat, the file selected when the download started.
        on(P + "FileDownloader.broadcast.DOWNLOADING", () -> service.selectCache("b.dat"));
        download(url);
        host.waitFor(() -> last("DOWNLOADED") != null, 10_000);
        // A further deliver after DOWNLOADED lets queued work run before the maps are checked.
        host.deliver();

        String path = last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        AudioCacheMap a = AudioCacheMap.load(app, "a.dat");
        assertTrue(a.isCached(url) && new File(path).exists());
        assertEquals(path, a.getPath(url));
        assertEquals(CacheItem.DownloadState.DOWNLOADED, a.getStatus(url));
        // The current map, now the one for b.dat, has no item for the url.
        assertFalse(service.hasItem(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playlistScreenBindsAndMergesItsOldCacheFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setCached("u1", true);
        old.setPath("u1", "/x/u1.wav");
        old.save(app, "Audio418840_cache.dat");
        // Creating the playlist screen binds the service, which reads the screen's old cache file
        // into the map for audio_cache.dat and deletes the old file.
        Robolectric.buildActivity(Audio418840.class).setup();
        host.waitFor(() -> service.isCached("u1"), 10_000);
        assertEquals("/x/u1.wav", service.getFilePath("u1"));
        assertTrue(service.cacheMap == AudioCacheService.getCache("audio_cache.dat"));
        assertFalse(app.getFileStreamPath("Audio418840_cache.dat").exists());
    }
}
