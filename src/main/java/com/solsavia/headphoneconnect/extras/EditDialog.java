/*
 * Asks the user for one text value in a dialog fragment and reports the outcome by local broadcast
 * instead of a callback. newInstance packs title, summary, initial value, tag, hint and a
 * digits-only flag into the fragment arguments, onCreate unpacks them, and onCreateDialog builds
 * the view from them. Each outcome sends an intent with BROADCAST_EVENT_ACTION carrying the
 * caller's tag and an event code: OK sends 1 with the trimmed text, Cancel sends 2, and cancelling
 * sends 0. A receiver tells several dialogs apart by the tag extra.
 */
package com.solsavia.headphoneconnect.extras;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.main.MainApplication;

/**
 * A generic UI class for displaying a dialog asking the user for input
 */

public class EditDialog extends DialogFragment {

    public static final String TAG = EditDialog.class.getSimpleName();

    /**
     * One action is shared by all three outcomes, so receivers must branch on the
     * BROADCAST_EVENT_EXTRA code and the tag.
     */
    public static final String BROADCAST_EVENT_ACTION = "com.solsavia.headphoneconnect.extras.EditDialog.BROADCAST_ACTION_ERROR";
    public static final String BROADCAST_EVENT_EXTRA = "event";
    public static final String BROADCAST_EXTRA_TAG = "tag";
    public static final String BROADCAST_EXTRA_VALUE = "value";
    /**
     * Event codes sent under BROADCAST_EVENT_EXTRA; only the OK event (1) also carries
     * BROADCAST_EXTRA_VALUE.
     */
    public static final int BROADCAST_EVENT_VALUE_OK = 1;
    public static final int BROADCAST_EVENT_VALUE_CANCEL = 0;
    public static final int BROADCAST_EVENT_VALUE_NEGATIVE = 2;

// ---------------------------------------------------------------------------------------------------------------------

    // Global variables
    public SharedPreferences mConfig;
    private SharedPreferences preferences;
    private Activity activity;
    private MainApplication application;
    private LocalBroadcastManager broadcastManager;

    // UI
    private String title, summary, value, tag, hint;
    private boolean numOnly;
    private TextInputEditText valueEdit;
    private TextView summaryText;


    /**
     * The values go into the arguments Bundle rather than fields, so the fragment framework can
     * restore them when it recreates the dialog.
     */
    public static EditDialog newInstance(String title, String summary, String value, String tag, String hint, boolean numOnly) {
        EditDialog editDialog = new EditDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("summary", summary);
        // The initial value is stored under the key "directory", and onCreate reads the same key,
        // so the two must be changed together.
        bundle.putString("directory", value);
        bundle.putString("tag", tag);
        bundle.putString("hint", hint);
        bundle.putBoolean("num_only", numOnly);
        editDialog.setArguments(bundle);
        return editDialog;
    }

// ---------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        mConfig = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        preferences = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        application = (MainApplication) activity.getApplication();
        broadcastManager = LocalBroadcastManager.getInstance(activity);

        // Get the arguments
        Bundle args = getArguments();
        // When there are no arguments, none of the string fields are set and they stay null.
        if(args == null) dismiss(); // Should never be the case, but just in case
        else {
            title = args.getString("title");
            summary = args.getString("summary");
            value = args.getString("directory");
            tag = args.getString("tag");
            hint = args.getString("hint");
            // A missing "num_only" key reads as false, so the field then accepts any text.
            numOnly = args.getBoolean("num_only");
        }
    }

// ---------------------------------------------------------------------------------------------------------------------

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Inflate the view
        @SuppressLint("InflateParams")
        View view = activity.getLayoutInflater().inflate(R.layout.extra_dialog_edit, null);
        valueEdit = (TextInputEditText) view.findViewById(R.id.extra_dialog_edit_edit_value);
        summaryText = (TextView) view.findViewById(R.id.extra_dialog_edit_text_summary);

        // Edit the view
        summaryText.setText(summary);
        valueEdit.setText(value);
        // A null hint leaves whatever hint the layout defines.
        if(hint != null) valueEdit.setHint(hint);
        builder.setView(view);

        builder.setTitle(title);
        // TYPE_CLASS_NUMBER without sign or decimal flags limits entry to digits, so "-3" or "2.5"
        // cannot be typed.
        if(numOnly) valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Positive / negative buttons
        builder.setPositiveButton(R.string.main_utils_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Surrounding whitespace is removed, so "  42 " is sent as "42", and an empty
                // field sends "".
                String newValue = valueEdit.getText().toString().trim();

                Intent intent = new Intent(BROADCAST_EVENT_ACTION);

                intent.putExtra(BROADCAST_EXTRA_VALUE, newValue);
                intent.putExtra(BROADCAST_EXTRA_TAG, tag);
                // There is no explicit dismiss here, because an AlertDialog closes itself after a
                // button listener runs.
                intent.putExtra(BROADCAST_EVENT_EXTRA, BROADCAST_EVENT_VALUE_OK);

                broadcastManager.sendBroadcast(intent);
            }
        });
        builder.setNegativeButton(R.string.main_utils_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(BROADCAST_EVENT_ACTION);
                intent.putExtra(BROADCAST_EXTRA_TAG, tag);
                intent.putExtra(BROADCAST_EVENT_EXTRA, BROADCAST_EVENT_VALUE_NEGATIVE);
                broadcastManager.sendBroadcast(intent);
                // cancel() also runs this fragment's onCancel, so pressing Cancel sends event 2
                // followed by event 0 for the same tag.
                dialog.cancel();
            }
        });

        return builder.show();
    }

// ---------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back press or an outside touch reaches this path alone, so receivers see only event 0 in
        // those cases.
        Intent intent = new Intent(BROADCAST_EVENT_ACTION);
        intent.putExtra(BROADCAST_EXTRA_TAG, tag);
        intent.putExtra(BROADCAST_EVENT_EXTRA, BROADCAST_EVENT_VALUE_CANCEL);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        super.onCancel(dialog);
    }
}
