/*
 * Holds the keys and default values under which the app's preferences are stored, plus static
 * helpers that build and resolve the settings menu. getHeaders builds a three-section list of menu
 * items. A chosen item id is then mapped to its screen, title and icon by three parallel switches
 * that share one fallback, the developer item. Preferences live in two named files: the file
 * helpers compute their on-disk XML paths, and restoreDefaultPrefs resets or fills one from six
 * preference XML screens. The remaining helpers parse entered numbers, turn the stored theme into
 * a night mode, report a fixed set of preference values as user properties and offer a purchase
 * dialog.
 */
package com.solsavia.headphoneconnect.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;

import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.inappbilling.InAppMarketFragmentActivity;
import com.solsavia.headphoneconnect.main.MainLog;
import com.solsavia.headphoneconnect.settings.about.changelog.ChangelogFragment;
import com.solsavia.headphoneconnect.settings.about.developer.DeveloperFragment;
import com.solsavia.headphoneconnect.settings.about.faq.FaqFragment;
import com.solsavia.headphoneconnect.settings.about.thirdparty.ThirdPartyFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * Only static constants and static helpers, so no instance state exists; each call works from its
 * arguments and the stored preferences alone.
 */
public class Settings {

    public static final String TAG = "Settings";

    // Preference database info
    public static final String PREFERENCE_DATABASE_PREF_NAME = "prefs";
    /**
     * Names of the two SharedPreferences files. getPrefsFile and getConfigFile append ".xml" to
     * them, but sendPrefAnalyticEvent opens the config file by the literal "config", so renaming
     * this constant does not move that read.
     */
    public static final String PREFERENCE_DATABASE_CONFIG_NAME = "config";
    public static final int CONFIG_DEFAULT_DATABASE_VERSION = 4;

    public static final int CONFIG_DEFAULT_NAVIGATION_INDEX = 0;
    /**
     * Each key is the exact string a value is stored under; changing one leaves values already
     * saved under the old string unread.
     */
    public static final String CONFIG_KEY_NAVIGATION_INDEX = "pref_navigation_index";

    public static final int CONFIG_DEFAULT_VERSION_NUMBER = -1;
    public static final String CONFIG_KEY_VERSION_NUMBER = "pref_version_number";

    public static final int CONFIG_DEFAULT_OPENS = 0;
    public static final String CONFIG_KEY_OPENS = "pref_app_opens";

    public static final String CONFIG_KEY_DATABASE_VERSION = "pref_database_version";

    public static final boolean CONFIG_DEFAULT_DATA_LOADED = false;
    public static final String CONFIG_KEY_DATA_LOADED = "pref_data_loaded";

    public static final long CONFIG_DEFAULT_EVENT_TIME = 0L;
    public static final String CONFIG_KEY_EVENT_TIME = "pref_event_time";

    public static final boolean CONFIG_DEFAULT_PLAY_SERVICE = false;
    public static final String CONFIG_KEY_PLAY_SERVICE = "pref_play_service";

    // Lists headers
    public static final int HEADER_APP = 0;
    /**
     * Header ids are handed to SettingsHeader, but getHeaders adds the sections as app, about,
     * help, so list positions 0, 1, 2 hold ids 0, 2, 1; code that indexes the list must not take
     * position for id.
     */
    public static final int HEADER_HELP = 1;
    public static final int HEADER_ABOUT = 2;

    // Settings items
    public static final int ITEM_ADVERTISEMENT = 0;
    public static final int ITEM_GENERAL = 1;
    public static final int ITEM_CONNECT = 2;
    public static final int ITEM_DISCONNECT = 3;
    public static final int ITEM_APP_DIALOG = 4;
    public static final int ITEM_APP_SELECT = 5;
    public static final int ITEM_OTHER = 6;
    public static final int ITEM_DEVELOPER = 8;
    public static final int ITEM_CHANGELOG = 9;
    public static final int ITEM_THIRD_PARTY = 11;
    public static final int ITEM_FAQ = 12;
    public static final int ITEM_EMAIL = 13;
    public static final int ITEM_INTRO = 14;

