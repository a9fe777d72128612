package com.mivorio.dev752692.app851250;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        ServiceHost host = new ServiceHost();
        Audio418840 a = Robolectric.buildActivity(Audio418840.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.recycler);
        host.waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0, 10000);
        assertEquals(PlaylistStatus.SAVED, Audio418840_PlaylistManager.getStatus(a));
        System.out.println("rows " + rv.getAdapter().getItemCount());
    }
}
