// Stand-in for the store's in-app billing service, handed to BillingManager's bind by a host
// or test. It answers unpaid: a purchase exists only after a call to answer() has recorded it.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class StoreBillingService extends IInAppBillingService.Stub {
    private final Context context;
    private final ArrayList<JSONObject> purchases = new ArrayList<>();
    private int orders;

    public StoreBillingService(Context context) {
        this.context = context;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        screen.putExtra("packageName", packageName);
        screen.putExtra("sku", sku);
        Bundle bundle = new Bundle();
        // Always answers 0 and ignores apiVersion, type and developerPayload, whereas the Play
        // service refuses an sku that is unknown or already owned.
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        for (JSONObject purchase : purchases) {
            data.add(purchase.toString());
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        // Ignores type and continuationToken and fills only the data list, whereas the Play
        // service also returns INAPP_PURCHASE_ITEM_LIST and INAPP_DATA_SIGNATURE_LIST.
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (int i = 0; i < purchases.size(); i++) {
            if (purchases.get(i).optString("purchaseToken").equals(purchaseToken)) {
                purchases.remove(i);
                return 0;
            }
        }
        return 8;
    }

    /**
     * The purchase screen's answer: bought records the purchase of the screen's sku (RESPONSE_CODE
     * 0 and its INAPP_PURCHASE_DATA), otherwise RESPONSE_CODE 1, cancelled.
     */
    public synchronized Intent answer(Intent screen, boolean bought) throws JSONException {
        Intent data = new Intent();
        if (!bought) {
            return data.putExtra("RESPONSE_CODE", 1);
        }
        orders++;
        JSONObject purchase = new JSONObject();
        purchase.put("orderId", "order." + orders);
        purchase.put("packageName", context.getPackageName());
        purchase.put("productId", screen.getStringExtra("sku"));
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("purchaseToken", UUID.randomUUID().toString());
        purchases.add(purchase);
        data.putExtra("RESPONSE_CODE", 0);
        return data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
    }
}
