/*
 * Checks the track info dialog that the playlist screen opens from a row's context menu, for a
 * bundled asset, a remote file and a live stream. The static helpers are shared steps: open builds
 * the screen and waits for its rows, trackInfo picks the menu entry, and infoDialog waits for the
 * AlertDialog, reads its six text views and can press OK. Tags come from
 * ShadowMediaMetadataRetriever entries keyed by data source, and stream status comes from a
 * StationStub on a local port. The tests also read the screen's pendingTask, pendingItem and
 * lastBadUrl fields, which hold the fetch in progress and a URL that gave nothing.
 */
package com.mivorio.dev752692.app851250;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import audioserver.StationStub;

/** Track info from the row context menu of Audio418840, for an asset, a remote file and a stream. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private StationStub station;

    @After
    public void stopStation() {
        // Only the stream test starts a station, so in the other tests the field stays null.
        if (station != null) {
            station.stop();
        }
    }

    /** Opens the screen and waits for its playlist: the two assets and the stream. */
    static <T extends Audio418840> ActivityController<T> open(Class<T> screen, ServiceHost host) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        RecyclerView rows = controller.get().findViewById(R.id.recycler);
        // The wait checks for exactly 3 rows, so a playlist with any other count times out after
        // 10 s.
        host.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3, 10000);
        return controller;
    }

    static AudioItem item(Audio418840 screen, int row) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        return (AudioItem) ((PlaylistAdapter) rows.getAdapter()).getItem(row);
    }

    /** Chooses "Track info" in the row's context menu. */
    static void trackInfo(Audio418840 screen, int row) {
        // As in the share tests, the item id holds the row position and group 6 selects the track
        // info action.
        RoboMenuItem menuItem = new RoboMenuItem(row);
        menuItem.setGroupId(6);
        screen.onContextItemSelected(menuItem);
    }

    /**
     * Waits for the info dialog and gives its title, artist, album, year, stream status and
     * description, null for a hidden one; ok presses its button.
     */
    static List<String> infoDialog(ServiceHost host, boolean ok) {
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView text = dialog.findViewById(id);
            // A hidden field becomes null, so a whole list can be compared at once, with null
            // wherever a field is absent.
            texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
        }
        if (ok) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work posted by the button click before the caller goes on to the next step.
            shadowOf(getMainLooper()).idle();
        }
        return texts;
    }

    static String closedUrl() throws Exception {
        // Binds a free port, builds the URL and closes the socket on return, so right afterwards
        // nothing listens there and a connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://localhost:" + socket.getLocalPort() + "/stream";
        }
    }

    @Test
    public void assetShowsItsTags() {
        // The host has no decoder: Robolectric's retriever gives the tags set for the asset's source
        DataSource.setFileDescriptorTransform((fd, offset) -> "morning");
        // The tags are keyed by the transform's value, so they attach to whichever asset is opened
        // while the transform returns "morning".
        ShadowMediaMetadataRetriever.addMetadata("morning", METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata("morning", METADATA_KEY_YEAR, "2021");
        ServiceHost host = new ServiceHost();
        Audio418840 screen = open(Audio418840.class, host).get();

        trackInfo(screen, 0);
        List<String> texts = infoDialog(host, true);
        // The title field joins the row title, a blank line and the tags found, one per line:
        // "Morning tone", "", "Dawn", "2021".
        assertEquals("Morning tone\n\nDawn\n2021", texts.get(0));
        assertEquals("A short A4 tone", texts.get(5));

        // An asset without tags has no info
        DataSource.setFileDescriptorTransform((fd, offset) -> "noon");
        trackInfo(screen, 1);
        // With no tags registered for "noon", the title field is only the row title, and artist
        // through stream status are hidden.
        assertEquals(Arrays.asList("Noon tone", null, null, null, null, "A short E5 tone"), infoDialog(host, true));
    }

    @Test
    public void remoteFileShowsItsTags() {
        ServiceHost host = new ServiceHost();
        Audio418840 screen = open(Audio418840.class, host).get();
        AudioItem file = item(screen, 1);
        // An http URL makes the retriever look up tags by that URL, so only the artist is found
        // and it follows the blank line.
        file.url = "http://localhost/evening.mp3";
        ShadowMediaMetadataRetriever.addMetadata(file.url, METADATA_KEY_ARTIST, "Evening Band");

        trackInfo(screen, 1);
        assertEquals("Noon tone\n\nEvening Band", infoDialog(host, true).get(0));
    }

    @Test
    public void streamShowsItsStationStatusAgainAfterRecreation() throws Exception {
        // Port 0 takes any free port; 32 and 128 reappear below as "of 32", "Max listeners: 32"
        // and "Bitrate: 128 kbps".
        station = new StationStub(0, 32, 128, "Band - Song, live");
        ServiceHost host = new ServiceHost();
        ActivityController<Audio418840> controller = open(Audio418840.class, host);
        item(controller.get(), 2).url = "http://localhost:" + station.port() + "/stream";

        List<String> texts;
        // Holding one listener connection open, and reading a byte from it, makes the station
        // report 1 listener and a peak of 1 while the dialog loads.
        try (InputStream listener = new URL(item(controller.get(), 2).url).openStream()) {
            listener.read();
            trackInfo(controller.get(), 2);
            texts = infoDialog(host, false);
        }
        assertEquals(Arrays.asList("Live stream\n\nBand - Song, live", null, null, null,
                "Online\nListeners: 1 of 32\nPeak listeners: 1\nMax listeners: 32\nBitrate: 128 kbps",
                "The station on this machine"), texts);

        // The dialog is left open before recreation, and the recreated screen must show the same
        // six texts.
        controller.recreate();
        assertEquals(texts, infoDialog(host, false));
    }

    @Test
    public void streamThatGaveNothingIsNotAskedAgain() throws Exception {
        ServiceHost host = new ServiceHost();
        Audio418840 screen = open(Audio418840.class, host).get();
        AudioItem stream = item(screen, 2);
        // closedUrl gives a port with no listener, so the fetch fails and the dialog shows only
        // the row's own title and description.
        stream.url = closedUrl();

        trackInfo(screen, 2);
        assertEquals(Arrays.asList("Live stream", null, null, null, null, "The station on this machine"),
                infoDialog(host, true));
        // The failed URL is kept in lastBadUrl, so the second request starts no task, leaving
        // pendingTask null, and still shows the dialog.
        assertEquals(stream.url, screen.lastBadUrl);

        trackInfo(screen, 2);
        assertNull("no second fetch", screen.pendingTask);
        assertEquals("Live stream", infoDialog(host, true).get(0));
    }

    @Test
    public void cancellingTheProgressDropsALateResult() throws Exception {
        ServiceHost host = new ServiceHost();
        Audio418840 screen = open(Audio418840.class, host).get();
        TrackInfoTask task;
        // A server socket that never accepts or answers keeps the fetch waiting, so it can be
        // cancelled while still running.
        try (ServerSocket silent = new ServerSocket(0)) {
            item(screen, 2).url = "http://localhost:" + silent.getLocalPort() + "/stream";
            trackInfo(screen, 2);
            task = screen.pendingTask;
            // Cancelling the progress dialog cancels the task, and idling runs that cancel
            // handling before the socket closes.
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(getMainLooper()).idle();
        }
        // Closing the server ends the fetch without an answer
        host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10000);

        // The task ends cancelled, the pending item is cleared, the URL is not marked bad, and no
        // info dialog appears for the late result.
        assertTrue(task.isCancelled());
        assertNull(screen.pendingItem);
        assertNull(screen.lastBadUrl);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
