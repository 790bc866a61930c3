/*
 * Draws horizontal divider lines between RecyclerView rows and reserves room for them.
 * getItemOffsets adds the divider's intrinsic height above every item except adapter position 0,
 * and onDraw paints the divider into that gap just below each qualifying child, so both depend on
 * the same drawable height. The mode, set in the constructor or through setView, decides whether
 * anything is drawn and whether a divider starts after the row icon or spans the row.
 */
package com.solsavia.headphoneconnect.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.settings.Settings;

public class AppDividerDecoration extends RecyclerView.ItemDecoration {
    public static final String TAG = AppDividerDecoration.class.getSimpleName();

    private Context context;

    /**
     * Loaded once from drawableId; its intrinsic height sets both the reserved gap and the painted
     * line thickness.
     */
    private Drawable divider;
    private int mode;
    private int sort;

    public AppDividerDecoration(Context context, int mode, int sort, int drawableId) {
        this.context = context;
        this.mode = mode;
        this.sort = sort;
        divider = ContextCompat.getDrawable(context, drawableId);
    }

    /**
     * The new mode is read only on the next onDraw pass; this method does not request a redraw.
     */
    public void setView(int mode) {
        this.mode = mode;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount;
        childCount = parent.getChildCount();

        // mode 2 draws no dividers
        if (mode != Settings.SELECT_ENTRIES_VIEW_GALLERY) {
            for (int i = 0; i < childCount; i++){
                View child = parent.getChildAt(i);
                View icon = child.findViewById(R.id.icon);
                int right = parent.getWidth();
                int left;

                // draw only below the last child or a child followed by one with an icon
                if (i < childCount - 1){
                    if (parent.getChildAt(i + 1).findViewById(R.id.icon) == null){
                        continue;
                    }
                }

                // indent the divider past the icon, except in mode 1
                if (icon != null && mode != Settings.SELECT_ENTRIES_VIEW_GRID){
                    // Both margins come from the icon's layout params, which must be
                    // MarginLayoutParams or the cast fails.
                    int leftMargin = ((ViewGroup.MarginLayoutParams) icon.getLayoutParams()).getMarginStart();
                    int rightMargin = ((ViewGroup.MarginLayoutParams) icon.getLayoutParams()).getMarginEnd();

                    // When the icon has no margin on one side, the other margin is doubled.
                    // Example: icon width 48, start 16, end 0 gives leftMargin 32 and left = 48 +
                    // 64 + 0 = 112; start 0, end 8 gives rightMargin 16 and left = 48 + 0 + 16 =
                    // 64.
                    if (leftMargin == 0){
                        rightMargin = rightMargin * 2;
                    } else if (rightMargin == 0){
                        leftMargin = leftMargin * 2;
                    }

                    left = icon.getWidth() + (leftMargin * 2) + rightMargin;
                } else {
                    // Without an icon left equals right, giving a zero-width divider; a row with
                    // an icon gets here only in mode 1, and its divider spans the full width.
                    left = icon != null ? 0 : right;
                }

                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The line starts right under the child's bottom margin, inside the gap
                // getItemOffsets reserved above the next row.
                int top = child.getBottom() + layoutParams.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The first adapter item gets no top offset because no divider is drawn above it.
        if (parent.getChildAdapterPosition(view) != 0){
            outRect.top = divider.getIntrinsicHeight();
        }
    }
}
