/*
 * Decorates a grid RecyclerView with a line under each cell. For each item, getItemOffsets
 * reserves a bottom gap as tall as the drawable's intrinsic height. onDraw then paints the
 * drawable into that gap for every visible child. Both use isInLastRow, so the final row gets
 * neither gap nor line. Rows are worked out from adapter positions and the span count, with each
 * item counted as one cell.
 */
package com.solsavia.headphoneconnect.extras;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a divider under every row of the settings icon grid but the last, across each cell
 */

public class IconDividerDecoration extends RecyclerView.ItemDecoration {

    public static final String TAG = IconDividerDecoration.class.getSimpleName();

    private Drawable divider;

    public IconDividerDecoration(Context context, int drawableRes) {
        divider = ContextCompat.getDrawable(context, drawableRes);
    }

// ---------------------------------------------------------------------------------------------------------------------

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isInLastRow(child, parent, state)) continue;

            // The line starts below the child's bottom margin, where the gap added by
            // getItemOffsets begins.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;

            // The bounds span only the child's width, so each cell gets its own segment rather
            // than one line across the row.
            divider.setBounds(child.getLeft(), top, child.getRight(), top + divider.getIntrinsicHeight());
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The gap under each row is where its divider is drawn
        if (!isInLastRow(view, parent, state)) outRect.bottom = divider.getIntrinsicHeight();
    }

    private boolean isInLastRow(View view, RecyclerView parent, RecyclerView.State state) {
        // Any layout manager other than a grid is treated as one column, so every item but the
        // last gets a divider.
        int columns = parent.getLayoutManager() instanceof GridLayoutManager ?
                ((GridLayoutManager) parent.getLayoutManager()).getSpanCount() : 1;
        // With 3 columns and 7 items, the last row starts at position 6
        int lastRowStart = (state.getItemCount() - 1) / columns * columns;
        // A child without an adapter position reports -1, which is below any lastRowStart, so it
        // counts as not in the last row.
        return parent.getChildAdapterPosition(view) >= lastRowStart;
    }
}
