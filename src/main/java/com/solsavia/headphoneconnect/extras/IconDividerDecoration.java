package com.solsavia.headphoneconnect.extras;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.solsavia.headphoneconnect.R;

/**
 * Draws a divider under every row of a list or grid but the last, starting past the row's icon so
 * the icons stand free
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

            // The icon's right edge is relative to the row, so the divider starts where it ends
            View icon = child.findViewById(R.id.icon);
            int left = child.getLeft() + (icon != null ? icon.getRight() : 0);
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;

            divider.setBounds(left, top, child.getRight(), top + divider.getIntrinsicHeight());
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
        int columns = parent.getLayoutManager() instanceof GridLayoutManager ?
                ((GridLayoutManager) parent.getLayoutManager()).getSpanCount() : 1;
        // With 3 columns and 7 items, the last row starts at position 6
        int lastRowStart = (state.getItemCount() - 1) / columns * columns;
        return parent.getChildAdapterPosition(view) >= lastRowStart;
    }
}
