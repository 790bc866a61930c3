/*
 * Builds the settings screen as a vertical list of headers, each showing a grid of items, and
 * handles the options menu for restoring defaults and for exporting and importing the prefs file.
 * Headers come from Settings.getHeaders in onCreate, and HeaderAdapter gives each one a row with
 * its own nested grid. Item clicks open email, open IntroActivity, or start PreferenceActivity
 * from the host activity, so that result reaches SettingsActivity.onActivityResult. An import
 * starts a content picker whose result comes back here under importRequestCode; the content is
 * staged in a private file and checked before it replaces the prefs file. A restore that changes
 * the night mode, and every successful import, close the task and relaunch with a RESTART_EXTRA
 * code. All Snackbars are anchored through a cast to SettingsActivity, so the host must be one.
 */
package com.solsavia.headphoneconnect.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.extras.FileUtils;
import com.solsavia.headphoneconnect.extras.IconDividerDecoration;
import com.solsavia.headphoneconnect.main.MainApplication;
import com.solsavia.headphoneconnect.main.MainLog;
import com.solsavia.headphoneconnect.main.MainUtils;
import com.solsavia.headphoneconnect.main.start.IntroActivity;
import com.solsavia.headphoneconnect.main.start.StartActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

//
// A standard SettingFragement; nothing special here
//

public class SettingsFragment extends Fragment
{
    public final static String TAG = SettingsFragment.class.getSimpleName();

    private SharedPreferences configPrefs;
    private SharedPreferences prefs;
    private MainApplication mainApplication;
    /**
     * Captured once in onCreate and reused by every callback and inner class, including the casts
     * to SettingsActivity for Snackbar anchors.
     */
    private Activity activity;

    /**
     * Created in onCreate and attached in onViewCreated; a LayoutManager can serve only one
     * RecyclerView at a time.
     */
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private HeaderAdapter headerAdapter;

    /**
     * A final field with a constant initializer is a compile-time constant, and onActivityResult
     * needs one for its case label.
     */
    private final int importRequestCode = 10;

    public static SettingsFragment newInstance()
    {
        return new SettingsFragment();
    }

