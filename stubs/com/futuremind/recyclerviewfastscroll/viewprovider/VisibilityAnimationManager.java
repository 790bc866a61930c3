// Stand-in for the recyclerviewfastscroll library's VisibilityAnimationManager: shows a view at once
// and hides it by fading it out after a delay; showing again cancels a pending hide.
package com.futuremind.recyclerviewfastscroll.viewprovider;

import android.view.View;

public class VisibilityAnimationManager {

    private static final int FADE_DURATION = 200;

    private final View view;
    private final int hideDelay;
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            view.animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.INVISIBLE);
                }
            });
        }
    };

    protected VisibilityAnimationManager(View view, int hideDelay) {
        this.view = view;
        this.hideDelay = hideDelay;
    }

    public void show() {
        view.removeCallbacks(hideRunnable);
        view.animate().cancel();
        view.setAlpha(1f);
        view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        view.removeCallbacks(hideRunnable);
        view.postDelayed(hideRunnable, hideDelay);
    }

    /**
     * Unlike the library's builder, which also takes show and hide animator resources and pivot
     * points, this one sets only the hide delay, and hiding is always a 200 ms alpha fade.
     */
    public static class Builder {

        private final View view;
        private int hideDelay = 1000;

        public Builder(View view) {
            this.view = view;
        }

        public Builder withHideDelay(int hideDelay) {
            this.hideDelay = hideDelay;
            return this;
        }

        public VisibilityAnimationManager build() {
            return new VisibilityAnimationManager(view, hideDelay);
        }
    }
}
