/*
 * Shows the changelog list from a raw resource and adds a menu action that checks a server for a
 * newer app version. The check runs through a TaskFragment added to the activity's fragment
 * manager under a fixed tag, so it can be found again after this fragment is recreated;
 * mUpdateTaskListener supplies the work and the callbacks. doInBackground compares the server's
 * dotted version with the installed versionName and keeps the server entry in serverVersion.
 * onPostExecute then shows that entry in an UpdateDialog or answers with a snackbar. While the
 * check runs, the menu item's action view is swapped for a refresh layout, and it is cleared when
 * the check ends.
 */
package com.solsavia.headphoneconnect.settings.about.changelog;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.extras.TaskFragment;
import com.solsavia.headphoneconnect.main.MainApplication;
import com.solsavia.headphoneconnect.main.MainLog;
import com.solsavia.headphoneconnect.main.MainUtils;
import com.solsavia.headphoneconnect.settings.PreferenceActivity;
import com.solsavia.headphoneconnect.settings.about.AboutFragment;
import com.solsavia.headphoneconnect.settings.about.AboutItem;

public class ChangelogFragment extends AboutFragment {
    public static final String TAG = ChangelogFragment.class.getSimpleName();

    /**
     * Tag under which the task fragment is stored in the activity's fragment manager; onCreate
     * uses it to find a leftover or restored instance.
     */
    private final String taskTag = "update_task_tag";

    private SharedPreferences prefs;
    private SharedPreferences config;
    private MainApplication app;
    private Activity activity;

    /**
     * Built from the server response by doInBackground and handed to UpdateDialog in
     * onPostExecute; it stays null until a check gets past a null server response.
     */
    private ChangelogItem serverVersion;

    /**
     * Stays null until the options menu is created, so every use below checks it first.
     */
    private MenuItem checkUpdateMenuItem;

    public static AboutFragment newInstance() {
        return new ChangelogFragment();
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        activity = getActivity();

        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        config = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        app = (MainApplication)activity.getApplication();

        FragmentManager fm = activity.getFragmentManager();

        // On a fresh start, any task fragment left under the tag is removed and a new one is added
        // in the same transaction. On recreation, the existing one is reused, which keeps a check
        // that is still running.
        if (savedInstanceState == null) {
            FragmentTransaction ft = fm.beginTransaction();

            Fragment oldTaskFragment = fm.findFragmentByTag(taskTag);
            if (oldTaskFragment != null) {
                ft.remove(oldTaskFragment);
            }

            taskFragment = TaskFragment.newInstance();
            ft.add(taskFragment, taskTag);
            ft.commit();
        } else {
            taskFragment = (TaskFragment)fm.findFragmentByTag(taskTag);
        }

        // Attached in both branches, since the listener uses this instance's fields and must
        // belong to the current instance after recreation.
        taskFragment.setTaskListener(mUpdateTaskListener);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.about_changelog_fragment, menu);
        checkUpdateMenuItem = menu.findItem(R.id.about_menu_item_check_for_update);