    // Preference: Advertisement
    public static final boolean ADVERTISEMENT_DEFAULT_STATUS = true;
    public static final String ADVERTISEMENT_KEY_STATUS = "pref_advertisement";

    public static final String ADVERTISEMENT_KEY_PROMPT = "pref_advertisement_purchase_prompt";

    // Preference: General
    public static final String GENERAL_DEFAULT_THEME = "0";
    public static final String GENERAL_KEY_THEME = "pref_theme";

    public static final boolean GENERAL_DEFAULT_SUGGESTIONS = false;
    public static final String GENERAL_KEY_SUGGESTIONS = "pref_general_suggestions";

    /**
     * Kept as a string, not an int, like the theme, delay, browser, view, sort and direction
     * defaults; reading such a stored value with getInt instead of getString throws
     * ClassCastException.
     */
    public static final String GENERAL_DEFAULT_SUGGESTIONS_COUNT = "2";
    public static final String GENERAL_KEY_SUGGESTIONS_COUNT = "pref_general_suggestions_max";

    public static final boolean GENERAL_DEFAULT_START_ON_BOOT = false;
    public static final String GENERAL_KEY_START_ON_BOOT = "pref_start_on_boot";

    public static final int GENERAL_ENTRIES_VIEW_LIST = 0;
    public static final int GENERAL_ENTRIES_VIEW_GRID = 1;
    public static final int GENERAL_ENTRIES_VIEW_GALLERY = 2;

    public static final boolean GENERAL_DEFAULT_BANNER = true;
    public static final String GENERAL_KEY_BANNER = "pref_banner";

    public static final String GENERAL_KEY_HIDE_NOTIFICATION = "pref_hide_notification";

    // Preference: Other
    public static final boolean OTHER_DEFAULT_SUPPORT_DEVELOPMENT = true;
    public static final boolean OTHER_DEFAULT_DEVELOPER_MODE = false;
    public static final boolean OTHER_DEFAULT_SHOW_APP_RATE = true;
    public static final boolean OTHER_DEFAULT_ANALYTICS = true;

    public static final boolean OTHER_DEFAULT_CONFIRM_EXIT = false;
    public static final boolean OTHER_DEFAULT_DEVELOPER = false;

    public static final int OTHER_DEFAULT_OPENS = 0;
    public static final String OTHER_KEY_OPENS = "app_opens";

    public static final String OTHER_KEY_INFO = "pref_other_info";

    public static final String OTHER_KEY_BETA_TESTER = "pref_beta_testers";
    public static final String OTHER_KEY_SUPPORT_DEVELOPMENT = "pref_support_development";
    public static final String OTHER_KEY_DEVELOPER_MODE = "pref_developer_mode";
    public static final String OTHER_KEY_APP_RATE = "show_app_dialog";
    public static final String OTHER_KEY_ANALYTICS = "pref_analytics";

    public static final String OTHER_KEY_CONFIRM_EXIT = "pref_confirm_exit";
    public static final String OTHER_KEY_DEVELOPER = "developer";

    public static final int OTHER_DEVELOPER_ENTRIES_MESSAGE_NONE = 0;
    public static final int OTHER_DEVELOPER_ENTRIES_MESSAGE_IN_APP = 1;
    public static final int OTHER_DEVELOPER_ENTRIES_MESSAGE_SYSTEM = 2;

    /**
     * The string default "0" carries the same number as OTHER_ENTRIES_BROWSER_TAB, so the starting
     * choice is the tab entry; sendPrefAnalyticEvent reports this raw string.
     */
    public static final String OTHER_DEFAULT_BROWSER = "0";
    public static final String OTHER_KEY_BROWSER = "pref_browser";
    public static final int OTHER_ENTRIES_BROWSER_TAB = 0;
    public static final int OTHER_ENTRIES_BROWSER_EXTERNAL = 1;

