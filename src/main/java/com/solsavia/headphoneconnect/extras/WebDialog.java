/*
 * Shows a web page in a dialog. newInstance puts the url, title and tag into the fragment's
 * arguments, which survive recreation. onCreateDialog reads them back and builds a new WebView
 * that loads the url inside an AlertDialog with that title and one OK button. A load error
 * triggers a local broadcast, then a dismiss. Receivers register for BROADCAST_ACTION_ERROR and
 * match BROADCAST_EXTRA_TAG against the tag they passed in.
 */
package com.solsavia.headphoneconnect.extras;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solsavia.headphoneconnect.R;

/**
 * A UI class that shows a web page in a dialog. When the page fails to load the dialog closes and
 * sends a local broadcast carrying its tag, so the screen that opened it can tell the user.
 */

public class WebDialog extends DialogFragment {

    public static final String TAG = WebDialog.class.getSimpleName();

    public static final String BROADCAST_ACTION_ERROR = "com.solsavia.headphoneconnect.extras.WebDialog.BROADCAST_ACTION_ERROR";
    /**
     * The extra carries the tag argument given to newInstance.
     */
    public static final String BROADCAST_EXTRA_TAG = "tag";

// ---------------------------------------------------------------------------------------------------------------------

    public static WebDialog newInstance(String url, String title, String tag) {
        WebDialog webDialog = new WebDialog();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);
        bundle.putString("tag", tag);
        webDialog.setArguments(bundle);
        return webDialog;
    }

// ---------------------------------------------------------------------------------------------------------------------

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();

        // A new WebView is made on each dialog creation, so a recreated dialog loads the url
        // again.
        WebView webView = new WebView(getActivity());
        // Setting a client keeps link navigation inside this WebView instead of handing the link
        // to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Intent intent = new Intent(BROADCAST_ACTION_ERROR);
                intent.putExtra(BROADCAST_EXTRA_TAG, args.getString("tag"));
                LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
                // Allowing state loss lets the dismiss go through even if the error arrives after
                // the host saved its state, when a plain dismiss would throw.
                dismissAllowingStateLoss();
            }
        });
        webView.loadUrl(args.getString("url"));

        // The null button listener leaves OK to just close the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setView(webView)
                .setPositiveButton(R.string.main_utils_ok, null)
                .create();
    }
}
