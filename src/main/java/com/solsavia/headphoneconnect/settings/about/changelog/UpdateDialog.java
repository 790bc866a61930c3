/*
 * Dialog that presents a ChangelogItem as HTML in a WebView, with a button that opens the app's
 * store page. newInstance puts the item into the arguments as a parcelable. onCreate reads it back
 * along with the preferences and the activity, and onCreateDialog renders the output of buildHtml
 * and wires the two buttons. buildHtml reads the item without a null check, so the item must be
 * set by the time the dialog is built.
 */
package com.solsavia.headphoneconnect.settings.about.changelog;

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
import com.solsavia.headphoneconnect.main.MainUtils;

public class UpdateDialog extends DialogFragment {
    public static final String TAG = UpdateDialog.class.getSimpleName();

    private SharedPreferences prefs;
    private SharedPreferences config;
    private MainApplication mApp;
    private Activity activity;

    private ChangelogItem item;

    public static UpdateDialog newInstance(ChangelogItem mItem) {
        UpdateDialog returnFragment = new UpdateDialog();
        Bundle mBundle = new Bundle();

        // Passing the item through arguments lets it survive recreation of the dialog, because a
        // fragment's arguments are saved with it.
        mBundle.putParcelable("main_argument_item", mItem);

        returnFragment.setArguments(mBundle);
        return returnFragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle mArguments = getArguments();

        // Without arguments there is no item to show, so the dialog is dismissed and none of the
        // fields below are set.
        if (mArguments == null) {
            dismiss();
        } else {
            item = mArguments.getParcelable("main_argument_item");

            activity = getActivity();

            prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            config = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
            mApp = (MainApplication)activity.getApplication();
        }
    }

    @Override public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        WebView updateNotesWebView = new WebView(getActivity());
        // A null base URL and history URL load the generated HTML string directly, with utf-8 as
        // its encoding.
        updateNotesWebView.loadDataWithBaseURL(null, buildHtml(), "text/html", "utf-8", null);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setView(updateNotesWebView);
        // The negative slot carries the update action; its link is the Play Store details page for
        // this app's package name.
        mBuilder.setNegativeButton(
                R.string.about_dialog_button_update_now,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        MainUtils.openUrlInBrowser(
                                getActivity(),
                                prefs,
                                "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                    }
                });
        // The handler is empty because an AlertDialog button dismisses the dialog after its click
        // anyway.
        mBuilder.setPositiveButton(
                R.string.about_dialog_button_maybe_later,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {

                    }
                });

        return mBuilder.create();
    }

    private String buildHtml() {
        StringBuilder mBuilder = new StringBuilder();
        mBuilder.append("<html><head>");
        // The style block comes from getStyle, which defines the date and summary classes used
        // below.
        mBuilder.append(String.format("<style type=\"text/css\">%s</style>", getStyle()));
        mBuilder.append("<h1>");
        mBuilder.append(getString(R.string.main_utils_version));
        mBuilder.append(": ");
        mBuilder.append(item.getVersion());
        mBuilder.append("</h1>");

        mBuilder.append("<span class='date'>");
        mBuilder.append(item.getDate());
        mBuilder.append("</span>");

        // A summary that is null or at most one character long is left out.
        if (item.getSummary() != null && item.getSummary().length() > 1) {
            mBuilder.append("</br>");
            mBuilder.append("<span class='summary'>");
            mBuilder.append(item.getSummary());
            mBuilder.append("</span>");
        }

        // Empty change strings are skipped so they leave no blank line; an item made with the
        // no-argument constructor has an empty list and adds nothing here.
        for (String mChange : item.getChanges()) {
            if (!mChange.isEmpty()) {
                mBuilder.append("</br>");
                mBuilder.append("<span class='changes'>");
                mBuilder.append(mChange);
                mBuilder.append("</span>");
            }
        }

        mBuilder.append("</body></html>");
        return mBuilder.toString();
    }

    public String getStyle() {
        // Date and summary share the same grey and are displayed as blocks, so each takes its own
        // line under the version heading.
        return "body { padding: 15px; }" +
               "h1 { margin-left: 0px; font-size: 18pt; }" +
               "li { margin-left: 0px; font-size: 15pt; }" +
               "ul { padding-left: 30px; }" +
               ".summary { font-size: 14pt; color: #606060; display: block; clear: left; }" +
               ".date { font-size: 12pt; color: #606060;  display: block; }";
    }
}
