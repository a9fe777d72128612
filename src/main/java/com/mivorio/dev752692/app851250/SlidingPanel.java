/*
 * A LinearLayout that reads an animation duration from its styled attributes and loads a fade
 * animation when it is built. It holds a listener that sets the panel to GONE when an animation it
 * is attached to ends. Its SavedState class carries one visibility int through a Parcel after the
 * superclass state.
 */
package com.mivorio.dev752692.app851250;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int animationDuration = 300;
    private boolean panelVisible = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Both default style arguments are 0, so values come only from the XML attributes and the
        // theme; the array must be recycled once read.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The default of 300 ms matches the field initializer when the attribute is absent.
        animationDuration = ta.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        ta.recycle();

        fadeAnimation =
                AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * GONE takes the panel out of layout entirely, not just out of sight; the start and repeat
     * callbacks need no handling.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation aAnimation) { }
        @Override
        public final void onAnimationRepeat(Animation aAnimation) { }
        @Override
        public final void onAnimationEnd(Animation aAnimation) { setVisibility(GONE); }
    };

    static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * The Parcelable machinery looks up this static CREATOR to rebuild SavedState objects and
         * arrays of them.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * The read order must mirror writeToParcel: superclass state first, then the visibility
         * int, or the parcel is misread.
         */
        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

    }
}
