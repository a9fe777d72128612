/*
 * Drives the playlist screen under Robolectric and checks the ACTION_SEND text started from the
 * row context menu and the options menu, plus the toast of the go-to-current-track item. Each test
 * gets a fresh screen from open, which waits until the adapter has rows. After that, sent takes
 * the next started activity off Robolectric's queue, so every successful share must be read by
 * exactly one sent call, or a later check reads a stale intent.
 */
package com.mivorio.dev752692.app851250;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Share from the options menu and the row context menu (job 6), go to current track (job 8). */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private Audio418840 activity;
    private PlaylistAdapter adapter;

    @Before
    public void open() {
        ServiceHost host = new ServiceHost();
        activity = Robolectric.buildActivity(Audio418840.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The rows arrive after setup returns, so the test waits up to 10 s for them; reading the
        // adapter earlier would find no items to share.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10_000);
        adapter = (PlaylistAdapter) list.getAdapter();
    }

    /** The text of the ACTION_SEND the screen started. */
    private String sent() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private boolean shareRow(int position) {
        // The menu item id carries the row position and group 4 selects the share action that
        // onContextItemSelected dispatches on.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(4);
        return activity.onContextItemSelected(item);
    }

    @Test
    public void rowShareSendsTheItemsText() {
        assertTrue(shareRow(0));
        assertEquals("Listening to Morning tone", sent());
        // Metadata goes in parentheses, and a remote item adds its url.
        AudioItem stream = (AudioItem) adapter.getItem(2);
        // The adapter hands back the item itself, so album and year set here show up in the next
        // share, between parentheses, before the remote URL.
        stream.album = "A";
        stream.year = "1999";
        shareRow(2);
        assertEquals("Listening to Live stream (A, 1999) http://localhost:8753/stream", sent());

        // Row 7 lies beyond the playlist's rows, so the share is refused with a toast and the null
        // check proves no intent was started.
        shareRow(7);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void menuShareSendsTheCurrentTrackOrTheAppName() {
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        assertEquals("Listening to Audio Playlist", sent());
        // A row tap makes the item current; its text is shared until the service holds a track.
        activity.onItemClick(1);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Noon tone", sent());
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
