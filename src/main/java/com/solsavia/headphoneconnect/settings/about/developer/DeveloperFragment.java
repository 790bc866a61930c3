/*
 * Runs the developer page of the about screen. Five image links and the "other" text open web
 * pages through MainUtils.openUrlInBrowser, three text items start in-app donation purchases, and
 * the options menu opens the privacy policy or terms of service in a WebDialog. onCreate registers
 * a local broadcast receiver for WebDialog load errors. onActivityCreated builds and starts the
 * BillingProcessor, whose onBillingInitialized callback sets the flag that openDonation checks
 * before buying. onDestroy releases billing and unregisters the receiver, and all feedback appears
 * as Snackbars on the host's coordinator, so the host must be a PreferenceActivity.
 */
package com.solsavia.headphoneconnect.settings.about.developer;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.solsavia.headphoneconnect.R;
import com.solsavia.headphoneconnect.extras.WebDialog;
import com.solsavia.headphoneconnect.main.MainApplication;
import com.solsavia.headphoneconnect.main.MainUtils;
import com.solsavia.headphoneconnect.settings.PreferenceActivity;
import com.solsavia.headphoneconnect.settings.market.Market;

/**
 * Acts as its own click listener for the nine page views and its own billing callback handler, so
 * purchase results and billing errors come back to the methods of this class.
 */
