// Stand-in for the recyclerviewfastscroll library's Utils: the background setter its view
// providers use.
package com.futuremind.recyclerviewfastscroll;

import android.graphics.drawable.Drawable;
import android.view.View;

public class Utils {

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
