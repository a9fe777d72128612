/*
 * Checks the app's own views on the opened playlist screen: the RecyclerView dropping its adapter
 * on detach, the selective divider's offsets and drawing, the sliding panel's duration, fade-out
 * and saved state, the row icon tint per state, and the Glide module's decode format. openScreen
 * waits until at least three rows are laid out, because the offset and pixel checks read child
 * views. Native graphics mode makes draw produce real pixels. Several checks reach private members
 * by reflection, so renaming those members breaks the tests.
 */
package com.mivorio.dev752692.app851250;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.view.AbsSavedState;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** The app's own views on the playlist screen, and the Glide module. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    private Audio418840 activity;
    private RecyclerView recycler;

    @Before
    public void openScreen() {
        ServiceHost host = new ServiceHost();
        activity = Robolectric.buildActivity(Audio418840.class).setup().get();
        recycler = activity.findViewById(R.id.recycler);
        host.waitFor(() -> recycler.getAdapter() != null && recycler.getChildCount() >= 3, 10_000);
    }

    @Test
    public void recyclerDropsItsAdapterWhenDetached() {
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        // Removing the list from its parent is enough to clear its adapter.
        assertNull(recycler.getAdapter());
    }

    @Test
    public void dividerOffsetsAndDrawingForSelectableRows() throws Exception {
        TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        // The divider height is read from the theme's listDivider, so the expected offsets follow
        // the theme rather than a fixed number.
        int divider = a.getDrawable(0).getIntrinsicHeight();
        a.recycle();
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Row 0 (the header position) has no offset, the first content row a divider and twice
        // the padding, the last row a divider, the padding and the padding below.
        assertEquals(new Rect(0, 0, 0, 0), offsets(0));
        // For example, a 2 px divider with 16 px padding would reserve 2 + 32 = 34 px above row 1.
        assertEquals(new Rect(0, divider + 2 * padding, 0, 0), offsets(1));
        int last = recycler.getAdapter().getItemCount() - 1;

        Bitmap bitmap = Bitmap.createBitmap(recycler.getWidth(), recycler.getHeight(), Bitmap.Config.ARGB_8888);
        recycler.draw(new Canvas(bitmap));
        int x = recycler.getWidth() / 2;
        // A transparent pixel at the top of row 0 shows that nothing is drawn above the header
        // position.
        assertEquals(0, bitmap.getPixel(x, recycler.getChildAt(0).getTop()));
        // The divider lies in the gap above its row.
        assertNotEquals(0, bitmap.getPixel(x, recycler.getChildAt(1).getTop() - 1));

        // Across a horizontal list it is as wide as the offset that it reserves.
        SelectiveDividerItemDecoration across = new SelectiveDividerItemDecoration(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.listDivider, "@drawable/ic_next").build(), LinearLayoutManager.HORIZONTAL);
        across.onDraw(new Canvas(bitmap), recycler, new RecyclerView.State());
        // The drawable field is private, so reflection reads the same instance that onDraw set
        // bounds on.
        Field field = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        field.setAccessible(true);
        Drawable drawn = (Drawable) field.get(across);
        assertNotEquals(drawn.getIntrinsicWidth(), drawn.getIntrinsicHeight());
        assertEquals(drawn.getIntrinsicWidth(), drawn.getBounds().width());

        // The last row must be scrolled into view and laid out before findViewByPosition can
        // return it.
        recycler.scrollToPosition(last);
        ShadowLooper.idleMainLooper();
        assertEquals(new Rect(0, divider + padding, 0, padding), offsets(last));
    }

    private Rect offsets(int position) {
        Rect rect = new Rect();
        // findViewByPosition gives only laid-out rows, so the callers scroll or wait for the rows
        // first.
        View row = recycler.getLayoutManager().findViewByPosition(position);
        recycler.getItemDecorationAt(0).getItemOffsets(rect, row, recycler, new RecyclerView.State());
        return rect;
    }

    @Test
    public void slidingPanelTakesItsStyledDurationAndHidesAfterFading() throws Exception {
        SlidingPanel panel = activity.findViewById(R.id.contentAdLayout);
        Field duration = SlidingPanel.class.getDeclaredField("animationDuration");
        duration.setAccessible(true);
        // 500 is the duration styled onto this panel in the layout, read from the private field.
        assertEquals(500, duration.getInt(panel));
        // Ending the animation by hand, with a null animation, must leave the panel GONE.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());

        // Writes a parcel laid out as SavedState reads it, an empty super state followed by the
        // visibility int, then checks that a write and read round trip keeps GONE.
        Parcel parcel = Parcel.obtain();
        new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(parcel, 0);
        parcel.writeInt(View.GONE);
        parcel.setDataPosition(0);
        SlidingPanel.SavedState state = SlidingPanel.SavedState.CREATOR.createFromParcel(parcel);
        Parcel copy = Parcel.obtain();
        state.writeToParcel(copy, 0);
        copy.setDataPosition(0);
        assertEquals(View.GONE, SlidingPanel.SavedState.CREATOR.createFromParcel(copy).visibility);
    }

    @Test
    public void rowIconTakesTheTintOfItsState() {
        View row = recycler.getChildAt(0);
        ImageView icon = row.findViewById(R.id.row_icon);
        // A row that is not activated is tinted row_icon, an activated one accent, and clearing
        // activation brings row_icon back; each tint uses SRC_IN.
        assertEquals(filter(R.color.row_icon), icon.getColorFilter());
        row.setActivated(true);
        assertEquals(filter(R.color.accent), icon.getColorFilter());
        row.setActivated(false);
        assertEquals(filter(R.color.row_icon), icon.getColorFilter());
    }

    private PorterDuffColorFilter filter(int colorRes) {
        return new PorterDuffColorFilter(ContextCompat.getColor(activity, colorRes), PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void glideFindsTheModuleAndPrefersArgb8888() throws Exception {
        // getDecodeFormat is not public, so reflection calls it; PREFER_ARGB_8888 shows that Glide
        // found the app's module and applied its setting.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
