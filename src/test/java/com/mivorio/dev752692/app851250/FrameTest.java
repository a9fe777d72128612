/*
 * Builds the playlist screen in Robolectric and checks its frame: the toolbar title, the controls'
 * background and tints taken from the toolbar, and the ad area refilled after the base's delay.
 * The toolbar colour is set between create and the later lifecycle steps, so the background
 * assertion holds only if the controls read the toolbar's colour after create.
 */
package com.mivorio.dev752692.app851250;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The playlist screen's frame from MivorioActivity: toolbar, colours and the ad area. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    @Test
    public void opensWithTitleColoursAndAd() {
        // Constructed for its effect alone; no reference to it is kept.
        new ServiceHost();
        ActivityController<Audio418840> controller = Robolectric.buildActivity(Audio418840.class).create();
        Audio418840 activity = controller.get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // A toolbar colour of its own shows that the controls take the toolbar's swatch.
        toolbar.setBackgroundColor(Color.rgb(120, 20, 40));
        // The remaining lifecycle steps run only after the toolbar colour is changed, so the
        // controls can read the new colour in one of them.
        controller.start().postCreate(null).resume().visible();

        assertEquals(activity.getString(R.string.Audio418840_activity_title), toolbar.getTitle());
        LinearLayout controls = activity.findViewById(R.id.music_controls);
        // The controls' background must be a ColorDrawable, or this cast throws
        // ClassCastException.
        assertEquals(Color.rgb(120, 20, 40), ((ColorDrawable) controls.getBackground()).getColor());
        // The accent contrasts with the toolbar theme's dark blue; the indicators are muted toward it.
        int primary = ContextCompat.getColor(activity, R.color.primary);
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        // The expected tint is built from ThemeUtils.getMutedColor(primary, white), so it follows
        // whatever that helper returns for these inputs.
        assertEquals(new PorterDuffColorFilter(ThemeUtils.getMutedColor(primary, Color.WHITE), PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());

        LinearLayout ad = activity.findViewById(R.id.contentAdLayout);
        assertEquals(activity.getString(R.string.ad_placeholder), ((TextView) ad.getChildAt(0)).getText().toString());
        // The base asks for the ad again after its delay.
        ad.removeAllViews();
        // Advancing the main looper by exactly AD_LOAD_DELAY_MILLIS lets the delayed ad request
        // run; the count of 1 shows it put one child back into the emptied layout.
        ShadowLooper.idleMainLooper(MivorioActivity.AD_LOAD_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        assertEquals(1, ad.getChildCount());
    }
}
