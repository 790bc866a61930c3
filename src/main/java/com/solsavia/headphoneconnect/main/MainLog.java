/*
 * Sends logs and analytics events for the whole app from any thread. Both methods are static and
 * synchronized, so they share the class lock and reports go out one at a time. Each catches every
 * Exception and only logs it, and each checks the MainApplication flags that are loaded at
 * start-up.
 */
package com.solsavia.headphoneconnect.main;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.solsavia.headphoneconnect.HeadphoneConnect;

/**
 * Logging and analytics reports. Called from worker threads; never throws.
 */
public class MainLog {

    public static final String TAG = MainLog.class.getSimpleName();

    /**
     * Logs the exception and reports it as a non-fatal event while ANALYTIC_LOGGING is on.
     */
    public static synchronized void logException(Context context, String tag, Exception e) {
        try {
            Log.e(tag, String.valueOf(e), e);
            // The application context is cast to HeadphoneConnect; if that cast or the send fails,
            // the catch below logs it so the caller never sees the error.
            if (MainApplication.ANALYTIC_LOGGING)
                ((HeadphoneConnect) context.getApplicationContext()).sendExceptionAnalyticEvent(new HitBuilders.EventBuilder()
                        .setCategory("Exception")
                        .setAction(tag)
                        .setLabel(String.valueOf(e))
                        .build());
        } catch (Exception reportError) {
            Log.e(TAG, "Unable to report exception", reportError);
        }
    }

    /**
     * Records an analytics user property while ANALYTIC_LOGGING is on.
     */
    public static synchronized void setUserPropery(Context context, String name, String value) {
        try {
            // In developer mode every property is also echoed to logcat, whether or not analytics
            // are on.
            if (MainApplication.DEVELOPER_MODE)
                Log.d(TAG, name + " = " + value);
            if (MainApplication.ANALYTIC_LOGGING)
                ((HeadphoneConnect) context.getApplicationContext()).sendLocalAnalyticEvent(new HitBuilders.EventBuilder()
                        .setCategory("User Property")
                        .setAction(name)
                        .setLabel(value)
                        .build());
        } catch (Exception e) {
            Log.e(TAG, "Unable to set user property", e);
        }
    }
}
