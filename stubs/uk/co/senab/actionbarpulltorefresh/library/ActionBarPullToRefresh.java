/*
 * Stand-in for ActionBar-PullToRefresh's set-up builder: from(activity).allChildrenArePullable()
 * .listener(listener).setup(layout) hands the layout's pulls to the listener.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    private OnRefreshListener mListener;

    public static ActionBarPullToRefresh from(Activity activity) {
        return new ActionBarPullToRefresh();
    }

    /**
     * Every child of the layout starts a pull; PullToRefreshLayout checks them all.
     */
    public ActionBarPullToRefresh allChildrenArePullable() {
        return this;
    }

    public ActionBarPullToRefresh listener(OnRefreshListener listener) {
        mListener = listener;
        return this;
    }

    public void setup(final PullToRefreshLayout layout) {
        layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mListener != null) {
                    mListener.onRefreshStarted(layout);
                }
            }
        });
    }
}
