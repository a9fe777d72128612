/*
 * Shows a text view in an ad container and keeps only a weak reference to that container, so
 * refresh() can rebuild the view later without holding the layout alive. loadAd records the
 * container and fills it, while refresh acts only while the last container is still reachable.
 */
package com.mivorio.dev752692.app851250;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the ad service: the app has no ad network here. Loading an ad fills the ad area
 * with a plain placeholder, and refresh() fills the last ad area again.
 */
public final class AdManager {
    /**
     * Weak, so the container of a destroyed screen can be collected; refresh then finds null and
     * does nothing.
     */
    private static WeakReference<LinearLayout> lastContainer;

    private AdManager() {
    }

    /** Fills the container with the placeholder; a null container (no ad area) is left alone. */
    static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            lastContainer = new WeakReference<>(container);
            fill(container);
        }
    }

    static void refresh() {
        LinearLayout container = lastContainer != null ? lastContainer.get() : null;
        if (container != null) {
            fill(container);
        }
    }

    private static void fill(LinearLayout container) {
        TextView placeholder = new TextView(container.getContext());
        placeholder.setText(R.string.ad_placeholder);
        placeholder.setGravity(Gravity.CENTER);
        // Old views are removed first, so repeated loads and refreshes leave exactly one text view
        // instead of a growing stack.
        container.removeAllViews();
        container.addView(placeholder, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setVisibility(View.VISIBLE);
    }
}