    // Preference: Developer Message
    public static final String CONFIG_DEVELOPER_MESSAGE_DEFAULT_STATUS = "0";
    public static final String CONFIG_DEVELOPER_MESSAGE_KEY_STATUS = "pref_message_from_developer";

    public static final String CONFIG_DEVELOPER_MESSAGE_DEFAULT_ID = "";
    public static final String CONFIG_DEVELOPER_MESSAGE_KEY_ID = "pref_message_from_developer_id";

    public static final String CONFIG_DEVELOPER_MESSAGE_DEFAULT_TYPE = "";
    public static final String CONFIG_DEVELOPER_MESSAGE_KEY_TYPE = "pref_message_from_developer_type";

    public static final String CONFIG_DEVELOPER_MESSAGE_DEFAULT_TITLE = "";
    public static final String CONFIG_DEVELOPER_MESSAGE_KEY_TITLE = "pref_message_from_developer_title";

    public static final String CONFIG_DEVELOPER_MESSAGE_DEFAULT_SUBTITLE = "";
    public static final String CONFIG_DEVELOPER_MESSAGE_KEY_SUBTITLE = "pref_message_from_developer_subtitle";

    public static final String CONFIG_DEVELOPER_MESSAGE_DEFAULT_MESSAGE = "";
    public static final String CONFIG_DEVELOPER_MESSAGE_KEY_MESSAGE = "pref_messege_from_developer_message";

    public static final String CONFIG_DEVELOPER_MESSAGE_DEFAULT_PAYLOAD = "";
    public static final String CONFIG_DEVELOPER_MESSAGE_KEY_PAYLOAD = "pref_message_from_developer_payload";

    // Preference: Connect
    public static final boolean CONNECT_DEFAULT_STATUS = false;
    public static final String CONNECT_KEY_STATUS = "pref_connect";

    public static final boolean CONNECT_DEFAULT_SINGLE = true;
    public static final String CONNECT_KEY_SINGLE = "pref_connect_single_default";

    public static final String CONNECT_DEFAULT_DELAY = "0";
    public static final String CONNECT_KEY_DELAY = "pref_connect_delay";

    public static final boolean CONNECT_DEFAULT_SCREEN_OFF = true;
    public static final String CONNECT_KEY_SCREEN_OFF = "pref_connect_screen_off";

    public static final boolean CONNECT_VOLUME_DEFAULT_STATUS = false;
    public static final String CONNECT_VOLUME_KEY_STATUS = "pref_connect_volume";

    /**
     * An int, unlike the string-typed delays, so it goes through the int accessors; 50 is also the
     * disconnect default level.
     */
    public static final int CONNECT_VOLUME_DEFAULT_LEVEL = 50;
    public static final String CONNECT_VOLUME_KEY_LEVEL = "pref_connect_volume_level_int";

    public static final boolean CONNECT_VOLUME_DEFAULT_PANEL = false;
    public static final String CONNECT_VOLUME_KEY_PANEL = "pref_connect_volume_panel";

    public static final boolean CONNECT_VOLUME_DEFAULT_OVERRIDE_TOO_LOUD = false;
    public static final String CONNECT_VOLUME_KEY_OVERRIDE_TOO_LOUD = "pref_connect_volume_override_too_loud";

    public static final boolean CONNECT_BLUETOOTH_DEFAULT_STATUS = false;
    public static final String CONNECT_BLUETOOTH_KEY_STATUS = "pref_connect_bluetooth";

    public static final boolean CONNECT_BLUETOOTH_DEFAULT_AUTOMOBILE = false;
    public static final String CONNECT_BLUETOOTH_KEY_AUTOMOBILE = "pref_connect_bluetooth_automobile";

    public static final boolean CONNECT_USB_DEFAULT_VIDEO = false;
    public static final String CONNECT_USB_KEY_VIDEO = "pref_connect_usb_video";