public class DeveloperFragment extends Fragment implements View.OnClickListener,
        BillingProcessor.IBillingHandler {
    public static final String TAG = DeveloperFragment.class.getSimpleName();
    /**
     * Both tags go to WebDialog.newInstance and are checked again in the receiver, which uses them
     * to tell this fragment's dialog errors from any others sent with the same action.
     */
    private final String privacyTag = "privacy";
    private final String termsOfServiceTag = "terms_of_service";
    private MainApplication application;
    private SharedPreferences configPrefs;
    private SharedPreferences prefs;
    private Activity activity;
    /**
     * Stays false until onBillingInitialized reports support, so a donation tapped before billing
     * is ready shows the setup error instead of buying.
     */
    private boolean oneTimePurchaseSupported;
    /**
     * Null until onActivityCreated, which is why onDestroy checks it before calling release.
     */
    private BillingProcessor billingProcessor;
    /**
     * Kept as a field so onDestroy unregisters the receiver from the same manager it was
     * registered with.
     */
    private LocalBroadcastManager localBroadcastManager;

    public static DeveloperFragment newInstance() {
        return new DeveloperFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's menu is never built, and the privacy and terms items
        // never show.
        setHasOptionsMenu(true);
        activity = getActivity();
        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        configPrefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        application = (MainApplication) activity.getApplication();
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);

        // Registered in onCreate and unregistered in onDestroy, so errors are heard for the
        // fragment's whole life and not only while its view exists.
        IntentFilter intentFilter = new IntentFilter("com.solsavia.headphoneconnect.extras.WebDialog.BROADCAST_ACTION_ERROR");
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, intentFilter);
    }

    /**
     * Returns null if called before onActivityCreated has run.
     */
    public BillingProcessor getBillingProcessor() {
        return billingProcessor;
    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
        if (productId.equals("com.solsavia.headphoneconnect.inappbilling.donate")
                || productId.equals("com.solsavia.headphoneconnect.inappbilling.donate.lunch")
                || productId.equals("com.solsavia.headphoneconnect.inappbilling.donate.dinner")) {
            Snackbar.make(((PreferenceActivity) getActivity()).getCoordinator(), R.string.market_snackbar_message_thank_you_donation, Snackbar.LENGTH_SHORT).show();
            billingProcessor.consumePurchase(productId);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.about_developer_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both menu cases report the item as handled even when no dialog opens because the device
        // is offline.
        boolean result;
        switch (item.getItemId()) {
            case R.id.about_menu_item_privacy_policy:
                // Checks for a network before building the dialog, so an offline user gets the "no
                // internet" Snackbar instead of a page that cannot load.
                if (MainUtils.isNetworkAvailable(getActivity())) {
                    WebDialog privacyDialog = WebDialog.newInstance("http://appmaker.example/android/legal/privacy_policy.html",
                            getString(R.string.about_menu_item_privacy_policy), privacyTag);
                    privacyDialog.show(getChildFragmentManager(), termsOfServiceTag);
                } else {
                    Snackbar.make(((PreferenceActivity) getActivity()).getCoordinator(), R.string.settings_snackbar_message_no_internet, Snackbar.LENGTH_SHORT).show();
                }
                result = true;
                break;
            case R.id.about_menu_item_terms_of_service:
                if (MainUtils.isNetworkAvailable(getActivity())) {
                    WebDialog tosDialog = WebDialog.newInstance("http://appmaker.example/android/legal/terms_of_service.html",
                            getString(R.string.about_menu_item_terms_of_service), termsOfServiceTag);
                    tosDialog.show(getChildFragmentManager(), privacyTag);
                } else {
                    Snackbar.make(((PreferenceActivity) getActivity()).getCoordinator(), R.string.settings_snackbar_message_no_internet, Snackbar.LENGTH_SHORT).show();
                }
                result = true;
                break;
            default:
                // Any item this fragment does not own goes to the default handling, which may
                // report it as not handled.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here and not in onCreate so the activity is attached; initialize() then leads to
        // either onBillingInitialized or onBillingError on this fragment.
        String base64String = Market.getApiKey();
        billingProcessor = BillingProcessor.newBillingProcessor(activity, base64String, this);
        billingProcessor.initialize();
    }

    @Override
    public void onBillingInitialized() {
        // Cached once, so openDonation does not have to query the processor on every tap.
        oneTimePurchaseSupported = billingProcessor.isOneTimePurchaseSupported();
        if (!oneTimePurchaseSupported) {
            Snackbar.make(((PreferenceActivity) activity).getCoordinator(), R.string.market_snackbar_message_no_in_app_billing, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.about_developer_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        // onActivityCreated may not have run if the fragment is destroyed early, leaving the
        // processor null.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        // Unregistered before super.onDestroy(), matching the registration done in onCreate.
        localBroadcastManager.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Every view wired here sends its clicks to onClick, which picks the action by view id.
        view.findViewById(R.id.about_developer_fragment_image_google_play).setOnClickListener(this);
        view.findViewById(R.id.about_developer_fragment_image_youtube).setOnClickListener(this);
        view.findViewById(R.id.about_developer_fragment_image_twitter).setOnClickListener(this);
        view.findViewById(R.id.about_developer_fragment_image_facebook).setOnClickListener(this);
        view.findViewById(R.id.about_developer_fragment_image_website).setOnClickListener(this);
        view.findViewById(R.id.about_developer_fragment_text_beer).setOnClickListener(this);
        view.findViewById(R.id.about_developer_fragment_text_lunch).setOnClickListener(this);
        view.findViewById(R.id.about_developer_fragment_text_dinner).setOnClickListener(this);
        view.findViewById(R.id.about_developer_fragment_text_other).setOnClickListener(this);
    }

    /**
     * Restoring purchase history needs no handling, because every donation is consumed as soon as
     * it is bought.
     */
    @Override
    public void onPurchaseHistoryRestored() {

    }

    /**
     * Code 1 (cancelled by the user) shows nothing and code 7 shows the "already owned" message;
     * every other code shows the setup error.
     */
    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
        switch (errorCode) {
            case 1:
                return;
            // The block returns right after its own message, so the setup error below is skipped;
            // for example, errorCode 7 shows only "already owned", while errorCode 3 reaches the
            // default branch and shows the setup error.
            case 7: {
                Snackbar.make(((PreferenceActivity) activity).getCoordinator(), R.string.market_snackbar_message_purchase_already_owned, Snackbar.LENGTH_SHORT).show();
            }
            return;
            default:
                break;
        }
        Snackbar.make(((PreferenceActivity) activity).getCoordinator(), R.string.market_snackbar_message_error_setup, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        String url;
        // Each link case passes prefs along with the URL to MainUtils.openUrlInBrowser. Beer,
        // lunch and dinner pass the same product ids that onProductPurchased later matches and
        // consumes.
        switch (v.getId()) {
            case R.id.about_developer_fragment_image_google_play: {
                url = "https://play.google.com/store/apps/developer?id=appmaker";
                MainUtils.openUrlInBrowser(getActivity(), prefs, url);
            }
            break;
            case R.id.about_developer_fragment_image_facebook: {
                url = "https://www.facebook.com/appmaker";
                MainUtils.openUrlInBrowser(getActivity(), prefs, url);
            }
            break;
            case R.id.about_developer_fragment_image_twitter: {
                url = "https://www.twitter.com/appmaker";
                MainUtils.openUrlInBrowser(getActivity(), prefs, url);
            }
            break;
            case R.id.about_developer_fragment_image_website: {
                url = "http://www.appmaker.example";
                MainUtils.openUrlInBrowser(getActivity(), prefs, url);
            }
            break;
            case R.id.about_developer_fragment_image_youtube: {
                url = "https://www.youtube.com/channel/appmaker";
                MainUtils.openUrlInBrowser(getActivity(), prefs, url);
            }
            break;
            case R.id.about_developer_fragment_text_beer: {
                openDonation("com.solsavia.headphoneconnect.inappbilling.donate");
            }
            break;
            case R.id.about_developer_fragment_text_dinner: {
                openDonation("com.solsavia.headphoneconnect.inappbilling.donate.dinner");
            }
            break;
            case R.id.about_developer_fragment_text_lunch: {
                openDonation("com.solsavia.headphoneconnect.inappbilling.donate.lunch");
            }
            break;
            case R.id.about_developer_fragment_text_other: {
                url = "http://appmaker.example";
                MainUtils.openUrlInBrowser(getActivity(), prefs, url);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * The purchase outcome arrives asynchronously, through onProductPurchased or onBillingError,
     * not as a return value.
     */
    public void openDonation(String item) {
        if (oneTimePurchaseSupported) {
            billingProcessor.purchase(activity, item);
        } else {
            Snackbar.make(((PreferenceActivity) getActivity()).getCoordinator(), R.string.market_snackbar_message_error_setup, Snackbar.LENGTH_SHORT).show();
        }
    }

    // Shows a connection error when one of this fragment's web dialogs fails to load
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog's tag travels in the extras under "tag", so an intent with no extras is
            // ignored. The action is compared as well before the connection error is shown.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String tag = bundle.getString("tag");
                if ((tag != null && privacyTag.equals(tag) || termsOfServiceTag.equals(tag)) &&
                        "com.solsavia.headphoneconnect.extras.WebDialog.BROADCAST_ACTION_ERROR".equals(intent.getAction())) {
                    Snackbar.make(((PreferenceActivity) getActivity()).getCoordinator(), getString(R.string.main_utils_unable_to_connect), Snackbar.LENGTH_SHORT).show();
                }
            }
        }
    };
}