        // Restores the refresh view when the menu is rebuilt while a check is still running, for
        // example after recreation.
        if (taskFragment.isRunning()) {
            checkUpdateMenuItem.setActionView(R.layout.extra_menu_item_refresh);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;

        switch (item.getItemId()) {
            case R.id.about_menu_item_check_for_update:
                // Starts the check; the listener's onPreExecute then switches this item to the
                // refresh view.
                taskFragment.doTask();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    @Override public void onDestroy() {
        // The task fragment belongs to the activity's fragment manager, not to this fragment, so
        // the listener is cleared here to stop it from holding onto this instance.
        taskFragment.setTaskListener(null);
        super.onDestroy();
    }

    @Override public void onStart() {
        super.onStart();
        // If a check stopped while this fragment was not started and its post-execute step has not
        // been delivered, that step is run now so the result is still shown. If the check is still
        // running, the refresh view is restored instead.
        if (!taskFragment.isRunning()) {
            if (!taskFragment.hasCalledPostExecute()) {
                taskFragment.onPostExecute();
            }
        } else if (checkUpdateMenuItem != null) {
            checkUpdateMenuItem.setActionView(R.layout.extra_menu_item_refresh);
        }
    }

    @Override public void prepViewHolder(AboutFragment.ItemAdapter.ItemViewHolder mHolder) {
        // Keeps the title's current typeface family and only makes it bold.
        mHolder.title.setTypeface(mHolder.title.getTypeface(), Typeface.BOLD);
    }

    @Override public int getAboutFragmentResource() {
        return R.raw.about_changelog;
    }

    @Override public void onAboutItemClicked(AboutItem mItem, int index) {
        // Only items whose intent contains "depository" are treated as links and opened in the
        // browser; clicks on other items do nothing.
        if (mItem.getIntent() != null && mItem.getIntent().contains("depository")) {
            MainUtils.openUrlInBrowser(activity, prefs, mItem.getIntent());
        }
    }

    @Override public void onAboutHeaderActionClicked(AboutItem mItem) {}

    @Override public int getImageResourceForAboutItem(AboutItem mAboutItem) {
        // -1 is returned for every item without a "depository" link, so only download entries get
        // the icon.
        int returnValue = -1;

        if (mAboutItem.getIntent() != null && mAboutItem.getIntent().contains("depository")) {
            returnValue = R.drawable.about_changelog_item_download;
        }

        return returnValue;
    }

    @Override public int getImageResourceForAboutHeader(AboutItem mAboutItem) {
        return -1;
    }

    /**
     * Set in onCreate before anything else reads it; the lifecycle methods and the listener all
     * assume it is non-null.
     */
    private TaskFragment taskFragment;

    // Result codes: 2 = newer version available, 20 = up to date, 10 = unable to check
    public TaskFragment.TaskListener mUpdateTaskListener = new TaskFragment.TaskListener() {
        @Override public void onPreExecute() {
            if (checkUpdateMenuItem != null) {
                checkUpdateMenuItem.setActionView(R.layout.extra_menu_item_refresh);
            }
        }

        @Override public void onProgressUpdate(String message) {
        }

        @Override public void onCancelled() {
        }

        @Override public int doInBackground() {
            // 10 is the default, so a path that leaves the loop without a decision, or that
            // throws, reports that the check could not be made.
            int returnValue = 10;

            try {
                AboutItem versionOnServer = MainUtils.getVersionOnServer(activity);

                if (versionOnServer == null) {
                    return 10;
                }

                // Stored before the comparison so that onPostExecute has the server entry whenever
                // the result says a newer version exists.
                serverVersion = new ChangelogItem();
                serverVersion.setLink(versionOnServer.getIntent());
                serverVersion.setVersion((String)versionOnServer.getExtras().get("version"));
                serverVersion.setDate(versionOnServer.getTitle());
                serverVersion.setSummary(versionOnServer.getSubTitle());

                String serverVersionString = (String)versionOnServer.getExtras().get("version");
                // An empty server version is treated as up to date instead of being compared. A
                // missing one throws in length() and ends in the catch with 10.
                if (serverVersionString.length() < 1) {
                    return 20;
                }

                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0);
                String localVersionString = pInfo.versionName;

                if (serverVersionString.equals(localVersionString)) {
                    return 20;
                }

                // Compares up to three dot-separated numeric parts from left to right, cutting the
                // leading part off both strings after each tie; the first difference decides. For
                // 1.4.10 against 1.4.9, the first two parts tie, leaving "10" and "9", and 10 > 9
                // gives 2, where a plain string compare would not. A string with fewer parts than
                // the loop needs makes substring throw once the missing part is reached, and the
                // catch turns that into 10.
                for (int i = 0; i < 3; i++) {
                    if (i < 2) {
                        if (Integer.parseInt(serverVersionString.substring(0, serverVersionString.indexOf("."))) >
                            Integer.parseInt(localVersionString.substring(0, localVersionString.indexOf(".")))) {
                            returnValue = 2;
                            break;
                        } else if (Integer.parseInt(serverVersionString.substring(0, serverVersionString.indexOf("."))) <
                                   Integer.parseInt(localVersionString.substring(0, localVersionString.indexOf(".")))) {
                            return 20;
                        } else {
                            serverVersionString = serverVersionString.substring(serverVersionString.indexOf(".") + 1);
                            localVersionString = localVersionString.substring(localVersionString.indexOf(".") + 1);
                        }
                    } else {
                        if (Integer.parseInt(serverVersionString) > Integer.parseInt(localVersionString)) {
                            returnValue = 2;
                            break;
                        } else if (Integer.parseInt(serverVersionString) < Integer.parseInt(localVersionString)) {
                            return 20;
                        }
                    }
                }
            } catch (Exception exc) {
                MainLog.logException(activity, TAG, exc);
                returnValue = 10;
            }

            return returnValue;
        }

        @Override public void onPostExecute() {
            // Whether the dialog appears depends on the task fragment's own success flag. On
            // failure, only results 20 and 10 produce a snackbar, and both casts require the host
            // activity to be a PreferenceActivity.
            if (taskFragment.isSuccessful()) {
                DialogFragment updateDialog = UpdateDialog.newInstance(serverVersion);
                updateDialog.show(getChildFragmentManager(), "update_task_tag");
                taskFragment.resetTask();
            } else {
                if (taskFragment.getResult() == 20) {
                    Snackbar.make(((PreferenceActivity)activity).getCoordinator(), R.string.about_snackbar_text_no_new_updates_avaliable, Snackbar.LENGTH_SHORT).show();
                } else if (taskFragment.getResult() == 10) {
                    Snackbar.make(((PreferenceActivity)activity).getCoordinator(), R.string.main_utils_unable_to_connect, Snackbar.LENGTH_SHORT).show();
                }
            }

            // Runs after either branch, so the refresh view is always removed when the task ends.
            if (checkUpdateMenuItem != null) {
                checkUpdateMenuItem.setActionView(null);
            }
        }
    };
}
