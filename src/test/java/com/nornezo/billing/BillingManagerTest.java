/*
 * Checks how in-app purchases turn into premium. Each test records purchases in a
 * StoreBillingService bound as the Play billing service, restarts BillingManager through
 * StoreBinding, and waits for its threads. It then reads App's premium flag and the "owned_items"
 * preference, which holds each owned SKU in angle brackets, run together. Only the premium SKU
 * unlocks anything.
 */
package com.nornezo.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StoreBillingService;
import com.nornezo.App;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    private StoreBillingService store;

    @Before
    public void setUp() {
        // This runs before each test, so no test inherits an unlock from an earlier one and the
        // list download isn't started.
        StoreBinding.reset();
        store = StoreBinding.store();
    }

    private void buy(String sku) throws Exception {
        store.answer(new Intent().putExtra("sku", sku), true);
    }

    private ArrayList<String> owned() {
        // Reads the store's current purchase list, so a purchase that billing consumed no longer
        // appears in it.
        return store.getPurchases(6, App.instance.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    @Test
    public void ownedPurchaseFromStoreMakesPremium() throws Exception {
        buy(BillingManager.premiumSku);
        StoreBinding.start();
        assertTrue(App.isPremium());
        // Starting billing copied the store's purchase into the stored list, and the premium SKU
        // alone was enough to unlock.
        assertEquals("<liscfa_premium_1>", App.getStringPref("owned_items"));
    }

    @Test
    public void storedOwnedItemsKeepPremiumWithoutStore() throws Exception {
        App.setStringPref("owned_items", "<liscfa_premium_1>");
        // With no binder, the store never answers, so premium here can only come from the stored
        // list.
        StoreBinding.bind(null);
        StoreBinding.start();
        assertTrue(App.isPremium());
    }

    @Test
    public void revokedOrderEndsPremiumAndConsumesPurchase() throws Exception {
        buy(BillingManager.premiumSku);
        StoreBinding.start();
        // The premium order's ID is saved under "<sku>_order" once billing starts. Copying it into
        // "cheren" makes processPendingOrder treat that order as revoked, and settle waits for the
        // consume thread before the checks.
        App.setStringPref("cheren", App.getStringPref("liscfa_premium_1_order"));
        BillingManager.getInstance().processPendingOrder();
        StoreBinding.settle();
        assertFalse(App.isPremium());
        assertTrue(owned().isEmpty());
    }

    @Test
    public void otherProductsNeitherUnlockNorGetConsumed() throws Exception {
        buy("other_item");
        StoreBinding.start();
        assertEquals("<other_item>", App.getStringPref("owned_items"));
        assertFalse(App.isPremium());
        App.setStringPref("cheren", App.getStringPref("other_item_order"));
        BillingManager.getInstance().processPendingOrder();
        // The same steps that end premium for the premium SKU leave this purchase in the store.
        assertEquals(1, owned().size());
    }

    @Test
    public void purchaseResultAppendsToOwnedItems() throws Exception {
        App.setStringPref("owned_items", "<other_item>");
        Intent bought = store.answer(new Intent().putExtra("sku", BillingManager.premiumSku), true);
        // A cancelled result is refused even though the intent carries purchase data, and nothing
        // is unlocked.
        assertFalse(BillingManager.onPurchaseResult(Activity.RESULT_CANCELED, bought));
        assertFalse(App.isPremium());
        assertTrue(BillingManager.onPurchaseResult(Activity.RESULT_OK, bought));
        assertEquals("<other_item><liscfa_premium_1>", App.getStringPref("owned_items"));
        App.premiumUnlocked = false;
        // Clearing the flag by hand shows that checkOwnedItems restores premium from the stored
        // list alone.
        BillingManager.checkOwnedItems();
        assertTrue(App.isPremium());
    }
}
