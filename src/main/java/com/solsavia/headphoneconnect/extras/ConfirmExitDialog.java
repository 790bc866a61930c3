/*
 * Shows an exit confirmation dialog built from a custom layout that holds a checkbox and its
 * label. Tapping the label also toggles the box. The positive button dismisses the dialog and
 * finishes the given activity, while the negative button only dismisses it. With the box checked,
 * either button first stores false under "pref_confirm_exit" in the given preferences.
 */
package com.solsavia.headphoneconnect.extras;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solsavia.headphoneconnect.R;

/**
 * A UI class that displays a dialog asking to confirm the exiting of the application
 */

public class ConfirmExitDialog {

    public static final String TAG = ConfirmExitDialog.class.getSimpleName();

    public static void showConfirmExit(final Activity activity, final SharedPreferences prefs) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        @SuppressLint("InflateParams")
        View view = activity.getLayoutInflater().inflate(R.layout.extra_dialog_confirm_exit, null, false);
        final CheckBox showAgain = (CheckBox) view.findViewById(R.id.extra_dialog_confirm_exit_check_show_again);
        TextView showAgainText = (TextView) view.findViewById(R.id.extra_dialog_confirm_exit_text_show_again);
        // The label toggles the box, so the whole text acts as part of the checkbox's touch
        // target.
        showAgainText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgain.setChecked(!showAgain.isChecked());
            }
        });

        builder.setView(view);

        // The buttons get null listeners here because getButton only returns them once the dialog
        // is shown; the real click handlers are attached in the OnShowListener below.
        builder.setPositiveButton(R.string.extra_dialog_confirm_exit_button_positive, null);
        builder.setNegativeButton(R.string.extra_confirm_exit_button_negative, null);

        final Dialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button positive = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                Button negative = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE);

                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Storing false with apply() writes in the background, so the button does
                        // not wait on disk before closing the dialog.
                        if(showAgain.isChecked()) prefs.edit().putBoolean("pref_confirm_exit", false).apply();
                        // Dismissing before finish() keeps the dialog from still being attached to
                        // the window of an activity that is going away.
                        dialogInterface.dismiss();
                        activity.finish();
                    }
                });

                negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(showAgain.isChecked()) prefs.edit().putBoolean("pref_confirm_exit", false).apply();
                        dialogInterface.dismiss();
                    }
                });
            }
        });

        dialog.show();
    }
}
