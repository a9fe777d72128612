/*
 * An ImageView that reads a tint color state list from its attributes and applies it as a color
 * filter chosen by the current drawable state. The filter is picked again when the drawable state
 * changes and the list is stateful. setTint swaps the list and the blend mode at runtime, or
 * clears the filter when the list is null.
 */
package com.mivorio.dev752692.app851250;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadStyledAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadStyledAttributes(context, attrs, defStyleAttr);
    }

    private void loadStyledAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
        // A null context skips attribute loading, and a missing resource is swallowed, so the view
        // simply stays untinted.
        if (context != null) {
            try {
                final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyleAttr, 0);
                // A resource reference is resolved through AppCompatResources; otherwise the
                // attribute is read as an inline color value.
                final int tintResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                tintList = tintResId != 0 ? android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintResId) : a.getColorStateList(R.styleable.TintableImageView_tint);
                a.recycle();
                applyTint();
            } catch (Resources.NotFoundException exception) {
                // ignore
            }
        }
    }
    private void applyTint() {
        if (tintList != null) {
            // Transparent is the fallback when no state matches; with the default SRC_IN mode that
            // makes the image fully transparent.
            final int color = tintList.getColorForState(getDrawableState(), Color.TRANSPARENT);
            setColorFilter(color, tintMode);
        }
    }
    public final void setTint(ColorStateList aTintList, PorterDuff.Mode aMode) {
        tintList = aTintList;
        // The mode is kept so that later state-driven reapplies use the same blend mode.
        tintMode = aMode;
        if (aTintList != null) {
            final int color = aTintList.getColorForState(getDrawableState(), Color.TRANSPARENT);
            super.setColorFilter(color, aMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists need a re-resolve; for example, a list with a pressed color yields a
        // new filter color when the view is pressed.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