    public static final boolean CONNECT_USB_DEFAULT_AUDIO = true;
    public static final String CONNECT_USB_KEY_AUDIO = "pref_connect_usb_audio";

    // Preference: Disconnect
    public static final boolean DISCONNECT_DEFAULT_STATUS = false;
    public static final String DISCONNECT_KEY_STATUS = "pref_disconnect";

    public static final boolean DISCONNECT_DEFAULT_SINGLE = true;
    public static final String DISCONNECT_KEY_SINGLE = "pref_disconnect_single_default";

    public static final String DISCONNECT_DEFAULT_DELAY = "0";
    public static final String DISCONNECT_KEY_DELAY = "pref_disconnect_delay";

    public static final boolean DISCONNECT_DEFAULT_SCREEN_OFF = true;
    public static final String DISCONNECT_KEY_SCREEN_OFF = "pref_disconnect_screen_off";

    public static final boolean DISCONNECT_VOLUME_DEFAULT_STATUS = false;
    public static final String DISCONNECT_VOLUME_KEY_STATUS = "pref_disconnect_volume";

    public static final int DISCONNECT_VOLUME_DEFAULT_LEVEL = 50;
    public static final String DISCONNECT_VOLUME_KEY_LEVEL = "pref_disconnect_volume_level_int";

    public static final boolean DISCONNECT_VOLUME_DEFAULT_VOLUME_PANEL = false;
    public static final String DISCONNECT_VOLUME_KEY_PANEL = "pref_disconnect_volume_panel";

    public static final boolean DISCONNECT_VOLUME_DEFAUL_TOVERRIDE_TOO_LOUD = false;
    public static final String DISCONNECT_VOLUME_KEY_OVERRIDE_TOO_LOUD = "pref_disconnect_volume_override_too_loud";

    public static final boolean DISCONNECT_BLUETOOTH_DEFAULT_STATUS = false;
    public static final String DISCONNECT_BLUETOOTH_KEY_STATUS = "pref_disconnect_bluetooth";

    public static final boolean DISCONNECT_BLUETOOTH_DEFAULT_AUTOMOBILE = false;
    public static final String DISCONNECT_BLUETOOTH_KEY_AUTOMOBILE = "pref_disconnect_bluetooth_automobile";

    public static final boolean DISCONNECT_USB_DEFAULT_VIDEO = false;
    public static final String DISCONNECT_USB_KEY_VIDEO = "pref_connect_usb_video";

    public static final boolean DISCONNECT_USB_DEFAULT_AUDIO = true;
    public static final String DISCONNECT_USB_KEY_AUDIO = "pref_connect_usb_audio";

    // Preference: App Dialog
    public static final int EVENT_DEFAULT_BACKGROUND = 0x44000000;
    public static final String EVENT_KEY_BACKGROUND = "pref_app_dialog_color";

    public static final int EVENT_ITEM_DEFAULT_TITLE = -1;
    public static final String EVENT_ITEM_KEY_TITLE = "pref_app_title_color";

    public static final int EVENT_ITEM_DEFAULT_BACKGROUND = 0x34EF6C00;
    public static final String EVENT_ITEM_KEY_BACKGROUND = "pref_app_background_color";

    public static final boolean EVENT_DEFAUL_FULL_SCREEN = true;
    public static final String EVENT_KEY_FULL_SCREEN = "pref_full_screen";

    public static final boolean EVENT_DEFAULT_BORDER = false;
    public static final String EVENT_KEY_BORDER = "pref_border";

    public static final boolean EVENT_DEFAULT_SHOW_TITLE = true;
    public static final String EVENT_KEY_SHOW_TITLE = "pref_show_title";

    // Preference: App Select
    public static final String SELECT_DEFAULT_VIEW = "0";
    public static final String SELECT_KEY_VIEW = "pref_select_view";

