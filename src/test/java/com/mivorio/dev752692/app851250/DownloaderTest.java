/*
 * Drives FileDownloader under Robolectric with a local file server. Each request carries a uri and
 * a timestamp, and every FileDownloader broadcast is recorded in order. A hook can run from inside
 * the DOWNLOADING broadcast to cancel mid-download. The last test calls Downloader.download
 * directly, with a callback that records each progress report.
 */
package com.mivorio.dev752692.app851250;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import audioserver.FileServerStub;

/** FileDownloader through its intents, and Downloader's progress and cancel rule. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private static final String P = "com.mivorio.dev752692.app851250.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private FileServerStub server;
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        server = new FileServerStub(0);
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                // The hook runs while DOWNLOADING is being delivered, so the requests it starts
                // arrive while that download is running.
                if (intent.getAction().endsWith("DOWNLOADING") && onDownloading != null) {
                    onDownloading.run();
                }
            }
        }, filter);
    }

    /**
     * Null means no hook; a test that must fire only once clears it inside the hook.
     */
    private Runnable onDownloading;

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * A null action is a plain download request; ACTION_CANCEL requests reuse the same extras.
     */
    private Intent request(String action, String url, long timestamp) {
        return new Intent(action, null, app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TIMESTAMP", timestamp);
    }

    private List<String> events(String url) {
        List<String> list = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (url.equals(intent.getStringExtra(P + "extra.FROM_URI"))) {
                // Keeps the last segment of the action, so "...FileDownloader.broadcast.PROGRESS"
                // is listed as "PROGRESS".
                list.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return list;
    }

    @Test
    public void downloadsIntoAFolderWithProgress() throws Exception {
        String url = server.url("/files/dusk.wav");
        File folder = new File(app.getFilesDir(), "music");
        assertTrue(folder.mkdirs());
        // A folder as TO_PATH gets the file named after the last segment of the url; the unknown
        // "passed" extra comes back unchanged on DOWNLOADED.
        app.startService(request(null, url, 1).putExtra(P + "extra.TO_PATH", folder.getPath())
                .putExtra(P + "extra.ACCEPT_HEADER", "audio/*").putExtra("passed", "on"));
        host.deliver();
        byte[] tone = FileServerStub.tone("dusk.wav");
        File file = new File(folder, "dusk.wav");
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), events(url));
        assertEquals(file.getPath(), broadcasts.get(0).getStringExtra(P + "extra.TO_PATH"));
        // Only one PROGRESS is sent for this file, and it holds the full length both as bytes so
        // far and as the total.
        assertEquals(tone.length, broadcasts.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(tone.length, broadcasts.get(1).getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertEquals(file.getPath(), broadcasts.get(2).getStringExtra(P + "extra.TO_PATH"));
        assertEquals("on", broadcasts.get(2).getStringExtra("passed"));
        assertArrayEquals(tone, Files.readAllBytes(file.toPath()));

        // Not overwritten: the file there is reported at once; no target is an error.
        app.startService(request(null, url, 2).putExtra(P + "extra.TO_PATH", file.getPath())
                .putExtra(P + "extra.OVERWRITE", false));
        app.startService(request(null, url, 3));
        host.deliver();
        // Both requests run after the first request's broadcasts, so the list grows by DOWNLOADED
        // and then ERROR, in request order.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED", "DOWNLOADED", "ERROR"), events(url));
        assertEquals("Invalid parameters", broadcasts.get(4).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelMatchesTheUriAndIsNotOlderThanTheRequest() {
        String url = server.url("/slow/dawn.wav");
        File dest = new File(app.getFilesDir(), "dawn.wav");
        // A cancel for another uri, and a cancel for this uri stamped 150, older than the
        // request's 200, both leave the download running.
        onDownloading = () -> {
            app.startService(request(FileDownloader.ACTION_CANCEL, server.url("/slow/dusk.wav"), 200));
            app.startService(request(FileDownloader.ACTION_CANCEL, url, 150));
        };
        app.startService(request(null, url, 200).putExtra(P + "extra.TO_PATH", dest.getPath()));
        host.deliver();
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), events(url));
        // Deleted so the next part starts without this file in place; the assertion also proves
        // the file was written.
        assertTrue(dest.delete());

        // One CANCELLED for the running download; the one queued behind it runs uncancelled.
        broadcasts.clear();
        String next = server.url("/files/dusk.wav");
        onDownloading = () -> {
            // Cleared first, so the DOWNLOADING of the second request does not cancel again.
            onDownloading = null;
            // Stamped 300, equal to the request's stamp, which is enough to cancel it.
            app.startService(request(FileDownloader.ACTION_CANCEL, url, 300));
        };
        app.startService(request(null, url, 300).putExtra(P + "extra.TO_PATH", dest.getPath()));
        app.startService(request(null, next, 300).putExtra(P + "extra.TO_PATH", app.getFilesDir().getPath()));
        host.deliver();
        // The cancelled download leaves no file behind.
        assertFalse(dest.exists());
        assertEquals(List.of("DOWNLOADING", "CANCELLED"), events(url));
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), events(next));
    }

    @Test
    public void progressComesEveryThresholdAndTrueStops() throws Exception {
        File dest = new File(app.getFilesDir(), "dusk.wav");
        // Single-element arrays let the anonymous callback write values that the test reads
        // afterwards.
        long[] total = {-1};
        List<Long> calls = new ArrayList<>();
        boolean[] cancel = {false};
        Downloader.ProgressCallback callback = new Downloader.ProgressCallback() {
            @Override
            public int getUpdateThreshold() {
                return 5000;
            }

            @Override
            public boolean onProgress(long bytesDownloaded) {
                calls.add(bytesDownloaded);
                return cancel[0];
            }

            @Override
            public void setTotalBytes(long totalBytes) {
                total[0] = totalBytes;
            }
        };
        // The fourth argument lists refused content types; the callback gets the total once and
        // then each progress report.
        Downloader.download(server.url("/files/dusk.wav"), dest, "audio/*", List.of("text/html"), callback);
        long length = FileServerStub.tone("dusk.wav").length;
        assertEquals(length, total[0]);
        assertEquals(length, dest.length());
        assertEquals(length, (long) calls.get(calls.size() - 1));
        // Every report but the last is at least 5000 bytes after the previous one and less than
        // 5000 + 8192 past it, so a report follows the first read that crosses the threshold.
        for (int i = 0; i < calls.size() - 1; i++) {
            long step = calls.get(i) - (i > 0 ? calls.get(i - 1) : 0);
            assertTrue(step >= 5000 && step < 5000 + 8192);
        }

        calls.clear();
        // Returning true from the first report stops the download: download returns null,
        // onProgress has run once, and the partial file is removed.
        cancel[0] = true;
        assertNull(Downloader.download(server.url("/files/dusk.wav"), dest, "audio/*", null, callback));
        assertEquals(1, calls.size());
        assertFalse(dest.exists());
    }
}
