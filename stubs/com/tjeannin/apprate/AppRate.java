/*
 * Stand-in for the AppRate library (com.tjeannin.apprate): counts launches and days since the
 * first launch and, once both minimums are reached, asks once whether to rate the app in the store.
 * With setShowIfAppHasCrashed(false) it stays quiet after an uncaught exception.
 */
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRate implements DialogInterface.OnClickListener {

    private static final String PREFS_NAME = "apprate_prefs";
    private static final String KEY_LAUNCHES = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "date_firstlaunch";
    private static final String KEY_DONE = "dont_show_again";
    private static final String KEY_CRASHED = "app_has_crashed";

    private final Activity mActivity;
    private final SharedPreferences mPrefs;
    private long mMinDays;
    private long mMinLaunches;
    private boolean mShowIfCrashed = true;

    public AppRate(Activity activity) {
        mActivity = activity;
        mPrefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
    }

    public AppRate setMinDaysUntilPrompt(long days) {
        mMinDays = days;
        return this;
    }

    public AppRate setMinLaunchesUntilPrompt(long launches) {
        mMinLaunches = launches;
        return this;
    }

    public AppRate setShowIfAppHasCrashed(boolean show) {
        mShowIfCrashed = show;
        return this;
    }

    /**
     * Counts this launch and shows the prompt when it is due.
     */
    public void init() {
        if (!mShowIfCrashed) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            if (!(previous instanceof CrashRecorder)) {
                Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(mPrefs, previous));
            }
        }
        if (mPrefs.getBoolean(KEY_DONE, false) || (!mShowIfCrashed && mPrefs.getBoolean(KEY_CRASHED, false))) {
            return;
        }
        final long now = System.currentTimeMillis();
        final long launches = mPrefs.getLong(KEY_LAUNCHES, 0) + 1;
        final long firstLaunch = mPrefs.getLong(KEY_FIRST_LAUNCH, now);
        mPrefs.edit().putLong(KEY_LAUNCHES, launches).putLong(KEY_FIRST_LAUNCH, firstLaunch).apply();

        if (launches >= mMinLaunches && now - firstLaunch >= mMinDays * 24L * 60 * 60 * 1000) {
            new AlertDialog.Builder(mActivity)
                    .setTitle("Rate this app")
                    .setMessage("If you enjoy using this app, please take a moment to rate it. Thanks for your support!")
                    .setPositiveButton("Rate it!", this)
                    .setNeutralButton("Later", this)
                    .setNegativeButton("No, thanks", this)
                    .show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            // Asked again after the same number of launches and days.
            mPrefs.edit().remove(KEY_LAUNCHES).remove(KEY_FIRST_LAUNCH).apply();
            return;
        }
        mPrefs.edit().putBoolean(KEY_DONE, true).apply();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.getPackageName())));
        }
    }

    private static class CrashRecorder implements Thread.UncaughtExceptionHandler {
        private final SharedPreferences mPrefs;
        private final Thread.UncaughtExceptionHandler mPrevious;

        CrashRecorder(SharedPreferences prefs, Thread.UncaughtExceptionHandler previous) {
            mPrefs = prefs;
            mPrevious = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            mPrefs.edit().putBoolean(KEY_CRASHED, true).commit();
            if (mPrevious != null) {
                mPrevious.uncaughtException(thread, throwable);
            }
        }
    }
}