    public static final int SELECT_ENTRIES_VIEW_LIST = 0;
    public static final int SELECT_ENTRIES_VIEW_GRID = 1;
    public static final int SELECT_ENTRIES_VIEW_GALLERY = 2;

    /**
     * The default "0" carries the number of SELECT_ENTRIES_SORT_NAME, so sorting starts by name;
     * the sort entries run 0 to 4 with no gap.
     */
    public static final String SELECT_DEFAULT_SORT = "0";
    public static final String SELECT_KEY_SORT = "pref_select_sort";

    public static final int SELECT_ENTRIES_SORT_NAME = 0;
    public static final int SELECT_ENTRIES_SORT_PACKAGE = 1;
    public static final int SELECT_ENTRIES_SORT_SIZE = 2;
    public static final int SELECT_ENTRIES_SORT_TIME = 3;
    public static final int SELECT_ENTRIES_SORT_INDEX = 4;

    /**
     * The default "0" carries the number of SELECT_ENTRIES_DIRECTION_DECENDING, so the starting
     * direction is descending.
     */
    public static final String SELECT_DEFAULT_DIRECTION = "0";
    public static final String SELECT_KEY_DIRECTION = "pref_select_direction";

    public static final int SELECT_ENTRIES_DIRECTION_DECENDING = 0;
    public static final int SELECT_ENTRIES_DIRECTION_ASCENDING = 1;

    public static final String SELECT_KEY_SYSTEM = "pref_app_select_system";
    public static final boolean SELECT_DEFAULT_SYSTEM = true;
    public static final boolean SELECT_DEFAULT_DETAILS = true;
    public static final String SELECT_KEY_DETAILS = "pref_select_details";

    /**
     * Builds a new list on each call, so a caller may change it without affecting other callers.
     * Titles come from string resources through context and follow its current locale; inside each
     * header, items keep the order of the add calls.
     */
    public static ArrayList<SettingsHeader> getHeaders(Context context) {
        ArrayList<SettingsHeader> headers = new ArrayList<>();

        SettingsHeader header = new SettingsHeader(context.getString(R.string.settings_header_app), HEADER_APP);
        header.getItems().add(new SettingsItem(context.getString(R.string.settings_item_advertisement), R.drawable.settings_item_advertisement, ITEM_ADVERTISEMENT));
        header.getItems().add(new SettingsItem(context.getString(R.string.settings_item_general), R.drawable.settings_item_general, ITEM_GENERAL));
        header.getItems().add(new SettingsItem(context.getString(R.string.settings_item_connect), R.drawable.settings_item_connect, ITEM_CONNECT));
        header.getItems().add(new SettingsItem(context.getString(R.string.settings_item_disconnect), R.drawable.settings_item_disconnect, ITEM_DISCONNECT));
        header.getItems().add(new SettingsItem(context.getString(R.string.settings_item_event), R.drawable.settings_item_dialog, ITEM_APP_DIALOG));
        header.getItems().add(new SettingsItem(context.getString(R.string.settings_item_select), R.drawable.settings_item_select, ITEM_APP_SELECT));
        header.getItems().add(new SettingsItem(context.getString(R.string.settings_item_other), R.drawable.settings_item_other, ITEM_OTHER));
        headers.add(header);

        // Added before the help header although its id is the larger one, so about sits second in
        // the list.
        header = new SettingsHeader(context.getString(R.string.settings_header_about), HEADER_ABOUT);
        header.getItems().add(new SettingsItem(context.getString(R.string.settings_item_developer), R.drawable.settings_item_developer, ITEM_DEVELOPER));
        header.getItems().add(new SettingsItem(context.getString(R.string.settings_item_changelog), R.drawable.settings_item_changelog, ITEM_CHANGELOG));
        header.getItems().add(new SettingsItem(context.getString(R.string.settings_item_third_party), R.drawable.settings_item_legal, ITEM_THIRD_PARTY));
        headers.add(header);

        header = new SettingsHeader(context.getString(R.string.settings_header_help), HEADER_HELP);
        // The email and intro items (ids 13 and 14) have no case in the three id switches below,
        // so for them getFragmentForId gives DeveloperFragment and the title and icon fall back to
        // the developer ones.
        header.getItems().add(new SettingsItem(context.getString(R.string.settings_item_faq), R.drawable.settings_item_faq, ITEM_FAQ));
        header.getItems().add(new SettingsItem(context.getString(R.string.settings_item_email), R.drawable.settings_item_email, ITEM_EMAIL));
        header.getItems().add(new SettingsItem(context.getString(R.string.settings_item_intro), R.drawable.settings_item_intro, ITEM_INTRO));
        headers.add(header);

        return headers;
    }

