/*
 * Shows the advertisement settings screen in one of two layouts, picked by whether the ad-free
 * product is owned. onCreate binds the preference manager to the "prefs" file, opens the "config"
 * and "birdperson" stores, and registers a preference listener and a local error receiver.
 * onActivityCreated then builds the billing processor and starts its initialization, and
 * onBillingInitialized chooses the layout. The "morty" flag in the obscured store records
 * ownership, so later starts can skip scanning the owned products. The purchase, restore and error
 * callbacks update that flag, the layout and snackbars shown on the host activity's coordinator
 * view; onDestroy releases the processor and removes both registrations.
 */
package com.solsavia.headphoneconnect.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.extras.ObscuredSharedPreferences;
import com.solsavia.headphoneconnect.extras.WebDialog;
import com.solsavia.headphoneconnect.main.MainApplication;
import com.solsavia.headphoneconnect.main.MainLog;
import com.solsavia.headphoneconnect.main.MainUtils;
import com.solsavia.headphoneconnect.settings.market.Market;

import java.util.List;

public class AdvertisementPreferenceFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, BillingProcessor.IBillingHandler {
    /**
     * Log tag passed to MainLog when starting a purchase throws.
     */
    public static final String TAG = AdvertisementPreferenceFragment.class.getSimpleName();

    private MainApplication application;
    private Activity activity;
    private SharedPreferences prefs;
    private SharedPreferences configPrefs;
    private ObscuredSharedPreferences obscuredPrefs;

    private BillingProcessor billingProcessor;
    /**
     * Set only in onBillingInitialized, and only when the "morty" flag is not yet true.
     * openPurchaseOptionDialog reads it to decide whether to start a purchase, so it stays false
     * until billing has initialized.
     */
    private boolean oneTimePurchaseSupported;
    /**
     * Used both as the policy dialog's fragment tag and as an argument to WebDialog.
     * billingErrorReceiver reacts only to error broadcasts whose "tag" extra equals this value, so
     * errors from other WebDialog instances are ignored here.
     */
    private final String billingTag = "tag_billing";

