// Stand-in for the Google Mobile Ads SDK's AdSize (Google Play services ads): the banner sizes the
// app asks for. Width and height are in dp; -1 means the full width, -2 a height fitted to the screen.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
