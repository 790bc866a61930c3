/*
 * Static helpers with no state of their own: a network check, the installed version, browser and
 * email intents, and a blocking update check. The update check reads a server address from the
 * "config" preferences, parses the changelog with AboutParser and returns its first non-header
 * release.
 */
package com.solsavia.headphoneconnect.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.solsavia.headphoneconnect.HeadphoneConnect;
import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.main.start.StartActivity;
import com.solsavia.headphoneconnect.settings.Settings;
import com.solsavia.headphoneconnect.settings.about.AboutItem;
import com.solsavia.headphoneconnect.settings.about.AboutParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Static helpers shared by the screens.
 */
public class MainUtils {

    public static final String TAG = MainUtils.class.getSimpleName();

    /**
     * Config key of the update server's changelog address, in the format of raw/about_changelog.
     */
    public static final String CONFIG_KEY_UPDATE_SERVER = "pref_update_server";
    /**
     * Used only when the "config" preferences store no other address under
     * CONFIG_KEY_UPDATE_SERVER.
     */
    public static final String CONFIG_DEFAULT_UPDATE_SERVER = "http://appmaker.example/android/apps/headphone_connect/release/changelog.xml";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network gives null, which reads as unavailable.
        return network != null && network.isConnected();
    }

    public static int getCurrentVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            MainLog.logException(context, TAG, e);
            // -1 marks a failed lookup for callers that compare version codes; the name lookup
            // returns "" for the same case.
            return -1;
        }
    }

    public static String getCurrentVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            MainLog.logException(context, TAG, e);
            return "";
        }
    }

    /**
     * Opens the url in a Custom Tab ("pref_browser" "0") or the external browser ("1").
     * ActivityNotFoundException reaches the caller.
     */
    public static void openUrlInBrowser(Activity activity, SharedPreferences prefs, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The stored string is compared with the tab entry written as text, and any other stored
        // value opens a plain ACTION_VIEW.
        if (String.valueOf(Settings.OTHER_ENTRIES_BROWSER_TAB).equals(prefs.getString(Settings.OTHER_KEY_BROWSER, Settings.OTHER_DEFAULT_BROWSER))) {
            // A Custom Tab is an ACTION_VIEW with a session extra
            Bundle extras = new Bundle();
            // Under the Custom Tabs protocol the presence of the session key marks the intent as a
            // tab; the null value means no session is attached.
            extras.putBinder("android.support.customtabs.extra.SESSION", null);
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
    }

    public static AlertDialog.Builder promptDialog(Activity activity, String message, String title) {
        return new AlertDialog.Builder(activity).setMessage(message).setTitle(title);
    }

    /**
     * Intent that opens the app again through its launcher activity.
     */
    public static Intent getOpenSelfIntent(Activity activity) {
        return new Intent(activity, StartActivity.class);
    }

    public static void openEmailClient(Activity activity, String to, String body, String subject, View anchor, SharedPreferences prefs) {
        // A mailto URI with ACTION_SENDTO limits the chooser to email apps, and the recipient is
        // also given as the EXTRA_EMAIL array.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // With no email app installed, a snackbar on the anchor view is shown instead of starting
        // an activity that cannot be resolved.
        if (intent.resolveActivity(activity.getPackageManager()) != null)
            activity.startActivity(intent);
        else
            Snackbar.make(anchor, R.string.main_utils_no_email_client, Snackbar.LENGTH_SHORT).show();
    }

    public static String getDeviceInfoForSupportEmail(Activity activity) {
        return ((HeadphoneConnect) activity.getApplication()).getDeviceInfoForSupportEmail();
    }

    /**
     * Blocking: reads the newest release from the update server.
     *
     * @return the release (title date, subtitle summary, intent link, extra "version"), or null
     */
    public static AboutItem getVersionOnServer(Activity activity) {
        // The address is read on every call, so a changed server takes effect at the next check.
        String address = activity.getSharedPreferences("config", Context.MODE_PRIVATE)
                .getString(CONFIG_KEY_UPDATE_SERVER, CONFIG_DEFAULT_UPDATE_SERVER);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            // Ten-second limits make a stalled server end in an exception, which is logged, and
            // the method returns null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ArrayList<AboutItem> items = new ArrayList<>();
            // The stream is closed as soon as parsing ends, before the connection is released in
            // finally.
            try (InputStream in = connection.getInputStream()) {
                new AboutParser(activity).parse(in, items);
            }
            // Only the first non-header item decides: with items [header, release with "version",
            // ...] that release is returned, but if the first release has no "version" extra the
            // result is null without looking further.
            for (AboutItem item : items) {
                if (!item.getIsHeader())
                    return item.getExtras().get(AboutParser.ATTRIBUTE_VERSION) == null ? null : item;
            }
        } catch (Exception e) {
            // Every failure, whether a malformed address, an I/O error or a parse error, is logged
            // and ends in the null below.
            MainLog.logException(activity, TAG, e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }
}
