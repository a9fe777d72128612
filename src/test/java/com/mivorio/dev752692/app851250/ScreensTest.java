/*
 * Runs one sequence of track-info steps against the two screen subclasses, whose expected titles
 * differ. Each run fakes audio metadata through ShadowMediaMetadataRetriever, starts a StationStub
 * and a bare HttpServer, and opens the screen through TrackInfoTest with a ServiceHost. It then
 * asks for track info on rows 0 and 2 and compares the dialog entries read back through
 * infoDialog. Row 2 is pointed first at the station and then at the page-less server, and the two
 * runs must pass through the same four steps. Both servers are stopped after each test.
 */
package com.mivorio.dev752692.app851250;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static com.mivorio.dev752692.app851250.TrackInfoTest.infoDialog;
import static com.mivorio.dev752692.app851250.TrackInfoTest.item;
import static com.mivorio.dev752692.app851250.TrackInfoTest.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import audioserver.StationStub;

/** Audio418876 and Audio418940 open with the playlist and show track info through their own four track-info callbacks. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Created inside trackInfoSteps and stopped by stopServers after each test.
     */
    private StationStub station;
    private HttpServer pageless;

    @After
    public void stopServers() {
        station.stop();
        pageless.stop(0);
    }

    @Test
    public void audio418876() throws Exception {
        // This screen shows the tag title "Morning tone" with the year, and "Live stream" when a
        // stream has no info.
        trackInfoSteps(Audio418876.class, "Morning tone", "2021", "Live stream");
    }

    @Test
    public void audio418940() throws Exception {
        // This screen shows the retrieved title "Dawn" with no year, and "Untitled track" when
        // there is no info.
        trackInfoSteps(Audio418940.class, "Dawn", null, "Untitled track");
    }

    private void trackInfoSteps(Class<? extends Audio418840> type, String tagsTitle, String tagsYear,
                                String noInfoTitle) throws Exception {
        // Every data source opened from a file descriptor maps to the key "morning", so the
        // metadata below applies to any asset the screen reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "morning");
        ShadowMediaMetadataRetriever.addMetadata("morning", METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata("morning", METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata("morning", METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata("morning", METADATA_KEY_YEAR, "2021");
        // Port 0 takes a free port; the 8 and 64 show up as the max listeners and the bitrate in
        // the expected status text.
        station = new StationStub(0, 8, 64, "Band - Song");
        // A server without a status page answers 404
        pageless = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pageless.start();
        ServiceHost host = new ServiceHost();
        Audio418840 screen = TrackInfoTest.open(type, host).get();
        AudioItem stream = item(screen, 2);
        // Row 2's stream is pointed at the stub, so its status request reaches it.
        stream.url = "http://localhost:" + station.port() + "/stream";

        // StatusCallback: the stream's status
        trackInfo(screen, 2);
        // The fifth dialog entry holds the status text; the listener counts are 0 because nothing
        // is connected.
        assertEquals("Online\nListeners: 0 of 8\nPeak listeners: 0\nMax listeners: 8\nBitrate: 64 kbps",
                infoDialog(host, true).get(4));

        // TagsCallback: the asset's tags
        trackInfo(screen, 0);
        // Entries run title, artist, album, year, an unset fifth entry, then the description.
        assertEquals(Arrays.asList(tagsTitle, "Tone Maker", "Tones", tagsYear, null, "A short A4 tone"),
                infoDialog(host, true));

        // FailureCallback after StatusCallback kept the stream that gave no status
        stream.url = "http://localhost:" + pageless.getAddress().getPort() + "/stream";
        trackInfo(screen, 2);
        // Waits for the failure toast; the dialog is then closed and no item is left pending.
        host.waitFor(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, screen.pendingItem);

        // NoInfoCallback: that stream is not asked again
        trackInfo(screen, 2);
        // Asked again, the stream that gave no status shows the no-info entries instead of a new
        // request.
        assertEquals(Arrays.asList(noInfoTitle, null, null, null, null, "The station on this machine"),
                infoDialog(host, true));
    }
}
