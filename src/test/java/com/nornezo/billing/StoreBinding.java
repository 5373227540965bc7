/*
 * Lets billing tests control the Play billing binding under Robolectric. bind decides which binder
 * answers the billing intent, start builds a new BillingManager and drives it until its work is
 * done, and settle blocks until its worker threads have ended. reset belongs before a store is
 * bound and billing started.
 */
package com.nornezo.billing;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.billing.StoreBillingService;
import com.nornezo.App;

import org.robolectric.util.ReflectionHelpers;

/**
 * Starts billing afresh against a store stand-in, as the app's start does, and waits for the
 * billing threads. The licence list download stays unreached: it ran "today".
 */
public final class StoreBinding {
    public static void reset() {
        App.premiumUnlocked = false;
        // Stamping the current time is what keeps the list download from starting.
        App.setLongPref("last_cheren_down", System.currentTimeMillis());
    }

    public static StoreBillingService store() {
        StoreBillingService store = new StoreBillingService(App.instance);
        bind(store);
        return store;
    }

    /** A null binder is a store that doesn't answer. */
    public static void bind(IBinder binder) {
        // Robolectric hands the given binder to any bindService call whose intent matches this
        // action and package.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(App.instance).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "store"), binder);
    }

    public static void start() throws InterruptedException {
        // Clearing the singleton makes init build a new BillingManager that binds again, instead
        // of reusing one left by an earlier test.
        ReflectionHelpers.setStaticField(BillingManager.class, "instance", null);
        BillingManager.init();
        // Robolectric posts the service connection callback to the main looper, so it runs only
        // once the looper is idled.
        shadowMainLooper().idle();
        settle();
    }

    public static void settle() throws InterruptedException {
        boolean busy = true;
        // Rescans until a full pass finds none of the three thread types alive, so threads started
        // while others were being joined are awaited too. getAllStackTraces lists only live
        // threads, so the loop ends.
        while (busy) {
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof OwnedItemsThread || t instanceof ConsumeThread || t instanceof CherenFetcher) {
                    t.join();
                    busy = true;
                }
            }
        }
    }
}
