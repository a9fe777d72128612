/*
 * A RecyclerView that gives up its adapter each time it is detached from its window, so the
 * detached view no longer holds the adapter; the three constructors only pass their arguments on.
 */
package com.mivorio.dev752692.app851250;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The superclass detach runs first; the swap then passes true, so existing item views are
        // removed and recycled.
        super.onDetachedFromWindow();
        // Force clearing of adapter to unbind from data structures
        swapAdapter(null, true);
    }
}
