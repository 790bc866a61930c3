package com.solsavia.headphoneconnect.app.select;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.main.MainApplication;

/**
 * App select display
 *
 *      A bottom sheet that allows the user to determine how they view the app
 *      select items
 */

public class AppSelectDisplay extends BottomSheetDialogFragment {

    public static String TAG = AppSelectDisplay.class.getSimpleName();

    private SharedPreferences configPreferences, prefsPreferences;
    private Activity activity;
    private MainApplication application;
    private BottomSheetBehavior bottomSheet;

    private Switch systemSwitch, detailsSwitch;
    private AppCompatSpinner sortSpinner, directionSpinner, viewSpinner;
    private LocalBroadcastManager broadcastManager;

    public final String KEY_EXPANDED = "showing";

    public static final String BROADCAST_EVENT_ACTION = "com.solsavia.headphoneconnect.app.select.AppSelectDisplay.BROADCAST_EVENT_ACTION";
    public static final String BROADCAST_EVENT_EXTRA = "event";
    public static final int BROADCAST_EVENT_VALUE_SYSTEM = 0, BROADCAST_EVENT_VALUE_SORT = 1, BROADCAST_EVENT_VALUE_DIRECTION = 2, BROADCAST_EVENT_VALUE_VIEW = 3, BROADCAST_EVENT_VALUE_DETAILS = 4;

    public AppSelectDisplay() {
        // default constructor
    }

