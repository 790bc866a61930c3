package com.solsavia.headphoneconnect.extras;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

/**
 * A utility class for checking the special permissions that the app asks the user to grant in
 * the system settings
 */

public class PermissionUtils {

    public static final String TAG = PermissionUtils.class.getSimpleName();

    /**
     * Checks whether the user has granted usage access, which the blacklists need to see the app in
     * front. Before Lollipop there is no such access to grant, so this is always true there.
     */
    public static boolean hasUsagePermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return true;

        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }
}