    /**
     * setHasOptionsMenu makes the system call onCreateOptionsMenu and pass menu picks to
     * onOptionsItemSelected. The rest relies on getActivity returning the host, which holds once
     * the fragment is attached.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //
        // Set ourselves up
        //

        setHasOptionsMenu(true);

        //
        // Get the Activity
        //

        activity = getActivity();

        //
        // Get the Shared Preferences
        //

        configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);

        //
        // Get the user preferences
        //

        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        //
        // Get the application class
        //

        mainApplication = (MainApplication) activity.getApplication();

        //
        // Set a proper LayoutManager
        //

        layoutManager = new LinearLayoutManager(activity);

        //
        // Set the headerAdapter
        //

        headerAdapter = new HeaderAdapter(Settings.getHeaders(activity));
    }

    /**
     * Adds the restore, export and import entries to the items the host inflates from its own
     * menu; both sets appear together in the app bar.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        //
        // Inflate the menu
        //

        inflater.inflate(R.menu.settings_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Restoring asks for confirmation first; the cancel button only closes the dialog.
            case R.id.settings_menu_item_default:
            {
                MainUtils.promptDialog(activity,
                        getString(R.string.settings_dialog_message_restore_settings),
                        getString(R.string.settings_dialog_title_restore_settings))

                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            // The night mode is read before and after the restore, because only a
                            // change in it needs the whole task relaunched. When both reads return
                            // the same value, the user sees a Snackbar and stays on this screen.
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                //
                                // Check the night mode
                                //

                                int nightMode = Settings.getNightMode(prefs);

                                //
                                // Restore default the main preference set
                                //

                                Settings.restoreDefaultPrefs(activity, prefs, "prefs", true);

                                //
                                // If there was a night mode change, reset the application
                                //

                                if (nightMode != Settings.getNightMode(prefs))
                                {
                                    //
                                    // Finish the settings activity and reset the application
                                    //

                                    activity.finishAffinity();

                                    // The extra carries RESTART_VALUE_DEFAULTS (0), the code that
                                    // SettingsActivity.onCreate turns into the restored-defaults
                                    // Snackbar.
                                    Intent intent = new Intent(activity, StartActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra(SettingsActivity.RESTART_EXTRA, SettingsActivity.RESTART_VALUE_DEFAULTS);
                                    startActivity(intent);
                                }

                                //
                                // Letting the user know the prefs were restored
                                //

                                else
                                {
                                    Snackbar.make(((SettingsActivity) activity).getCoordinatorLayout(), R.string.settings_snackbar_message_default_settings_restored, Snackbar.LENGTH_SHORT).show();
                                }
                            }
                        })

                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { }
                        }).show();

                return true;
            }

            // Export copies the live prefs file into a private export folder and shares it as a
            // FileProvider content URI, so the receiving app never gets a file path.
            case R.id.settings_menu_item_export:
            {
                Settings.restoreDefaultPrefs(activity, prefs, "prefs", false);

                //
                // Get the file name
                //

                String appName = getString(R.string.main_label_name)
                        .replace(" ", "_")
                        .toLowerCase();

                // The exported name is the app label in lower case, with spaces replaced by
                // underscores, followed by _settings.xml. A label of "My App" gives
                // my_app_settings.xml inside filesDir/export.
                String fileName = "settings.xml";

                //
                // Get the shared preference file
                //

                File prefsFile = Settings.getPrefsFile(activity);

                //
                // Make a new File to be copied to the desired location
                //

                File exportFile = new File(activity.getFilesDir() +
                        File.separator + "export" + File.separator + appName + "_" + fileName);

                //
                // Copy the file
                //

                if (!FileUtils.prepFile(exportFile) ||
                        !FileUtils.copyFile(prefsFile, exportFile))
                {
                    // If prepFile fails, the || short-circuits and copyFile is never tried; either
                    // failure shows the export error and nothing is shared.
                    Snackbar.make(
                            ((SettingsActivity) activity).getCoordinatorLayout(),
                            R.string.settings_snackbar_message_export_error,
                            Snackbar.LENGTH_SHORT).show();
                }

                //
                // If the copy succeeds, we can send off the file
                //

                else
                {
                    //
                    // Set up the intent
                    //

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);

                    //
                    // Get hold of the new file
                    //

                    Uri exportedFileUri = FileProvider.getUriForFile(
                            activity, "com.solsavia.headphoneconnect.main.fileprovider", exportFile);

                    //
                    // Send the file over intent
                    //

                    sendIntent.setType("text/plain");
                    // The content URI goes in EXTRA_STREAM, and the grant flags give the receiving
                    // app temporary access to it. The authority passed to getUriForFile must match
                    // a FileProvider declared for the app, or no URI is produced.
                    sendIntent.putExtra(Intent.EXTRA_STREAM, exportedFileUri);
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    //
                    // On older versions, grant read access to every app that can receive the file
                    //

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
                    {
                        // On SDK 19 and below, every activity that can handle the send intent gets
                        // an explicit read grant on the URI; write access is not granted this way.
                        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(
                                sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList)
                        {
                            String packageName = resolveInfo.activityInfo.packageName;
                            activity.grantUriPermission(packageName, exportedFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }

                    //
                    // Send off the file
                    //

                    if (sendIntent.resolveActivity(activity.getPackageManager()) != null)
                    {
                        // Checking for a receiver first matters because startActivity with none
                        // would throw instead of showing the export error.
                        startActivity(sendIntent);
                    }

                    else
                    {
                        Snackbar.make(
                                ((SettingsActivity) activity).getCoordinatorLayout(),
                                R.string.settings_snackbar_message_export_error,
                                Snackbar.LENGTH_SHORT).show();
                    }
                }

                return true;
            }

            // The picker offers any type; the pick is only checked, by content,
            // when it returns to onActivityResult under importRequestCode.
            case R.id.settings_menu_item_import:
            {
                Intent importIntent = new Intent(Intent.ACTION_GET_CONTENT);
                importIntent.setType("*/*");
                // Starting the picker from the fragment rather than the activity makes the result
                // come back to this fragment's onActivityResult.
                startActivityForResult(importIntent, importRequestCode);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    //
    // On activity result for file picking
    //

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        // Only importRequestCode is handled here. Request code 2 results go to SettingsActivity,
        // because item clicks start PreferenceActivity from the activity.
        switch (requestCode)
        {
            case importRequestCode:
            {
                // RESULT_OK with data imports, and RESULT_OK with null data does nothing.
                // RESULT_CANCELED is ignored, and any other code shows the import error.
                switch (resultCode)
                {
                    //
                    // Activity finished
                    //

                    case Activity.RESULT_OK:
                    {
                        //
                        // Import the file
                        //

                        if (resultData != null)
                        {
                            //
                            // Get the Uri
                            //

                            Uri importFileUri = resultData.getData();

                            // A content:// pick has no file name in its path, so only the content
                            // check below decides whether the file is a settings file.
                            {
                                //
                                // Get the shared preference file
                                //

                                File prefsFile = Settings.getPrefsFile(activity);

                                //
                                // Make a new File to be copied to the prefs location
                                //

                                File importFile = new File(activity.getFilesDir() +
                                        File.separator + "import" + File.separator + "settings_prefs.xml");

                                //
                                // Do all of the work in a try catch
                                //

                                try
                                {
                                    //
                                    // Prepare an empty file in import storage
                                    //

                                    if (!FileUtils.prepFile(importFile))
                                    {
                                        // The picked content is first copied into
                                        // filesDir/import/settings_prefs.xml rather than straight
                                        // over the prefs file, so a wrong or unreadable pick never
                                        // replaces the live settings. A failed prepFile becomes an
                                        // exception so that the catch below reports it.
                                        throw new Exception();
                                    }

                                    //
                                    // Pipe the contents out from the picked file to the import file
                                    //

                                    // The streams close when the copy ends or fails
                                    try (InputStream inputStream = activity.getContentResolver().openInputStream(importFileUri);
                                         OutputStream outputStream = new FileOutputStream(importFile))
                                    {
                                        // Copies in 1024-byte chunks, writing only bytesRead bytes
                                        // each time. A 2500-byte file takes reads of 1024, 1024
                                        // and 452 before read returns -1 and the loop ends.
                                        byte[] buffer = new byte[1024];
                                        int bytesRead;

                                        while ((bytesRead = inputStream.read(buffer)) > 0)
                                        {
                                            outputStream.write(buffer, 0, bytesRead);
                                        }
                                    }

                                    //
                                    // Read in the new prefs file
                                    //

                                    String prefsText = FileUtils.readfileToString(importFile);

                                    //
                                    // Check the file to make sure there are prefs keys in there
                                    //

                                    if (prefsText == null || !prefsText.contains("pref_scary_terry"))
                                    {
                                        // Reached when the staged text could not be read or lacks
                                        // the marker key; the import stops and the prefs file is
                                        // left as it was.
                                        Snackbar.make(
                                                ((SettingsActivity) activity).getCoordinatorLayout(),
                                                R.string.settings_snackbar_message_wrong_file_error,
                                                Snackbar.LENGTH_SHORT).show();
                                    }

                                    else
                                    {
                                        //
                                        // Copy over the file
                                        //

                                        if (!FileUtils.prepFile(prefsFile) ||
                                                !FileUtils.copyFile(importFile, prefsFile))
                                        {
                                            // Only at this point is the live prefs file prepared
                                            // and overwritten from the staged copy; a failure here
                                            // also goes to the catch.
                                            throw new Exception();
                                        }

                                        // The prefs held in memory are read again from the new
                                        // file, so the restarted app runs with the imported values.
                                        activity.getSharedPreferences("prefs", Context.MODE_MULTI_PROCESS);

                                        //
                                        // If successful, restart
                                        //

                                        activity.finishAffinity();
                                        // The task is closed and the app relaunched with
                                        // RESTART_VALUE_IMPORT, which SettingsActivity.onCreate
                                        // turns into the import-restored Snackbar.
                                        Intent intent = MainUtils.getOpenSelfIntent(activity);
                                        intent.putExtra(SettingsActivity.RESTART_EXTRA, SettingsActivity.RESTART_VALUE_IMPORT);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                }

                                //
                                // Catch all of the exceptions and print that there was an importing error
                                //

                                catch (Exception e)
                                {
                                    // Any exception lands here, including those thrown for a
                                    // failed prepFile or copy and any stream error. It is logged
                                    // and reported as an import error.
                                    MainLog.logException(activity, TAG, e);

                                    Snackbar.make(
                                            ((SettingsActivity) activity).getCoordinatorLayout(),
                                            R.string.settings_snackbar_message_import_error,
                                            Snackbar.LENGTH_SHORT).show();
                                }

                            }
                        }

                        break;
                    }

                    case Activity.RESULT_CANCELED:
                    {
                        break;
                    }

                    default:
                    {
                        // Result codes other than OK and CANCELED are reported as an import error
                        // too.
                        Snackbar.make(
                                ((SettingsActivity) activity).getCoordinatorLayout(),
                                R.string.settings_snackbar_message_import_error,
                                Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    // ------------------------ Drawing Stuff ------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        //
        // Inflate the View
        //

        View self = inflater.inflate(R.layout.settings_fragmet, container, false);

        //
        // Get the recycler view
        //

        recyclerView = (RecyclerView) self.findViewById(R.id.settings_fragment_recycler);

        //
        // Return the View
        //

        return self;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        //
        // Handle the recycler view
        //

        recyclerView.setLayoutManager(layoutManager);
        // Joins the RecyclerView found in onCreateView with the layout manager and adapter built
        // in onCreate.
        recyclerView.setAdapter(headerAdapter);
    }

    // ------------------------ Classes ------------------------

    public class HeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * The list from Settings.getHeaders, kept by reference, so getItems returns that same
         * list.
         */
        private ArrayList<SettingsHeader> headers;

        public HeaderAdapter(ArrayList<SettingsHeader> _dataset)
        {
            headers = _dataset;
        }

        public ArrayList<SettingsHeader> getItems()
        {
            return headers;
        }

        /**
         * Each header row is inflated from settings_header and gets a holder with a nested
         * RecyclerView for that header's items.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            //
            // Inflate the group
            //

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_header, parent, false);

            //
            // Return the Holder
            //

            return new SettingsHeaderViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            //
            // Cast to our implementation and then bind
            //

            ((SettingsHeaderViewHolder) holder).bind(getItem(position));
        }

        //
        // The viewHolder
        //

        public class SettingsHeaderViewHolder extends RecyclerView.ViewHolder
        {
            public SettingsHeader header;
            public View self;
            public RecyclerView recycler;
            public GridLayoutManager layoutManager;
            public SettingsItemAdapter adapter;
            public TextView title;

            public SettingsHeaderViewHolder(View v)
            {
                //
                // Call the superclass
                //

                super(v);

                //
                // Setup our instance variables
                //

                self = v;
                title = (TextView) v.findViewById(R.id.settings_header_text_title);
                recycler = (RecyclerView) v.findViewById(R.id.settings_header_recycler);
                // Each holder has its own GridLayoutManager, because one manager cannot serve
                // several nested RecyclerViews; the column count comes from the
                // settings_header_column_count integer resource.
                layoutManager = new GridLayoutManager(activity, getResources().getInteger(R.integer.settings_header_column_count));
                recycler.addItemDecoration(new IconDividerDecoration(activity, R.drawable.settings_item_divider));
            }

            /**
             * A recycled holder can be rebound to a different header, so the title and a fresh
             * SettingsItemAdapter built from that header's items replace the old ones.
             */
            public void bind(SettingsHeader _header)
            {
                //
                // Set the group
                //

                header = _header;

                //
                // Set the Title
                //

                title.setText(header.getTitle());

                //
                // Set the Items
                //

                adapter = new SettingsItemAdapter(header.getItems());
                recycler.setLayoutManager(layoutManager);
                recycler.setAdapter(adapter);
            }
        }

        public SettingsHeader getItem(int position)
        {
            return headers.get(position);
        }
        /**
         * Every row returns -1, so all rows share a single view type and are built from one
         * layout.
         */
        @Override
        public int getItemViewType(int pos) { return -1; }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public int getItemCount() { return headers.size(); }

        // ------------------------ Item Managing ------------------------

        public class SettingsItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        {
            /**
             * The SettingsItems of one header, shown in this header's grid.
             */
            public ArrayList<SettingsItem> items;

            public SettingsItemAdapter(ArrayList<SettingsItem> _dataset)
            {
                items = _dataset;
            }

            public ArrayList<SettingsItem> getItems()
            {
                return items;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                //
                // Inflate the item
                //

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item, parent, false);

                //
                // Return the Holder
                //

                return new SettingsItemViewHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
            {
                ((SettingsItemViewHolder) holder).bind(getItem(position));
            }

            // ------------------------ The Holder ------------------------

            public class SettingsItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
            {
                public SettingsItem item;
                public View self;
                public TextView title;
                public ImageView icon;

                public SettingsItemViewHolder(View v)
                {
                    //
                    // Call the superclass
                    //

                    super(v);

                    //
                    // Setup our instance variables
                    //

                    self = v;
                    icon = (ImageView) v.findViewById(R.id.icon);
                    title = (TextView) v.findViewById(R.id.settings_item_text);

                    //
                    // Set ourselves up as a listener
                    //

                    self.setOnClickListener(this);
                }

                /**
                 * Clicks reach onItemClicked, which chooses by the bound item's id rather than by
                 * position. Id 13 opens the email client with device info, id 14 opens
                 * IntroActivity, and any other id opens PreferenceActivity.
                 */
                @Override
                public void onClick(View v)
                {
                    //
                    // Call out the click
                    //

                    onItemClicked(this, getAdapterPosition());
                }

                /**
                 * icon is the drawable resource id stored in the SettingsItem, and title is its
                 * display text.
                 */
                public void bind(SettingsItem _item)
                {
                    //
                    // Set the item
                    //

                    item = _item;

                    //
                    // Set the title and image
                    //

                    icon.setImageResource(item.getIcon());
                    title.setText(item.getTitle());
                }
            }

            //
            // Click the item
            //

            public void onItemClicked(SettingsItemViewHolder viewHolder, int index)
            {
                //
                // Start a new activity with the preference for editing
                //

                 if (viewHolder.item.getId() == Settings.ITEM_EMAIL)
                {
                    //
                    // Let the user email us
                    //

                    MainUtils.openEmailClient(activity,
                            "feedback@support.example",
                            MainUtils.getDeviceInfoForSupportEmail(activity),
                            getString(R.string.main_label_name),
                            ((SettingsActivity) activity).getCoordinatorLayout(),
                            prefs);
                }

                else if (viewHolder.item.getId() == Settings.ITEM_INTRO)
                {
                    // IntroActivity is opened without waiting for a result, so it sets no pending
                    // flags.
                    Intent intent = new Intent(activity, IntroActivity.class);
                    startActivity(intent);
                }

                else
                {
                    // The item's id is passed as prference_index. Starting from the activity with
                    // request code 2 sends the result to SettingsActivity.onActivityResult, which
                    // turns it into pending flags.
                    Intent intent = new Intent(activity, PreferenceActivity.class);
                    intent.putExtra("prference_index", viewHolder.item.getId());
                    activity.startActivityForResult(intent, 2);
                }
            }

            // ------------------------ Getters / Setters ------------------------

            public SettingsItem getItem(int position)
            {
                return items.get(position);
            }
            @Override
            public int getItemViewType(int pos) { return -1; }

            @Override
            public long getItemId(int position) { return position; }

            @Override
            public int getItemCount() { return items.size(); }
        }
    }
}
