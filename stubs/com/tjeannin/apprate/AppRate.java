/*
 * Stand-in for the AppRate library (com.tjeannin.apprate): counts the app's opens and the days since
 * the first one and, once both minimums are reached, asks whether to rate the app in the store
 * until it is answered. With setShowIfAppHasCrashed(false) it stays quiet after an uncaught exception.
 */
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRate implements DialogInterface.OnClickListener {

    private static final String PROMPT_PREFS = "rating_prompt";
    private static final String KEY_OPENS = "opens";
    private static final String KEY_FIRST_OPEN = "first_open_time";
    private static final String KEY_ANSWERED = "answered";
    private static final String KEY_CRASHED = "crashed";

    private final Activity mActivity;
    private final SharedPreferences mPrefs;
    private long mMinDays;
    private long mMinLaunches;
    private boolean mShowIfCrashed = true;

    public AppRate(Activity activity) {
        mActivity = activity;
        mPrefs = activity.getSharedPreferences(PROMPT_PREFS, Activity.MODE_PRIVATE);
    }

    public AppRate setMinDaysUntilPrompt(long days) {
        mMinDays = days;
        return this;
    }

    public AppRate setMinLaunchesUntilPrompt(long opens) {
        mMinLaunches = opens;
        return this;
    }

    public AppRate setShowIfAppHasCrashed(boolean show) {
        mShowIfCrashed = show;
        return this;
    }

    /**
     * Counts this open and shows the prompt when it is due.
     */
    public void init() {
        if (!mShowIfCrashed) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            if (!(previous instanceof CrashRecorder)) {
                Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(mPrefs, previous));
            }
        }
        if (mPrefs.getBoolean(KEY_ANSWERED, false) || (!mShowIfCrashed && mPrefs.getBoolean(KEY_CRASHED, false))) {
            return;
        }
        final long now = System.currentTimeMillis();
        final long opens = mPrefs.getLong(KEY_OPENS, 0) + 1;
        final long firstOpen = mPrefs.getLong(KEY_FIRST_OPEN, now);
        mPrefs.edit().putLong(KEY_OPENS, opens).putLong(KEY_FIRST_OPEN, firstOpen).apply();

        if (opens >= mMinLaunches && now - firstOpen >= mMinDays * 24L * 60 * 60 * 1000) {
            new AlertDialog.Builder(mActivity)
                    .setTitle("Like the app?")
                    .setMessage("A rating in the store helps other listeners find the app.")
                    .setPositiveButton("Rate", this)
                    .setNeutralButton("Not now", this)
                    .setNegativeButton("Never", this)
                    .show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            // Asked again after the same number of opens and days.
            mPrefs.edit().remove(KEY_OPENS).remove(KEY_FIRST_OPEN).apply();
            return;
        }
        mPrefs.edit().putBoolean(KEY_ANSWERED, true).apply();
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
