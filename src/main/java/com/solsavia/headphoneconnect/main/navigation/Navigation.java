/*
 * Maps the four navigation entries, identified by the int constants below, to their display text,
 * drawable icon, database table name and launcher shortcut id, and builds the ordered list the
 * navigation drawer shows. Every lookup is a switch on the same constants, so adding an entry
 * means extending each switch and createNavigationListItems together. Values that match no case
 * fall through to "" or -1.
 */
package com.solsavia.headphoneconnect.main.navigation;

import android.content.Context;

import com.solsavia.headphoneconnect.R;

import java.util.ArrayList;

public class Navigation {

    public static final String TAG = "Navigation";
    /**
     * Item ids double as list positions: createNavigationListItems adds them in this order, so an
     * item's position in the list and its constant coincide.
     */
    public static final int ITEM_CONNECT              = 0;
    public static final int ITEM_DISCONNECT           = 1;
    public static final int ITEM_CONNECT_BLACKLIST    = 2;
    public static final int ITEM_DISCONNECT_BLACKLIST = 3;

    /**
     * Not a list entry; only getShortcutForNavigationIndex maps it, to the settings shortcut.
     */
    public static final int BUTTON_SETTINGS = 4;

    /**
     * Builds a new list in constant order 0 to 3 on every call, each item carrying its resolved
     * title, its icon and its own id, so string changes such as a locale switch appear on the next
     * call.
     */
    public static ArrayList<NavigationItem> createNavigationListItems(
            Context context) {
        ArrayList<NavigationItem> items = new ArrayList<>();

        items.add(new NavigationItem(getNameForItem(context, ITEM_CONNECT),getIconForItem(ITEM_CONNECT), ITEM_CONNECT));
        items.add(new NavigationItem(getNameForItem(context, ITEM_DISCONNECT),getIconForItem(ITEM_DISCONNECT), ITEM_DISCONNECT));
        items.add(new NavigationItem(getNameForItem(context, ITEM_CONNECT_BLACKLIST),getIconForItem(ITEM_CONNECT_BLACKLIST), ITEM_CONNECT_BLACKLIST));
        items.add(new NavigationItem(getNameForItem(context, ITEM_DISCONNECT_BLACKLIST),getIconForItem(ITEM_DISCONNECT_BLACKLIST), ITEM_DISCONNECT_BLACKLIST));

        return items;
    }

    /**
     * Resolves the localized title through the context; any index other than the four item
     * constants, BUTTON_SETTINGS included, returns the empty string.
     */
    public static String getNameForItem(Context context, int index) {

        String name = "";
        switch (index) {

            case ITEM_CONNECT:
                name = context.getString(R.string.navigation_item_connect);
                break;
            case ITEM_DISCONNECT:
                name = context.getString(R.string.navigation_item_disconnect);
                break;
            case ITEM_CONNECT_BLACKLIST:
                name = context.getString(R.string.navigation_item_connect_blacklist);
                break;
            case ITEM_DISCONNECT_BLACKLIST:
                name = context.getString(R.string.navigation_item_disconnect_blacklist);
                break;
        }
        return name;
    }

    /**
     * Returns the table name for an item index, or "" for any other value, BUTTON_SETTINGS
     * included.
     */
    public static String getDatabaseTableForIndex(int index) {

        String table = "";
        switch (index) {

            case ITEM_CONNECT:
                table = "connect";
                break;
            case ITEM_DISCONNECT:
                table = "disconnect";
                break;
            case ITEM_CONNECT_BLACKLIST:
                table = "connect_blacklist";
                break;
            case ITEM_DISCONNECT_BLACKLIST:
                table = "disconnect_blacklist";
                break;

        }
        return table;
    }


    /**
     * Returns the drawable resource id, or -1 when itemId matches no item.
     */
    public static int getIconForItem(int itemId) {

        int icon = -1;
        switch (itemId) {

            case ITEM_CONNECT:
                icon = R.drawable.navigation_item_connect;
                break;
            case ITEM_DISCONNECT:
                icon = R.drawable.navigation_item_disconnect;
                break;
            case ITEM_CONNECT_BLACKLIST:
                icon = R.drawable.navigation_item_connect_blacklist;
                break;
            case ITEM_DISCONNECT_BLACKLIST:
                icon = R.drawable.navigation_item_disconnect_blacklist;
                break;
        }

        return icon;
    }

    /**
     * Maps an index to the id StartActivity reports to ShortcutManager; only ITEM_CONNECT,
     * ITEM_DISCONNECT and BUTTON_SETTINGS have one, and the two blacklist items yield "".
     */
    public static String getShortcutForNavigationIndex(int index) {
        String shortcut = "";
        switch (index) {
            case Navigation.ITEM_CONNECT:
                shortcut = "main_shortcut_item_connecth";
                break;
            case Navigation.ITEM_DISCONNECT:
                shortcut = "main_shortcut_item_disconnect";
                break;
            case Navigation.BUTTON_SETTINGS:
                shortcut = "main_shortcut_item_settings";
                break;
        }

        return shortcut;
    }
}
