/*
 * Gives a fast-scroll handle its show and hide timing and its grab and release animations. The
 * scroller library calls the four ViewBehavior callbacks. Grab and release set isGrabbed and drive
 * both the VisibilityAnimationManager and the HandleAnimationManager. Scroll start and finish
 * drive only visibility, and a scroll that finishes while the handle is held leaves it shown.
 * HandleAnimationManager can only be made through its Builder, which loads both animator sets as
 * soon as build is called.
 */
package com.solsavia.headphoneconnect.extras;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.view.View;

import com.futuremind.recyclerviewfastscroll.viewprovider.ViewBehavior;
import com.futuremind.recyclerviewfastscroll.viewprovider.VisibilityAnimationManager;

/**
 * The behaviour of the Fast Scroller's handle: it shows while the list scrolls or the handle is
 * held, hides afterwards, and plays its own animations when it is grabbed and released
 */

public class FastScrollerHandleBehavior implements ViewBehavior {

    public static final String TAG = FastScrollerHandleBehavior.class.getSimpleName();

// ---------------------------------------------------------------------------------------------------------------------

    private final VisibilityAnimationManager visibilityManager;
    private final HandleAnimationManager grabManager;
    /**
     * Written only by grab and release, and read by onScrollFinished, so a scroll that ends under
     * the user's finger does not hide the handle.
     */
    private boolean isGrabbed;

    /**
     * grabManager can only come from HandleAnimationManager.Builder, because that class's
     * constructor is private.
     */
    public FastScrollerHandleBehavior(VisibilityAnimationManager visibilityManager, HandleAnimationManager grabManager) {
        this.visibilityManager = visibilityManager;
        this.grabManager = grabManager;
    }

// ---------------------------------------------------------------------------------------------------------------------

    @Override
    public void onHandleGrabbed() {
        isGrabbed = true;
        visibilityManager.show();
        grabManager.onGrab();
    }

    @Override
    public void onHandleReleased() {
        isGrabbed = false;
        visibilityManager.hide();
        grabManager.onRelease();
    }

    @Override
    public void onScrollStarted() {
        visibilityManager.show();
    }

    @Override
    public void onScrollFinished() {
        // A held handle stays until it is released
        if (!isGrabbed) visibilityManager.hide();
    }

// ---------------------------------------------------------------------------------------------------------------------

    /** Plays the grab and release animator sets on the handle, each stopping the other */
    public static class HandleAnimationManager {

        /**
         * Each set is loaded once and reused, so every grab or release restarts the same animator
         * on the handle.
         */
        private final AnimatorSet grabAnimator, releaseAnimator;

        private HandleAnimationManager(View handle, int grabAnimatorRes, int releaseAnimatorRes) {
            // The cast requires the animator resource's root to be a set; a single animator would
            // fail here with a ClassCastException.
            grabAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(handle.getContext(), grabAnimatorRes);
            grabAnimator.setTarget(handle);
            releaseAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(handle.getContext(), releaseAnimatorRes);
            releaseAnimator.setTarget(handle);
        }

        public void onGrab() {
            // Cancelling the release set first stops both sets from animating the same handle
            // properties at once.
            releaseAnimator.cancel();
            grabAnimator.start();
        }

        public void onRelease() {
            grabAnimator.cancel();
            releaseAnimator.start();
        }

        public static class Builder {

            private final View handle;
            /**
             * Both stay 0 unless set; build loads them straight away, so both with* calls belong
             * before build.
             */
            private int grabAnimatorRes, releaseAnimatorRes;

            public Builder(View handle) {
                this.handle = handle;
            }

            public Builder withGrabAnimator(int animatorRes) {
                grabAnimatorRes = animatorRes;
                return this;
            }

            public Builder withReleaseAnimator(int animatorRes) {
                releaseAnimatorRes = animatorRes;
                return this;
            }

            /**
             * Loading happens here, through the handle's Context.
             */
            public HandleAnimationManager build() {
                return new HandleAnimationManager(handle, grabAnimatorRes, releaseAnimatorRes);
            }
        }
    }
}