    /**
     * Get new instance of AppSelectDisplay
     *
     * @return New instance of AppSelectDisplay
     */
    public static AppSelectDisplay newInstance() {
        AppSelectDisplay fragment = new AppSelectDisplay();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // save reference for sake of creating dialog
        activity = getActivity();

        //  instantiate member preferences
        configPreferences = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        prefsPreferences = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // instantiate member application object
        application = (MainApplication) activity.getApplication();

        broadcastManager = LocalBroadcastManager.getInstance(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (bottomSheet != null) {
            // save whether or not the bottom sheet is expanded or collapsed
            outState.putBoolean(KEY_EXPANDED, bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
        }

        super.onSaveInstanceState(outState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        View sheetView = View.inflate(getContext(), R.layout.app_select_display, null);

        BottomSheetDialog sheetDialog = new BottomSheetDialog(getActivity());
        sheetDialog.setContentView(sheetView);

        // instantiate member variables
        systemSwitch = (Switch) sheetView.findViewById(R.id.app_select_display_item_system);
        detailsSwitch = (Switch) sheetView.findViewById(R.id.app_select_display_item_details);
        sortSpinner = (AppCompatSpinner) sheetView.findViewById(R.id.app_select_display_item_sort);
        directionSpinner = (AppCompatSpinner) sheetView.findViewById(R.id.app_select_display_item_direction);
        viewSpinner = (AppCompatSpinner) sheetView.findViewById(R.id.app_select_display_item_view);

        // add checked change listener to the system switch
        systemSwitch.setChecked(prefsPreferences.getBoolean("pref_app_select_system", true));
        systemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // get what the checked state should be
                boolean newVal = !prefsPreferences.getBoolean("pref_app_select_system", true);

                // save the new value to preferences
                prefsPreferences.edit().putBoolean("pref_app_select_system", newVal).apply();

                // create event intent to notify fragment of the change
                Intent eventIntent = new Intent(BROADCAST_EVENT_ACTION);
                eventIntent.putExtra(BROADCAST_EVENT_EXTRA, BROADCAST_EVENT_VALUE_SYSTEM);

                // send the broadcast
                LocalBroadcastManager.getInstance(activity).sendBroadcast(eventIntent);
            }
        });

        // add checked change listener to the details switch
        detailsSwitch.setChecked(prefsPreferences.getBoolean("pref_select_details", true));
        detailsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // get the new value from preferences
                boolean newVal = !prefsPreferences.getBoolean("pref_select_details", true);

                // put the new value to preferences
                prefsPreferences.edit().putBoolean("pref_select_details", newVal).apply();

                // create event intent to notify fragment of the change
                Intent eventIntent = new Intent(BROADCAST_EVENT_ACTION);
                eventIntent.putExtra(BROADCAST_EVENT_EXTRA, BROADCAST_EVENT_VALUE_DETAILS);

                // send the broadcast
                broadcastManager.sendBroadcast(eventIntent);
            }
        });

        // set the selection of the sort spinner from preferences without an event being fired
        sortSpinner.setSelection(Integer.parseInt(prefsPreferences.getString("pref_select_sort", "0")), false);
        // Passing false to setSelection is meant to stop an immediate callback, and the comparison
        // below also drops any callback that only repeats the saved position.
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                // get current value from preferences
                int currentSelection = Integer.parseInt(prefsPreferences.getString("pref_select_sort", "0"));

                // Writing and broadcasting only on a real change keeps listeners from reloading
                // when the spinner reports its initial selection.
                if(currentSelection != position) {
                    // only change the listeners content if it needs to be changed (updated selection differs from one saved in preferences)
                    prefsPreferences.edit().putString("pref_select_sort", "" + position).apply();

                    // create event intent to notify fragment of change
                    Intent eventIntent = new Intent(BROADCAST_EVENT_ACTION);
                    eventIntent.putExtra(BROADCAST_EVENT_EXTRA, BROADCAST_EVENT_VALUE_SORT);

                    // send the broadcast
                    broadcastManager.sendBroadcast(eventIntent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
                // do nothing
            }
        });

        // set the selection of the direction spinner from preferences without an event being fired
        directionSpinner.setSelection(Integer.parseInt(prefsPreferences.getString("pref_select_direction", "0")), false);
        directionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                // get the current value from preferences
                int currentSelection = Integer.parseInt(prefsPreferences.getString("pref_select_direction", "0"));

                if(currentSelection != position) {
                    // only change listeners content if it needs to be changed (updated selection differs from one saved in preferences)
                    prefsPreferences.edit().putString("pref_select_direction", "" + position).apply();

                    // create event intent to notify fragment of change
                    Intent eventIntent = new Intent(BROADCAST_EVENT_ACTION);
                    eventIntent.putExtra(BROADCAST_EVENT_EXTRA, BROADCAST_EVENT_VALUE_DIRECTION);

                    // send the broadcast
                    broadcastManager.sendBroadcast(eventIntent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
                // do nothing
            }
        });

        // set the selection of the view spinner from preferences without an event being fired
        viewSpinner.setSelection(Integer.parseInt(prefsPreferences.getString("pref_select_view", "0")), false);
        viewSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                // get the current value from preferences
                int currentSelection = Integer.parseInt(prefsPreferences.getString("pref_select_view", "0"));

                if(currentSelection != position) {
                    // only change listeners content if it needs to be changed (updated selection differs from one saved in preferences)
                    prefsPreferences.edit().putString("pref_select_view", "" + position).apply();

                    // create event intent to notify fragment of change
                    Intent eventIntent = new Intent(BROADCAST_EVENT_ACTION);
                    eventIntent.putExtra(BROADCAST_EVENT_EXTRA, BROADCAST_EVENT_VALUE_VIEW);

                    // send the broadcast
                    broadcastManager.sendBroadcast(eventIntent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // do nothing
            }
        });

        // initialize a listener for when the dialog is shown
        sheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // get the bottom sheet layout
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
                // design_bottom_sheet is the frame the support library's BottomSheetDialog wraps
                // content in; it is null-checked before use.
                FrameLayout sheet = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);

                if (sheet != null) {
                    bottomSheet  = BottomSheetBehavior.from(sheet);
                    // Peek height is in pixels, so the collapsed sheet shows a fixed 600 px
                    // regardless of screen density.
                    bottomSheet.setPeekHeight(600);

                    // On first show no state was saved and the behavior keeps its default; only a
                    // recreated dialog restores expanded or collapsed.
                    if(savedInstanceState != null) {
                        // gets whether the bottom sheet is expanded or collapsed
                        boolean expanded = savedInstanceState.getBoolean(KEY_EXPANDED, false);

                        // set the bottom sheet state based on the expanded value
                        if(expanded) bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                        else bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            }
        });

        return sheetDialog;
    }
}