    public static AdvertisementPreferenceFragment newInstance() {
        return new AdvertisementPreferenceFragment();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only "pref_advertisement" is handled: it asks the host to refresh its advertisement.
        // onProductPurchased writes this key to false, so a purchase also ends up here. The cast
        // assumes the host is the package's PreferenceActivity.
        switch (key) {
            case "pref_advertisement":
                ((PreferenceActivity)activity).setUpdateAdvertisement();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.settings_preference_advertisement, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean result;

        switch (item.getItemId()) {
            case R.id.settings_menu_item_admob:
                MainUtils.openUrlInBrowser(activity, prefs, "https://www.google.com/admob/");
                result = true;
                break;
            case R.id.settings_menu_item_billing_policy:
                // Connectivity is checked first, so the policy dialog only opens when a network is
                // available; otherwise a snackbar explains why. Both paths report the item as
                // handled.
                if (MainUtils.isNetworkAvailable(activity)) {
                    WebDialog newFragment = WebDialog.newInstance(
                            "http://policy.example/mad/android/billing_policy.html",
                            getString(R.string.settings_menu_item_billing_policy), billingTag);
                    newFragment.show(getChildFragmentManager(), billingTag);
                } else {
                    View coordinator = ((PreferenceActivity)activity).getCoordinator();
                    Snackbar snackbar = Snackbar.make(coordinator, R.string.settings_snackbar_message_no_internet, Snackbar.LENGTH_SHORT);
                    snackbar.show();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Returns null until onActivityCreated has created the processor.
     */
    public BillingProcessor getBillingProcessor() {
        return billingProcessor;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Points preferences inflated later at "prefs", the same file this fragment listens on, so
        // toggling the advertisement switch reaches onSharedPreferenceChanged. It must precede
        // every addPreferencesFromResource call, and those only happen once billing reports back.
        PreferenceManager manager = getPreferenceManager();
        manager.setSharedPreferencesName("prefs");
        manager.setSharedPreferencesMode(Context.MODE_PRIVATE);

        setHasOptionsMenu(true);

        activity = getActivity();

        configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        application = (MainApplication) activity.getApplication();

        // Holds the "morty" ownership flag; every read and write of it goes through this
        // ObscuredSharedPreferences wrapper rather than the raw store.
        obscuredPrefs = new ObscuredSharedPreferences(activity, activity.getSharedPreferences("birdperson", Context.MODE_PRIVATE));

        prefs.registerOnSharedPreferenceChangeListener(this);

        // Registered here and unregistered in onDestroy, so policy dialog errors are heard for the
        // fragment's whole life, not just while it is started.
        IntentFilter eventFilter = new IntentFilter("com.solsavia.headphoneconnect.extras.WebDialog.BROADCAST_ACTION_ERROR");
        LocalBroadcastManager.getInstance(activity).registerReceiver(billingErrorReceiver, eventFilter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String key = Market.getApiKey();

        billingProcessor = BillingProcessor.newBillingProcessor(activity, key, this);
        // Clears any screen, so nothing is shown until onBillingInitialized or
        // onPurchaseHistoryRestored picks a layout.
        setPreferenceScreen(null);
        billingProcessor.initialize();
    }

    public void setupLayout(final boolean purchased) {
        // The current screen is cleared first, so a second call (for example, after
        // onProductPurchased) replaces the layout instead of adding the owned preferences on top
        // of the not-owned ones.
        setPreferenceScreen(null);

        int layout = purchased ?
                R.xml.settings_preference_advertisement :
                R.xml.settings_preference_advertisement_not_purchased;

        addPreferencesFromResource(layout);

        // Only the not-owned layout gets the prompt's click listener. Clicking it runs
        // openPurchaseOptionDialog and consumes the click.
        if (!purchased) {
            Preference removeAdPrefs = findPreference("pref_advertisement_purchase_prompt");
            removeAdPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Prompt the user to purchase remove advertisement
                    openPurchaseOptionDialog();
                    return true;
                }
            });
        }
    }

    @Override
    public void onBillingInitialized() {
        // The purchase state is kept in the obscured prefs
        final String isAppPurchased = "morty";

        // When the flag is already true, the owned layout is inflated at once and the billing
        // processor is not asked anything. Otherwise the owned list is scanned for the ad-free id:
        // for example, a list holding "x" and that id saves the flag and shows the owned layout,
        // while an empty list shows the not-owned layout.
        if (!obscuredPrefs.getBoolean(isAppPurchased, false)) {
            // Check if in-app billing is supported
            oneTimePurchaseSupported = billingProcessor.isOneTimePurchaseSupported();

            if (oneTimePurchaseSupported) {
                // Get all owned products
                boolean isRemoveAdVersionPurchased = false;
                List<String> listOwnedProducts = billingProcessor.listOwnedProducts();
                for (String product: listOwnedProducts) {
                    if (product.equals("com.solsavia.headphoneconnect.inappbilling.adfree")) {
                        isRemoveAdVersionPurchased = true;
                        break;
                    }
                }

                if (isRemoveAdVersionPurchased) {
                    obscuredPrefs.edit().putBoolean(isAppPurchased, true).apply();
                }

                setupLayout(isRemoveAdVersionPurchased);
            } else {
                // In app billing is not available
                View coordinator = ((PreferenceActivity)activity).getCoordinator();
                Snackbar snackbar = Snackbar.make(coordinator, R.string.market_snackbar_message_no_in_app_billing, Snackbar.LENGTH_SHORT);
                snackbar.show();

                setupLayout(false);
            }
        } else {
            addPreferencesFromResource(R.xml.settings_preference_advertisement);
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable throwable) {
        // Code 1 (cancelled by the user) shows nothing and code 7 (already owned) shows the owned
        // snackbar. Every other code shows the setup error below.
        switch (errorCode) {
            case 1:
                return;
            case 7:
                View coordinator = ((PreferenceActivity)activity).getCoordinator();
                Snackbar snackbar = Snackbar.make(coordinator, R.string.market_snackbar_message_purchase_already_owned, Snackbar.LENGTH_SHORT);
                snackbar.show();
                return;
        }

        View coordinator = ((PreferenceActivity)activity).getCoordinator();
        Snackbar snackbar = Snackbar.make(coordinator, R.string.market_snackbar_message_error_setup, Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

    @Override
    public void onProductPurchased(@NonNull String sku, @Nullable TransactionDetails transactionDetails) {
        // Any other sku is ignored. For the ad-free product, the flag is stored so later starts
        // skip the scan, "pref_advertisement" is forced to false so the listener asks the host to
        // refresh ads, and the owned layout replaces the prompt.
        if (sku.equals("com.solsavia.headphoneconnect.inappbilling.adfree")) {
            View coordinator = ((PreferenceActivity)activity).getCoordinator();
            Snackbar snackbar = Snackbar.make(coordinator, R.string.market_snackbar_message_thank_you_purchase, Snackbar.LENGTH_SHORT);
            snackbar.show();

            // Save preference to obscured prefs, recheck layout, revoke ads in settings
            obscuredPrefs.edit().putBoolean("morty", true).apply();
            prefs.edit().putBoolean("pref_advertisement", false).apply();

            setupLayout(true);
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // Get all owned products
        boolean isRemoveAdVersionPurchased = false;
        // Same scan as onBillingInitialized, but without the support check. The flag is only ever
        // set to true and never cleared, so a restore that finds nothing changes only the layout
        // shown now.
        List<String> listOwnedProducts = billingProcessor.listOwnedProducts();
        for (String product: listOwnedProducts) {
            if (product.equals("com.solsavia.headphoneconnect.inappbilling.adfree")) {
                isRemoveAdVersionPurchased = true;
                break;
            }
        }

        if (isRemoveAdVersionPurchased) {
            obscuredPrefs.edit().putBoolean("morty", true).apply();
        }

        setupLayout(isRemoveAdVersionPurchased);
    }

    private BroadcastReceiver billingErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the unable-to-connect snackbar only when the intent has extras, its "tag"
            // equals billingTag, and its action is the WebDialog error action; anything else is
            // dropped.
            if (context != null && intent != null) {
                Bundle extras = intent.getExtras();

                if (extras != null) {
                    String tag = extras.getString("tag");

                    if (billingTag.equals(tag)) {
                        if ("com.solsavia.headphoneconnect.extras.WebDialog.BROADCAST_ACTION_ERROR".equals(intent.getAction())) {
                            View coordinator = ((PreferenceActivity)activity).getCoordinator();
                            Snackbar snackbar = Snackbar.make(coordinator, getString(R.string.main_utils_unable_to_connect), Snackbar.LENGTH_SHORT);
                            snackbar.show();
                        }
                    }
                }
            }
        }
    };

    public void openPurchaseOptionDialog() {
        // A purchase is started only if onBillingInitialized found one-time purchases supported.
        // Its result arrives later through onProductPurchased or onBillingError. An exception
        // thrown by purchase itself is logged under TAG and shown as a purchasing error.
        if (oneTimePurchaseSupported) {
            try {
                final String productId = "com.solsavia.headphoneconnect.inappbilling.adfree";
                billingProcessor.purchase(activity, productId);
            } catch (Exception e) {
                MainLog.logException(activity, TAG, e);

                View coordinator = ((PreferenceActivity)activity).getCoordinator();
                Snackbar snackbar = Snackbar.make(coordinator, R.string.market_snackbar_message_error_purchasing, Snackbar.LENGTH_SHORT);
                snackbar.show();
            }
        } else {
            View coordinator = ((PreferenceActivity)activity).getCoordinator();
            Snackbar snackbar = Snackbar.make(coordinator, R.string.market_snackbar_message_error_setup, Snackbar.LENGTH_SHORT);
            snackbar.show();
        }
    }

    @Override
    public void onDestroy() {
        // The processor is released only if onActivityCreated created it. Both registrations made
        // in onCreate are then undone before the superclass call.
        if (billingProcessor != null) {
            billingProcessor.release();
        }

        prefs.unregisterOnSharedPreferenceChangeListener(this);

        LocalBroadcastManager.getInstance(activity).unregisterReceiver(billingErrorReceiver);

        super.onDestroy();
    }

}
