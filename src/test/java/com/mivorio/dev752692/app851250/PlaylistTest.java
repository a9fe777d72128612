/*
 * Checks Playlist's navigation, shuffle and lookup rules directly, and drives each of the three
 * playlist manager services with EXPAND, LOAD, SAVE and CANCEL intents. setUp registers one local
 * receiver for every manager's five broadcast actions and records each intent in broadcasts; send
 * clears that list, starts the service, delivers and turns each broadcast into a short
 * "ACTION/STATUS" string for comparison. The Manager table lets each manager test run over all
 * three by class, action prefix and current-playlist accessors. Two tests hold a loopback server
 * on 8754 to stall the expansion's remote fetch, so a cancel or a recreate can happen
 * mid-expansion.
 */
package com.mivorio.dev752692.app851250;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The playlist model's rules, and the three playlist managers answering their intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Extra names share this one prefix for all three managers, while actions use each manager's
     * own prefix.
     */
    private static final String EXTRA = "com.mivorio.dev752692.app851250.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver and cleared by send and by the tests; read after host.deliver or
     * waitFor.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceHost host;

    /** A manager: its class, its name prefix and its current-playlist setter. */
    private static final class Manager {
        final Class<?> type;
        final String prefix;
        final Consumer<Playlist> setCurrent;
        /**
         * The getter sits beside the setter so tests can read back the playlist a LOAD put in
         * place.
         */
        final Supplier<Playlist> current;

        Manager(Class<?> type, String prefix, Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
            this.type = type;
            this.prefix = prefix;
            this.setCurrent = setCurrent;
            this.current = current;
        }
    }

    /**
     * Audio418876's prefix comes from getPrefix, the others' from getActionPrefix; all three are
     * used the same way below.
     */
    private static final Manager[] MANAGERS = {
            new Manager(Audio418840_PlaylistManager.class, Audio418840_PlaylistManager.getActionPrefix(),
                    Audio418840_PlaylistManager::setCurrentPlaylist, Audio418840_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio418876_PlaylistManager.class, Audio418876_PlaylistManager.getPrefix(),
                    Audio418876_PlaylistManager::setCurrentPlaylist, Audio418876_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio418940_PlaylistManager.class, Audio418940_PlaylistManager.getActionPrefix(),
                    Audio418940_PlaylistManager::setCurrentPlaylist, Audio418940_PlaylistManager::getCurrentPlaylist),
    };

    @Before
    public void setUp() {
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter();
        for (Manager manager : MANAGERS) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                // Each action is prefix + "broadcast." + name; send and actions strip exactly that
                // much back off.
                filter.addAction(manager.prefix + "broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers only broadcasts sent through it, so only the managers'
        // local broadcasts are recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static Playlist playlist(String... files) {
        // Built with id "list" and title "List"; tests that need a manager's id set it afterwards.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
        expander.files = files;
        return expander.build();
    }

    /** Sends one intent to a manager and returns "BROADCAST/STATUS" of each broadcast it sends. */
    private List<String> send(Manager manager, String action, String filename, Long maxAge) {
        Intent intent = new Intent(manager.prefix + "action." + action, null, app, manager.type);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // MAX_AGE_MILLISECS is left out of the intent altogether when maxAge is null.
        if (maxAge != null) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", (long) maxAge);
        }
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio418840_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio418840_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio418840_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio418840_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Cleared before starting, so the result holds only this intent's broadcasts.
        broadcasts.clear();
        app.startService(intent);
        host.deliver();
        List<String> sent = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Example: prefix + "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes
            // "PLAYLIST_NOT_LOADED/STALE"; without a status only the action name remains.
            sent.add(broadcast.getAction().substring(manager.prefix.length() + "broadcast.".length())
                    + (status != null ? "/" + status : ""));
        }
        return sent;
    }

    private void writeFile(String name, String content) throws Exception {
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsPlaylist() {
        for (Manager manager : MANAGERS) {
            // The playlist set here carries only the manager's class name as id; EXPAND fills it
            // from the resource arrays send puts in the intent.
            Playlist stub = playlist();
            stub.id = manager.type.getName();
            manager.setCurrent.accept(stub);
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(manager, "EXPAND", "saved.json", null));

            // Clearing the current playlist makes the following LOAD the only source of the list
            // read back.
            manager.setCurrent.accept(null);
            // With a max age of 0 the file just written still loads.
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(manager, "LOAD", "saved.json", 0L));
            // The expanded list: both assets and the stream; the unreachable remote playlist gives none.
            Playlist loaded = manager.current.get();
            assertEquals(3, loaded.size());
            assertEquals(manager.type.getName(), loaded.id);
            assertEquals("Audio418840", loaded.folder);
            // The first item's URL is the bare file name, while the folder is kept separately.
            assertEquals("morning.wav", loaded.getItemUrl(0));
            assertTrue(loaded.getItem(2).playbackType.isStream());

            assertEquals(Arrays.asList("PLAYLIST_SAVED"), send(manager, "SAVE", "again.json", null));
        }
    }

    @Test
    public void screenExpandsAndSavesItsListThenLoadsTheSavedOneWithinADay() {
        // setup() starts the screen, which by the broadcasts checked below first fails to load,
        // then expands and saves.
        Audio418840 first = Robolectric.buildActivity(Audio418840.class).setup().get();
        host.waitFor(() -> Audio418840_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED, 10_000);
        List<String> sent = actions(MANAGERS[0]);
        // Only the first three broadcasts are checked; later ones may follow.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent.subList(0, 3));
        assertTrue(app.getFileStreamPath("Audio418840_playlist.json").exists());
        assertEquals(3, ((RecyclerView) first.findViewById(R.id.recycler)).getAdapter().getItemCount());

        broadcasts.clear();
        Audio418840 second = Robolectric.buildActivity(Audio418840.class).setup().get();
        // A second screen loads the file saved moments ago and must not expand again.
        host.waitFor(() -> actions(MANAGERS[0]).contains("PLAYLIST_LOADED"), 10_000);
        assertFalse(actions(MANAGERS[0]).contains("PLAYLIST_EXPANDED"));
        assertEquals(3, ((RecyclerView) second.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void refreshExpandsAgainWithProgressOnItsMenuItemAlsoAfterRecreation() throws Exception {
        ActivityController<Audio418840> controller = Robolectric.buildActivity(Audio418840.class).setup();
        host.waitFor(() -> Audio418840_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED, 10_000);
        // This server holds the expansion's fetch of the list's remote playlist (localhost:8754).
        try (ServerSocket server = new ServerSocket(8754, 5, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10_000);
            // Selecting refresh replaces the item's action view with a ProgressBar while the
            // expansion runs.
            assertTrue(controller.get().onOptionsItemSelected(refreshItem(controller.get())));
            assertTrue(refreshItem(controller.get()).getActionView() instanceof ProgressBar);
            broadcasts.clear();
            // The service the refresh started is taken from the shadow application and run through
            // host.start, so its fetch reaches the server.
            host.start(shadowOf(app).getNextStartedService());
            // accept blocks until the expansion connects, so the recreate happens while the fetch
            // is still open.
            try (Socket fetch = server.accept()) {
                controller.recreate();
                // The new screen still shows progress, so the refresh state outlives the activity
                // that started it.
                assertTrue(refreshItem(controller.get()).getActionView() instanceof ProgressBar);
                // An empty M3U reply lets the expansion finish with only the local tracks.
                fetch.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n#EXTM3U\n".getBytes("UTF-8"));
            }
            host.waitFor(() -> actions(MANAGERS[0]).contains("PLAYLIST_SAVED"), 10_000);
        }
        assertEquals("PLAYLIST_EXPANDED", actions(MANAGERS[0]).get(0));
        // Once the list is saved, the action view is cleared again.
        assertNull(refreshItem(controller.get()).getActionView());
    }

    private static MenuItem refreshItem(Audio418840 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private List<String> actions(Manager manager) {
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            names.add(broadcast.getAction().substring(manager.prefix.length() + "broadcast.".length()));
        }
        return names;
    }

    @Test
    public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
        // old.json is written now, so a 60_000 ms max age accepts it.
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(playlist("a.wav"));
        writer.write(app, "old.json");
        writeFile("broken.json", "{not json");
        // future.json's saved time lies 60_000 ms ahead of now, and a time in the future is
        // reported as STALE.
        writeFile("future.json", "{\"savedTimeMillis\": " + (System.currentTimeMillis() + 60_000) + "}");
        for (Manager manager : MANAGERS) {
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(manager, "LOAD", "old.json", 60_000L));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/STALE"), send(manager, "LOAD", "future.json", 60_000L));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/NOT_FOUND"), send(manager, "LOAD", "none.json", null));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/ERROR_LOADING"), send(manager, "LOAD", "broken.json", null));
            // An empty file name is reported as ERROR, not as PLAYLIST_NOT_LOADED.
            assertEquals(Arrays.asList("ERROR/ERROR_LOADING"), send(manager, "LOAD", "", null));
            manager.setCurrent.accept(null);
            // With no current playlist, EXPAND and SAVE each fail with their own status.
            assertEquals(Arrays.asList("ERROR/ERROR_EXPANDING"), send(manager, "EXPAND", "x.json", null));
            assertEquals(Arrays.asList("ERROR/ERROR_SAVING"), send(manager, "SAVE", "x.json", null));
        }
    }

    @Test
    public void cancelStopsAnExpansionInProgress() throws Exception {
        // The list's remote playlist is fetched from localhost:8754; this server holds the fetch
        // until the cancel has been sent.
        try (ServerSocket server = new ServerSocket(8754, 5, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10_000);
            for (Manager manager : MANAGERS) {
                manager.setCurrent.accept(playlist());
                broadcasts.clear();
                host.start(new Intent(manager.prefix + "action.EXPAND", null, app, manager.type)
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio418840_track_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio418840_track_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio418840_track_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio418840_track_types));
                try (Socket fetch = server.accept()) {
                    // The cancel is sent while the fetch is held and the reply is written only
                    // afterwards, so the expansion sees the cancel before it can finish.
                    host.start(new Intent(manager.prefix + "action.CANCEL", null, app, manager.type));
                    fetch.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n#EXTM3U\n".getBytes("UTF-8"));
                }
                host.waitFor(() -> !broadcasts.isEmpty(), 10_000);
                // Only the first broadcast's status is checked.
                assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(),
                        broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            }
        }
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist list = playlist("a", "b", "c");
        list.setCurrentIndex(2);
        // With repeat off, completion on the last track returns false and stays on 2, while a
        // manual advance wraps to 0 and previousTrack wraps back to 2.
        assertFalse(list.advance(Playlist.PlaylistEventType.COMPLETION));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.PlaylistEventType.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.previousTrack();
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS makes completion wrap from 2 to 0.
        assertTrue(list.advance(Playlist.PlaylistEventType.COMPLETION));
        assertEquals(0, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the index on completion, yet a manual advance still moves 0 to 1.
        assertTrue(list.advance(Playlist.PlaylistEventType.COMPLETION));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.PlaylistEventType.MANUAL));
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEveryTrackOnce() {
        Playlist list = playlist("a", "b", "c", "d", "e");
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(3);
        // Shuffling with current index 3 keeps "d" as the current track.
        list.shuffle();
        assertEquals("d", list.getCurrent().url);
        boolean[] played = new boolean[5];
        // Four completions visit the four other tracks once each and never index 3; the fifth
        // returns false because every track has played.
        for (int i = 0; i < 4; i++) {
            assertTrue(list.advance(Playlist.PlaylistEventType.COMPLETION));
            assertFalse(played[list.getCurrentIndex()]);
            played[list.getCurrentIndex()] = true;
        }
        assertFalse(played[3]);
        assertFalse(list.advance(Playlist.PlaylistEventType.COMPLETION));
    }

    @Test
    public void tracksAreFoundByItemAndByFileName() {
        Playlist list = playlist("music/a.wav", "http://localhost/b.wav");
        Playlist other = playlist("http://localhost/b.wav", "music/a.wav");
        other.id = "other";
        // indexOf(item) finds the item at 1 in list though other holds it at 0; indexOf(String)
        // matches by file name alone, so elsewhere/a.wav finds music/a.wav.
        assertEquals(1, list.indexOf(other.getItem(0)));
        assertEquals(0, list.indexOf("elsewhere/a.wav"));
        assertEquals(-1, list.indexOf("c.wav"));
        // The same tracks in another order and under another id: sameContent is true while matches
        // and equalsPlaylist are false.
        assertTrue(list.sameContent(other));
        assertFalse(list.matches(other));
        assertFalse(list.matches(null));
        assertFalse(list.equalsPlaylist(other));
        // getItem past the end gives null and does not throw.
        assertNull(list.getItem(2));
        // files keeps the array given to the expander, in its order.
        assertArrayEquals(new String[]{"music/a.wav", "http://localhost/b.wav"}, list.files);
    }
}
