// Stand-in for the recyclerviewfastscroll library's FastScroller: a strip laid over the edge of a
// RecyclerView. Dragging along it scrolls the list to the matching item and shows the section title
// of that item (from an adapter implementing SectionTitleProvider) in the bubble; scrolling the
// list moves the handle. The views and their show/hide behaviors come from a ScrollerViewProvider.
// android:orientation gives the scroll axis (vertical unless "horizontal").
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.futuremind.recyclerviewfastscroll.viewprovider.ScrollerViewProvider;

public class FastScroller extends LinearLayout {

    private final boolean vertical;
    private ScrollerViewProvider viewProvider;
    private View handle;
    private View bubble;
    private TextView bubbleTextView;
    private RecyclerView recyclerView;
    private float scrollRelative;
    private boolean grabbed;
    private int scrollState = RecyclerView.SCROLL_STATE_IDLE;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (viewProvider != null) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE && scrollState == RecyclerView.SCROLL_STATE_IDLE)
                    viewProvider.onScrollStarted();
                else if (newState == RecyclerView.SCROLL_STATE_IDLE && scrollState != RecyclerView.SCROLL_STATE_IDLE)
                    viewProvider.onScrollFinished();
            }
            scrollState = newState;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (!grabbed)
                setScrollerPosition(computeScrolledRelative());
        }
    };

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only android:orientation is read; the library's FastScroller also reads its fastscroll__
        // attributes for bubble colour, handle colour and bubble text appearance, and these have
        // no effect on this stub.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.orientation});
        vertical = a.getInt(0, VERTICAL) == VERTICAL;
        a.recycle();
        // The bubble sits beside the handle, across the scroll axis.
        setOrientation(vertical ? HORIZONTAL : VERTICAL);
        setGravity(vertical ? Gravity.END : Gravity.BOTTOM);
        setClipChildren(false);
    }

    public boolean isVertical() {
        return vertical;
    }

    public void setViewProvider(ScrollerViewProvider viewProvider) {
        removeAllViews();
        this.viewProvider = viewProvider;
        viewProvider.setFastScroller(this);
        bubble = viewProvider.provideBubbleView(this);
        handle = viewProvider.provideHandleView(this);
        bubbleTextView = viewProvider.provideBubbleTextView();
        bubble.setVisibility(INVISIBLE);
        addView(bubble);
        addView(handle);
        viewProvider.createBehaviors();
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != null)
            this.recyclerView.removeOnScrollListener(scrollListener);
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
        setScrollerPosition(computeScrolledRelative());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        setScrollerPosition(scrollRelative);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (handle == null || recyclerView == null)
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the handle's strip grabs, and only when the list can scroll; other touches
                // reach the list below.
                boolean onStrip = vertical ? event.getX() >= handle.getLeft() : event.getY() >= handle.getTop();
                if (!onStrip || !canScroll())
                    return false;
                grabbed = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                viewProvider.onHandleGrabbed();
                scrollTo(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (grabbed)
                    scrollTo(event);
                return grabbed;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (grabbed) {
                    grabbed = false;
                    viewProvider.onHandleReleased();
                    return true;
                }
                return false;
        }
        return super.onTouchEvent(event);
    }

    private boolean canScroll() {
        return vertical
                ? recyclerView.computeVerticalScrollRange() > recyclerView.computeVerticalScrollExtent()
                : recyclerView.computeHorizontalScrollRange() > recyclerView.computeHorizontalScrollExtent();
    }

    private float computeScrolledRelative() {
        int offset = vertical ? recyclerView.computeVerticalScrollOffset() : recyclerView.computeHorizontalScrollOffset();
        int range = vertical
                ? recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent()
                : recyclerView.computeHorizontalScrollRange() - recyclerView.computeHorizontalScrollExtent();
        return range > 0 ? Math.max(0f, Math.min(1f, offset / (float) range)) : 0f;
    }

    /** Moves the handle under the finger and scrolls the list to the item at that fraction. */
    private void scrollTo(MotionEvent event) {
        float position = vertical ? event.getY() : event.getX();
        float handleSize = vertical ? handle.getHeight() : handle.getWidth();
        float track = (vertical ? getHeight() : getWidth()) - handleSize;
        float relative = track > 0 ? Math.max(0f, Math.min(1f, (position - handleSize / 2) / track)) : 0f;
        setScrollerPosition(relative);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int itemCount = adapter == null ? 0 : adapter.getItemCount();
        if (itemCount == 0)
            return;
        int target = Math.round(relative * (itemCount - 1));
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager)
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(target, 0);
        else if (layoutManager instanceof StaggeredGridLayoutManager)
            ((StaggeredGridLayoutManager) layoutManager).scrollToPositionWithOffset(target, 0);
        else
            recyclerView.scrollToPosition(target);
        if (adapter instanceof SectionTitleProvider && bubbleTextView != null)
            bubbleTextView.setText(((SectionTitleProvider) adapter).getSectionTitle(target));
    }

    private void setScrollerPosition(float relative) {
        scrollRelative = relative;
        if (handle == null)
            return;
        if (vertical) {
            float handleY = relative * (getHeight() - handle.getHeight());
            handle.setY(handleY);
            bubble.setY(Math.max(0, Math.min(getHeight() - bubble.getHeight(), handleY + viewProvider.getBubbleOffset())));
        } else {
            float handleX = relative * (getWidth() - handle.getWidth());
            handle.setX(handleX);
            bubble.setX(Math.max(0, Math.min(getWidth() - bubble.getWidth(), handleX + viewProvider.getBubbleOffset())));
        }
    }
}
