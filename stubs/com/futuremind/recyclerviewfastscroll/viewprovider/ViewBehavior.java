// Stand-in for the recyclerviewfastscroll library's ViewBehavior: how a FastScroller's handle or
// bubble reacts to the handle being grabbed and released and to the list scrolling.
package com.futuremind.recyclerviewfastscroll.viewprovider;

public interface ViewBehavior {

    void onHandleGrabbed();

    void onHandleReleased();

    void onScrollStarted();

    void onScrollFinished();
}
