/*
 * Lets the app be started from the command line: main runs the single Robolectric test through
 * JUnitCore, prints the trace of any failure and exits 0 on success or 1 otherwise. The test
 * starts the two local servers before the screen opens, so the playlist can load from them, and
 * stops both in finally, even when a step throws.
 */
package com.mivorio.dev752692.app851250;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import audioserver.FileServerStub;
import audioserver.StationStub;

/**
 * The README's start command: opens the launcher screen under Robolectric, the app's host, with
 * the station and the file server of the track list running on this machine, prints the rows it
 * shows and saves a screenshot of the screen to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Port 8753 is the port of the stream URL used in the other tests; 32 and 128 are reported
        // as its listener limit and its bitrate in kbps.
        StationStub station = new StationStub(8753, 32, 128, "Stand-in station - 440 Hz tone");
        FileServerStub files = new FileServerStub(8754);
        try {
            ServiceHost host = new ServiceHost();
            Audio418840 activity = Robolectric.buildActivity(Audio418840.class).setup().get();
            // Waits up to 30 s for the playlist status to reach SAVED before the rows are read, so
            // the printed list is the loaded one.
            host.waitFor(() -> Audio418840_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED, 30_000);
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
            System.out.println(activity.getTitle());
            for (int i = 0; i < adapter.getItemCount(); i++) {
                AudioItem item = (AudioItem) adapter.getItem(i);
                System.out.println((i + 1) + ". " + item.title + " - " + item.description);
            }
            View screen = activity.getWindow().getDecorView();
            // The decor view's size comes from the qualifiers, 360 x 640 dp at xhdpi, which is 720
            // x 1280 px; native graphics mode makes draw render real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // FileOutputStream does not create folders, so target must already exist.
            File png = new File("target/screenshot.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            station.stop();
            files.close();
        }
    }
}
