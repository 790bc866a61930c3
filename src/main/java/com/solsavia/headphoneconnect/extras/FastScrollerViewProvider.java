/*
 * Supplies the views and behaviours that the fast-scroll library uses for a RecyclerView scroller.
 * The handle is a plain view filled with a solid-colour rectangle sized from dimension resources,
 * and the bubble is a TextView inflated from a layout. The library calls the provide methods;
 * getBubbleOffset and both behaviour methods read the handleView and bubbleView fields, so they
 * depend on the provide methods having run first. The handle fades out 2000 ms after use and
 * animates on grab and release, while the bubble hides with no delay.
 */
package com.solsavia.headphoneconnect.extras;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsavia.headphoneconnect.R;
import com.futuremind.recyclerviewfastscroll.Utils;
import com.futuremind.recyclerviewfastscroll.viewprovider.DefaultBubbleBehavior;
import com.futuremind.recyclerviewfastscroll.viewprovider.ScrollerViewProvider;
import com.futuremind.recyclerviewfastscroll.viewprovider.ViewBehavior;
import com.futuremind.recyclerviewfastscroll.viewprovider.VisibilityAnimationManager;

/**
 * A class responsible for providing the view of the Fast Scroller for the RecyclerView
 */

public class FastScrollerViewProvider extends ScrollerViewProvider {

    public static final String TAG = FastScrollerViewProvider.class.getSimpleName();

// ---------------------------------------------------------------------------------------------------------------------

    private View handleView;
    private TextView bubbleView;

// ---------------------------------------------------------------------------------------------------------------------

    @Override
    public View provideHandleView(ViewGroup fastScrollerView) {
        // getContext() comes from the ScrollerViewProvider base class, which the library fills in
        // before asking for views.
        handleView = new View(getContext());

        int width = getContext().getResources().getDimensionPixelSize(R.dimen.extra_scroller_handle_width);
        int height = getContext().getResources().getDimensionPixelSize(R.dimen.extra_scroller_handle_height);
        // The same width and height set both the layout params and the drawable's intrinsic size,
        // so the view and its background match.
        handleView.setLayoutParams(new ViewGroup.LayoutParams(width, height));

        Utils.setBackground(handleView, createHandleDrawable(width, height, ContextCompat.getColor(getContext(), R.color.extra_scroller_handle_background)));

        // The handle starts invisible; the visibility manager in provideHandleBehavior shows it
        // when scrolling begins.
        handleView.setVisibility(View.INVISIBLE);
        return handleView;
    }

// ---------------------------------------------------------------------------------------------------------------------

    @Override
    public View provideBubbleView(ViewGroup fastScrollerView) {
        // Inflating with attachToRoot false takes layout params from the scroller view without
        // adding the bubble, which is left to the library.
        bubbleView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.extra_scroller_bubble, fastScrollerView, false);
        return bubbleView;
    }

// ---------------------------------------------------------------------------------------------------------------------

    @Override
    public TextView provideBubbleTextView() {
        // The inflated bubble is itself the text view, so the root of the bubble layout must be a
        // TextView or the cast above fails.
        return bubbleView;
    }

// ---------------------------------------------------------------------------------------------------------------------

    @Override
    public int getBubbleOffset() {
        // Centres the bubble on the handle along the scroll axis. Example: with a vertical handle
        // 40 px tall and a bubble 100 px tall, 20 - 50 gives -30, so the bubble starts 30 px
        // before the handle. The cast truncates toward zero, so -30.5 becomes -30.
        return (int) (getScroller().isVertical() ?
                handleView.getHeight() / 2F - bubbleView.getHeight() / 2F :
                handleView.getWidth() / 2F - bubbleView.getWidth() / 2F);
    }

// ---------------------------------------------------------------------------------------------------------------------

    @Override
    protected ViewBehavior provideHandleBehavior() {
        // Grab and release animators play when the handle is touched and let go, and the handle
        // stays visible for 2000 ms after scrolling stops.
        return new FastScrollerHandleBehavior(new VisibilityAnimationManager.Builder(handleView).withHideDelay(2000).build(),
                new FastScrollerHandleBehavior.HandleAnimationManager.Builder(handleView)
                        .withGrabAnimator(R.animator.extra_scroller_grab)
                        .withReleaseAnimator(R.animator.extra_scroller_release)
                        .build());
    }

// ---------------------------------------------------------------------------------------------------------------------

    @Override
    protected ViewBehavior provideBubbleBehavior() {
        // A hide delay of 0 makes the bubble disappear as soon as the library hides it.
        return new DefaultBubbleBehavior(new VisibilityAnimationManager.Builder(bubbleView).withHideDelay(0).build());
    }

// ---------------------------------------------------------------------------------------------------------------------

    /** Creates a rectangular drawable of the given size and colour for the scroller handle */
    private static ShapeDrawable createHandleDrawable(int width, int height, int colour) {

        // A RectShape fills its whole bounds with the paint colour, giving a flat, square-cornered
        // handle.
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
        shapeDrawable.setIntrinsicHeight(height);
        shapeDrawable.setIntrinsicWidth(width);

        shapeDrawable.getPaint().setColor(colour);

        return shapeDrawable;
    }
}
