// Stand-in for the recyclerviewfastscroll library's ScrollerViewProvider: a subclass supplies the
// FastScroller's handle and bubble views and their behaviors; the scroller reports grabs, releases
// and scrolls here and they are handed on to both behaviors.
package com.futuremind.recyclerviewfastscroll.viewprovider;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.futuremind.recyclerviewfastscroll.FastScroller;

public abstract class ScrollerViewProvider {

    private FastScroller scroller;
    private ViewBehavior handleBehavior;
    private ViewBehavior bubbleBehavior;

    public void setFastScroller(FastScroller scroller) {
        this.scroller = scroller;
    }

    protected Context getContext() {
        return scroller.getContext();
    }

    protected FastScroller getScroller() {
        return scroller;
    }

    public abstract View provideHandleView(ViewGroup container);

    public abstract View provideBubbleView(ViewGroup container);

    public abstract TextView provideBubbleTextView();

    /** The bubble's offset from the handle's start along the scroll axis, in pixels. */
    public abstract int getBubbleOffset();

    protected abstract ViewBehavior provideHandleBehavior();

    protected abstract ViewBehavior provideBubbleBehavior();

    /** Creates the behaviors; called once the handle and bubble views exist. */
    public void createBehaviors() {
        handleBehavior = provideHandleBehavior();
        bubbleBehavior = provideBubbleBehavior();
    }

    public void onHandleGrabbed() {
        if (handleBehavior != null) handleBehavior.onHandleGrabbed();
        if (bubbleBehavior != null) bubbleBehavior.onHandleGrabbed();
    }

    public void onHandleReleased() {
        if (handleBehavior != null) handleBehavior.onHandleReleased();
        if (bubbleBehavior != null) bubbleBehavior.onHandleReleased();
    }

    public void onScrollStarted() {
        if (handleBehavior != null) handleBehavior.onScrollStarted();
        if (bubbleBehavior != null) bubbleBehavior.onScrollStarted();
    }

    public void onScrollFinished() {
        if (handleBehavior != null) handleBehavior.onScrollFinished();
        if (bubbleBehavior != null) bubbleBehavior.onScrollFinished();
    }
}