    /**
     * The number typed into an EditDialog, for its bounds check: text that is no int, such as a
     * number beyond its range, gives Integer.MAX_VALUE, which lies out of every bound
     */
    public static int parseEnteredNumber(String text) {
        try {
            // Example: "42" gives 42 and "-7" gives -7, while "", "4.5", "abc" and "2147483648"
            // all reach the catch.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            // A null text also makes parseInt throw NumberFormatException and so lands here. A
            // check whose upper bound is Integer.MAX_VALUE itself cannot tell bad text from that
            // number.
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Reads only the theme key, so prefs must be the file that holds it; a missing key yields "0"
     * and follows the system, while a stored "2" gives MODE_NIGHT_NO.
     */
    public static int getNightMode(SharedPreferences prefs) {
        // The theme is stored as a string and parsed here, so a stored value that is not an
        // integer makes parseInt throw NumberFormatException. Values 1 and 2 force night on or
        // off. 0 and any other number follow the system, so nothing is forced.
        switch (Integer.parseInt(prefs.getString(GENERAL_KEY_THEME, GENERAL_DEFAULT_THEME))) {
            case 1: return AppCompatDelegate.MODE_NIGHT_YES;
            case 2: return AppCompatDelegate.MODE_NIGHT_NO;

            case 0:
            default: return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }
    }

    /**
     * Builds the path without touching the disk. From the files directory it goes up one level to
     * the app data directory and then into shared_prefs, so <data>/files becomes
     * <data>/shared_prefs/prefs.xml, where Android keeps the SharedPreferences named "prefs". The
     * file may not exist yet, and values written with apply() may not have reached it.
     */
    public static File getPrefsFile(Context ctx) {
        return new File(ctx.getFilesDir().getParentFile().getAbsolutePath() + File.separator + "shared_prefs" + File.separator + Settings.PREFERENCE_DATABASE_PREF_NAME + ".xml");
    }

    /**
     * Same path rule as getPrefsFile, ending in config.xml, the file of the config preferences.
     */
    public static File getConfigFile(Context ctx) {
        return new File(ctx.getFilesDir().getParentFile().getAbsolutePath() + File.separator + "shared_prefs" + File.separator + Settings.PREFERENCE_DATABASE_CONFIG_NAME + ".xml");
    }

    /**
     * prefs has to be the SharedPreferences named fileName: the clear goes to prefs while
     * setDefaultValues writes to fileName, so two different files would have one wiped and the
     * other filled. fileName is the preference name without ".xml".
     */
    public static void restoreDefaultPrefs(Context context, SharedPreferences prefs, String fileName, boolean clearFirst) {
        // The clear has to come before setDefaultValues, which re-reads every XML file and writes
        // the defaults of keys not yet stored. When clearFirst is true, clearing first leaves a full
        // reset with no stale keys. When clearFirst is false, nothing is cleared and stored values stay.
        if (clearFirst) prefs.edit().clear().apply();

        // Only these six XML screens get defaults here, so keys defined elsewhere, such as the
        // advertisement ones, keep whatever is stored or fall back to the defaults passed at read
        // time.
        PreferenceManager.setDefaultValues(context, fileName, Context.MODE_PRIVATE, R.xml.settings_preference_general, true);
        // Each call passes readAgain true. Without it, Android skips a screen whose defaults it
        // has already marked as set, and that mark is kept outside this file, so a reset after the
        // clear would restore nothing.
        PreferenceManager.setDefaultValues(context, fileName, Context.MODE_PRIVATE, R.xml.settings_preference_other, true);
        PreferenceManager.setDefaultValues(context, fileName, Context.MODE_PRIVATE, R.xml.settings_preference_select, true);
        PreferenceManager.setDefaultValues(context, fileName, Context.MODE_PRIVATE, R.xml.settings_preference_connect, true);
        PreferenceManager.setDefaultValues(context, fileName, Context.MODE_PRIVATE, R.xml.settings_preference_disconnect, true);
        PreferenceManager.setDefaultValues(context, fileName, Context.MODE_PRIVATE, R.xml.settings_preference_event, true);
    }

    /**
     * Returns a new fragment on every call, never a cached one. Any id without a case, such as 7,
     * 10, 13 or 14, gets DeveloperFragment, the same fallback as getTitleForId and
     * getDrawableForId.
     */
    public static Fragment getFragmentForId(int id) {
        Fragment fragment;

        switch (id) {
            case ITEM_ADVERTISEMENT:
                fragment = AdvertisementPreferenceFragment.newInstance();
                break;

            case ITEM_GENERAL:
                fragment = GeneralPreferenceFragment.newInstance();
                break;

            case ITEM_CONNECT:
                fragment = ConnectPreferenceFragment.newInstance();
                break;

            case ITEM_DISCONNECT:
                fragment = DisconnectPreferenceFragment.newInstance();
                break;

            case ITEM_APP_SELECT:
                fragment = SelectPreferenceFragment.newInstance();
                break;

            case ITEM_APP_DIALOG:
                fragment = AppDialogPreferenceFragment.newInstance();
                break;

            case ITEM_OTHER:
                fragment = OtherPreferenceFragment.newInstance();
                break;

            case ITEM_DEVELOPER:
                fragment = DeveloperFragment.newInstance();
                break;

            case ITEM_CHANGELOG:
                fragment = ChangelogFragment.newInstance();
                break;

            case ITEM_THIRD_PARTY:
                fragment = ThirdPartyFragment.newInstance();
                break;

            case ITEM_FAQ:
                fragment = FaqFragment.newInstance();
                break;

            default:
                fragment = DeveloperFragment.newInstance();
                break;
        }

        return fragment;
    }

    /**
     * Mirrors getFragmentForId case for case. A new item needs a case here, there and in
     * getDrawableForId, or its title falls back to the developer one.
     */
    public static String getTitleForId(Context context, int id) {
        String title;

        switch (id) {
            case ITEM_ADVERTISEMENT:
                title = context.getString(R.string.settings_item_advertisement);
                break;

            case ITEM_GENERAL:
                title = context.getString(R.string.settings_item_general);
                break;

            case ITEM_CONNECT:
                title = context.getString(R.string.settings_item_connect);
                break;

            case ITEM_DISCONNECT:
                title = context.getString(R.string.settings_item_disconnect);
                break;

            case ITEM_APP_SELECT:
                title = context.getString(R.string.settings_item_select);
                break;

            case ITEM_APP_DIALOG:
                title = context.getString(R.string.settings_item_event);
                break;

            case ITEM_OTHER:
                title = context.getString(R.string.settings_item_other);
                break;

            case ITEM_DEVELOPER:
                title = context.getString(R.string.settings_item_developer);
                break;

            case ITEM_CHANGELOG:
                title = context.getString(R.string.settings_item_changelog);
                break;

            case ITEM_THIRD_PARTY:
                title = context.getString(R.string.settings_item_third_party);
                break;

            case ITEM_FAQ:
                title = context.getString(R.string.settings_item_faq);
                break;

            default:
                title = context.getString(R.string.settings_item_developer);
                break;
        }

        return title;
    }

    /**
     * Returns a resource id, not a loaded drawable; an unknown id gets the developer icon.
     */
    public static int getDrawableForId(int id) {
        int drawable;

        switch (id) {
            case ITEM_ADVERTISEMENT:
                drawable = R.drawable.settings_item_advertisement;
                break;

            case ITEM_GENERAL:
                drawable = R.drawable.settings_item_general;
                break;

            case ITEM_CONNECT:
                drawable = R.drawable.settings_item_connect;
                break;

            case ITEM_DISCONNECT:
                drawable = R.drawable.settings_item_disconnect;
                break;

            case ITEM_APP_SELECT:
                drawable = R.drawable.settings_item_select;
                break;

            case ITEM_APP_DIALOG:
                drawable = R.drawable.settings_item_dialog;
                break;

            case ITEM_OTHER:
                drawable = R.drawable.settings_item_other;
                break;

            case ITEM_DEVELOPER:
                drawable = R.drawable.settings_item_developer;
                break;

            case ITEM_CHANGELOG:
                drawable = R.drawable.settings_item_changelog;
                break;

            case ITEM_THIRD_PARTY:
                drawable = R.drawable.settings_item_third_party;
                break;

            case ITEM_FAQ:
                drawable = R.drawable.settings_item_faq;
                break;

            default:
                drawable = R.drawable.settings_item_developer;
                break;
        }

        return drawable;
    }

    /**
     * Sends every value as a string, so booleans become "true" or "false", and theme and browser
     * go as their stored text, e.g. theme "1" rather than a night-mode constant. All reads but one
     * use preferences; the play-service flag comes from the "config" file opened here. The
     * fallback literals equal the matching DEFAULT constants, e.g. false for developer mode. A key
     * stored with another type makes its getter throw ClassCastException.
     */
    public static void sendPrefAnalyticEvent(Context context, SharedPreferences preferences) {
        MainLog.setUserPropery(context, ADVERTISEMENT_KEY_STATUS, String.valueOf(preferences.getBoolean(ADVERTISEMENT_KEY_STATUS, true)));
        MainLog.setUserPropery(context, OTHER_KEY_ANALYTICS, String.valueOf(preferences.getBoolean(OTHER_KEY_ANALYTICS, true)));
        MainLog.setUserPropery(context, OTHER_KEY_SUPPORT_DEVELOPMENT, String.valueOf(preferences.getBoolean(OTHER_KEY_SUPPORT_DEVELOPMENT, true)));
        MainLog.setUserPropery(context, OTHER_KEY_DEVELOPER_MODE, String.valueOf(preferences.getBoolean(OTHER_KEY_DEVELOPER_MODE, false)));
        MainLog.setUserPropery(context, CONFIG_KEY_PLAY_SERVICE, String.valueOf(context.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean(CONFIG_KEY_PLAY_SERVICE, false)));
        MainLog.setUserPropery(context, GENERAL_KEY_THEME, String.valueOf(preferences.getString(GENERAL_KEY_THEME, GENERAL_DEFAULT_THEME)));
        MainLog.setUserPropery(context, GENERAL_KEY_BANNER, String.valueOf(preferences.getBoolean(GENERAL_KEY_BANNER, true)));
        MainLog.setUserPropery(context, OTHER_KEY_BROWSER, String.valueOf(preferences.getString(OTHER_KEY_BROWSER, OTHER_DEFAULT_BROWSER)));
    }

    /**
     * Shows a dialog with the given title and message whose button opens the purchase screen.
     */
    public static void showPurchaseDialog(final Activity activity, int titleRes, int messageRes) {
        // The builder is bound to activity, which the click listener also captures. Cancel has no
        // listener and only closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only on the positive button and starts the purchase screen by
                        // explicit intent, a new start on each press.
                        activity.startActivity(new Intent(activity, InAppMarketFragmentActivity.class));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
