package com.solsavia.headphoneconnect.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.lang.reflect.Proxy;

/**
 * Test stand-in for the Play Store's billing service, bound by the billing library: billing is
 * unavailable (code 3) to every call, so nothing is ever paid.
 */
public class UnpaidPlayStore {

    public static void install(Application app) {
        final Bundle unavailable = new Bundle();
        unavailable.putInt("RESPONSE_CODE", 3);
        IInAppBillingService store = (IInAppBillingService) Proxy.newProxyInstance(UnpaidPlayStore.class.getClassLoader(),
                new Class<?>[]{IInAppBillingService.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 3 : method.getReturnType() == Bundle.class ? unavailable : null);
        Binder binder = new Binder();
        binder.attachInterface(store, "com.android.vending.billing.IInAppBillingService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), binder);
    }
}
