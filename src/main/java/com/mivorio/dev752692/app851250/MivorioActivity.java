package com.mivorio.dev752692.app851250;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, sets up
 * the toolbar, and gives the hooks that the screens override.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Helpers shared by the screens. */
    static class ActivityHelper {
        /** True when the app defines a style of that name. */
        boolean hasStyle(Context context, String style) {
            return context.getResources().getIdentifier(style, "style", context.getPackageName()) != 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        }
    }

    /** Sets this screen's content view. */
    protected abstract void setContentView();

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onToolbarSwatchReady(int color, int colorDark) {
    }

    public void onDelayedAdLoad() {
    }

    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateOwnMenu) {
        return super.onCreateOptionsMenu(menu);
    }
}
