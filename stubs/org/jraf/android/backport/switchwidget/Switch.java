/*
 * Stand-in for the switch-widget backport (org.jraf.android.backport.switchwidget): the platform
 * switch under the backport's name, so layouts and SwitchPreference can use it as a CompoundButton.
 */
package org.jraf.android.backport.switchwidget;

import android.content.Context;
import android.util.AttributeSet;

public class Switch extends android.widget.Switch {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
