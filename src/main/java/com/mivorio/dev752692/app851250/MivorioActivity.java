/*
 * Base activity that wires a screen's layout, toolbar, status bar colour and a delayed ad hook in
 * a fixed order. onCreate calls the subclass's setContentView() first so the toolbar can be found,
 * then either installs it as the action bar or hides it. onPostCreate runs after the subclass's
 * own onCreate: it reads the toolbar colour, passes it to onToolbarSwatchReady and schedules
 * onDelayedAdLoad on the main thread. Up navigation either finishes a detail screen or relaunches
 * the first parent class that can be loaded by name, and onDestroy drops the pending ad callback.
 */
package com.mivorio.dev752692.app851250;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, sets up
 * the toolbar with up navigation to the screen's parent, hands the screen the toolbar's colours
 * once its own views exist, and tells it when ads may load again after a delay.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Time after the screen is created before onDelayedAdLoad is called. */
    static final long AD_LOAD_DELAY_MILLIS = 2000;

    /** Helpers shared by the screens. */
    static class ActivityHelper {
        /** True when the app defines a style of that name. */
        boolean hasStyle(Context context, String style) {
            // getIdentifier returns 0 when no resource of that name and type exists in the app's
            // package, so any non-zero id means the style is present.
            return context.getResources().getIdentifier(style, "style", context.getPackageName()) != 0;
        }
    }

    /**
     * Bound to the main looper, so onDelayedAdLoad always runs on the UI thread, whichever thread
     * posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A single instance is kept so that onDestroy can remove exactly this callback from the
     * handler.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * The content view is set before this returns, so a subclass can look up its views right
     * after super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // The toolbar is optional: a layout without R.id.toolbar gets no action bar setup at all.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                // The up arrow shows for a detail screen or when getParentClass finds a loadable
                // parent; onOptionsItemSelected handles the press with the same two checks.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || getParentClass() != null);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, when the views that onToolbarSwatchReady colours exist.
     * The swatch is the toolbar's background colour; the theme gives that colour no dark variant,
     * so colorDark is -1 and the screen derives its accent from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Only a plain ColorDrawable background yields a single colour; a toolbar that is hidden,
        // missing or drawn otherwise gets no status bar colour and no swatch callback.
        if (toolbar != null && toolbar.getVisibility() == View.VISIBLE
                && toolbar.getBackground() instanceof ColorDrawable) {
            int color = ((ColorDrawable) toolbar.getBackground()).getColor();
            // Window.setStatusBarColor exists from API 21 on, so older devices keep the theme's
            // status bar.
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(color);
            }
            onToolbarSwatchReady(color, -1);
        }
        // Posted on every onPostCreate, including after recreation; the callback fires
        // AD_LOAD_DELAY_MILLIS later unless onDestroy removes it first.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Without this the runnable could fire after the screen is gone and call onDelayedAdLoad
        // on a destroyed activity.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets this screen's content view. */
    protected abstract void setContentView();

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Whether up navigation may go to the screen's parent. */
    protected boolean isParentReachable() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" rather than throwing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Whether the base gives the status bar the toolbar's colour. */
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    /** Class names of the screens up navigation may lead to; the first one that exists is used. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** A detail screen goes up by closing itself. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called once the screen's views exist, with the toolbar's colour and its dark variant; -1
     * means none is known.
     */
    protected void onToolbarSwatchReady(int color, int colorDark) {
    }

    /** Called AD_LOAD_DELAY_MILLIS after the screen is created, when ads may load. */
    public void onDelayedAdLoad() {
    }

    /** The subclass has inflated its own menu; the base adds no items of its own. */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateOwnMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The detail check comes first, so a detail screen closes itself even when it also
            // names parent classes.
            if (isDetailActivity()) {
                finish();
                return true;
            }
            Class<?> parent = getParentClass();
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP with SINGLE_TOP brings an existing instance of the parent to the front
                // and removes the screens above it instead of stacking a fresh copy; this screen
                // then finishes.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first parent screen class that exists, null when the parent is not reachable. */
    private Class<?> getParentClass() {
        // Names are only tried when the subclass allows a parent; e.g. with names {"a.Missing",
        // "a.Main"} the first throws ClassNotFoundException and the class a.Main is returned.
        if (isParentReachable()) {
            for (String name : getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
        }
        return null;
    }
}
