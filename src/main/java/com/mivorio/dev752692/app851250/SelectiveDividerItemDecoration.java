package com.mivorio.dev752692.app851250;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int orientation;
    private boolean hasHeader;
    private int basePadding;
    private int edgePadding;
    private boolean defaultSelectable;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Use the system attribute 'listDivider' for default divider drawable
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        // Only the two LinearLayoutManager constants are accepted; any other value fails fast here
        // rather than during layout.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;

        // Padding comes from the material_padding dimension resource
        basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Edge padding starts equal to the base padding, so the first and last rows get twice the
        // inset of middle rows.
        edgePadding = basePadding;
    }
    public interface Selectable {
        boolean isSelectable();
    }

    /**
     * Holders that don't implement Selectable fall back to defaultSelectable, so one decoration
     * can mix rows with and without dividers.
     */
    private boolean shouldDrawDivider(View child, RecyclerView parent) {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(child);
        if (vh instanceof Selectable) {
            return ((Selectable)vh).isSelectable();
        } else {
            return defaultSelectable;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State parentState) {

        int headerOffset = 0;
        int footerOffset = 0;
        // When hasHeader is true, position 0 is the header and position 1 is the first content row
        // that receives the leading edge padding.
        int firstRowPosition = hasHeader ? 1 : 0;
        // Requires an adapter to be attached; getAdapter() is dereferenced directly.
        int itemCount = parent.getAdapter().getItemCount();
        int position = parent.getChildLayoutPosition(view);

        // This is an else-if, so a list whose only content row is also the last row gets the
        // header offset and no footer offset.
        if (position == firstRowPosition)
        {
            // first non-header row - add padding as a header offset
            headerOffset = edgePadding;
        } else if (position == itemCount - 1)
        {
            // last row - add padding as a footer offset
            footerOffset = edgePadding;
        }


        // Position 0 never gets a divider offset. With hasHeader set it is the header, and
        // NO_POSITION (-1) also fails this test. Example with basePadding 16 and a 1px divider:
        // position 1 gets top 1+16+16=33, a middle row 1+0+16=17, the last row top 17 and bottom
        // 16.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            // add offset for divider and the edge padding
            int totalHeaderOffset = headerOffset + basePadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight()+totalHeaderOffset, 0, footerOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth()+totalHeaderOffset, 0, footerOffset, 0);
            }
        } else {
            // Add headers and footers if necessary
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, headerOffset, 0, footerOffset);
            } else {
                outRect.set(headerOffset, 0, footerOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        int size;
        if (orientation == LinearLayoutManager.VERTICAL) {
            size = divider.getIntrinsicHeight();
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
        } else {
            //horizontal
            size = divider.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        final int childCount = parent.getChildCount();
        // Position 0 never gets a divider before it, matching the offset that getItemOffsets
        // withholds from it; a later row scrolled to the top still gets its divider.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                if (orientation == LinearLayoutManager.VERTICAL) {
                    // Drawn in the gap reserved above the child. Includes the translation so the
                    // divider moves with the child during item animations. Adding 0.5 before the
                    // int cast rounds non-negative translations to the nearest pixel.
                    top = child.getTop() - params.topMargin - size + (int) (child.getTranslationY() + 0.5f);
                    bottom = top + size;
                } else { //horizontal
                    left = child.getLeft() - params.leftMargin - size
                            + (int) (child.getTranslationX() + 0.5f);
                    right = left + size;
                }
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }
}
