/*
 * Shows one developer message in an AlertDialog whose content is a WebView loaded with HTML built
 * from a DeveloperMessageItem passed in the fragment arguments. Building the dialog also clears
 * the six developer-message strings that DeveloperMessageService stores in "prefs". The negative
 * button opens the app's store listing, but only for update payloads. The positive button writes
 * "0" under pref_message_from_developer, and the neutral button closes the dialog with no change.
 */
package com.solsavia.headphoneconnect.settings.about.developer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebView;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.main.MainApplication;
import com.solsavia.headphoneconnect.main.MainLog;
import com.solsavia.headphoneconnect.main.MainUtils;

public class DeveloperMessageDialog extends DialogFragment {
    public static final String TAG = DeveloperMessageDialog.class.getSimpleName();
    private MainApplication application;
    private SharedPreferences configPrefs;
    private SharedPreferences prefs;
    /**
     * Read from the arguments in onCreate; it stays null when the dialog was created without
     * arguments.
     */
    private DeveloperMessageItem message;
    private Activity activity;

    /**
     * Passing the item as a Parcelable argument lets it survive the fragment being recreated,
     * which a constructor parameter would not.
     */
    public static DeveloperMessageDialog newInstance(DeveloperMessageItem message) {
        DeveloperMessageDialog developerMessageDialog = new DeveloperMessageDialog();

        Bundle args = new Bundle();
        args.putParcelable("message", message);
        developerMessageDialog.setArguments(args);

        return developerMessageDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        application = (MainApplication) activity.getApplication();

        // Without arguments there is no message to show, so the dialog dismisses itself.
        if (getArguments() == null) {
            dismiss();
        } else {
            message = getArguments().getParcelable("message");
        }
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        WebView wv = new WebView(getActivity());
        // The base URL is null, so the page is built only from the generated string and styles.
        wv.loadDataWithBaseURL(null, buildMessageHtml(), "text/html", "utf-8", null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(wv);

        builder.setNegativeButton(R.string.settings_dialog_message_sure, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only PAYLOAD_UPDATE does anything here. The store link is built from this app's
                // package name, and if opening it throws, the direct download link is opened
                // instead and the exception is logged.
                if (message.getPayload().equals(DeveloperMessageItem.PAYLOAD_UPDATE)) {
                    try {
                        MainUtils.openUrlInBrowser(getActivity(), prefs, "market://details?id=" + getActivity().getPackageName());
                    } catch (Exception e) {
                        MainUtils.openUrlInBrowser(getActivity(), prefs, "https://appmaker.example/android/apps/headphone_connect/release/release.apk");
                        MainLog.logException(getActivity(), TAG, e);
                    }
                }
            }
        });

        builder.setPositiveButton(R.string.settings_dialog_message_dont_show_again, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                SharedPreferences.Editor editor = prefs.edit();
                // Stored as the string "0", since every developer-message preference in "prefs" is
                // read and written as a String.
                editor.putString("pref_message_from_developer", "0");
                editor.apply();
            }
        });

        // A listener that does nothing, so this button only closes the dialog.
        builder.setNeutralButton(R.string.settings_dialog_message_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        // The keys are spelled exactly as DeveloperMessageService writes them, including the
        // "messege" key, so each stored value is blanked once the dialog is built.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_messege_from_developer_message", "");
        editor.putString("pref_message_from_developer_subtitle", "");
        editor.putString("pref_message_from_developer_title", "");
        editor.putString("pref_message_from_developer_payload", "");
        editor.putString("pref_message_from_developer_type", "");
        editor.putString("pref_message_from_developer_id", "");
        editor.apply();

        return builder.create();
    }

    /**
     * Adds each part only when it is non-null and longer than one character. For example, the
     * title "A" is left out, while "Hi" becomes <h1>Hi</h1>; the subtitle goes in a "date" span
     * and the body in a "summary" span after a line break.
     */
    private String buildMessageHtml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head>");
        sb.append(String.format("<style type=\"text/css\">%s</style>", getStyle()));
        if (message.getTitle() != null && message.getTitle().length() > 1) {
            sb.append("<h1>")
                    .append(message.getTitle())
                    .append("</h1>");
        }

        if (message.getSubTitle() != null && message.getSubTitle().length() > 1) {
            sb.append("<span class='date'>")
                    .append(message.getSubTitle())
                    .append("</span>");
        }

        if (message.getMessage() != null && message.getMessage().length() > 1) {
            sb.append("</br>")
                    .append("<span class='summary'>")
                    .append(message.getMessage())
                    .append("</span>");
        }

        sb.append("</body></html>");

        return sb.toString();
    }

    /**
     * The CSS goes in the head style tag; the .date and .summary rules style the subtitle and body
     * spans made by buildMessageHtml.
     */
    public String getStyle() {
        return "body { padding: 15px; }" +
                "h1 { margin-left: 0px; font-size: 18pt; }" +
                "li { margin-left: 0px; font-size: 15pt; }" +
                "ul { padding-left: 30px; }" +
                ".summary { font-size: 14pt; color: #606060; display: block; clear: left; }" +
                ".date { font-size: 12pt; color: #606060;  display: block; }";
    }
}
