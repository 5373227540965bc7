/*
 * Background thread that loads the user's in-app purchases from the billing service and records
 * them in preferences. For each product it stores the order id and purchase token, and it builds
 * an owned_items string of purchased product ids. It then lets BillingManager re-check ownership
 * and, when anything is owned, starts a CherenFetcher.
 */
package com.nornezo.billing;

import android.os.Bundle;

import com.nornezo.App;

import java.util.ArrayList;

import org.json.JSONObject;

final class OwnedItemsThread extends Thread {
    private BillingManager billing;

    private OwnedItemsThread(BillingManager paramBillingManager) {
        this.billing = paramBillingManager;
    }

    OwnedItemsThread(BillingManager paramBillingManager, byte paramByte) {
        this(paramBillingManager);
    }

    public final void run() {
        try {
            // API version 6, type inapp and a null continuation token, so only the first page of
            // results is read.
            Bundle bundle = this.billing.billingService.getPurchases(6, this.billing.packageName, "inapp", null);
            int i = bundle.getInt("RESPONSE_CODE");
            if (i == 0) {
                ArrayList localArrayList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                String str2 = "";
                int k = 0;
                while (k < localArrayList.size()) {
                    String str3 = (String) localArrayList.get(k);
                    JSONObject localJSONObject = new JSONObject(str3);
                    String str4 = localJSONObject.optString("productId");
                    new StringBuilder("POK pid: ").append(str4);
                    String str5 = localJSONObject.optString("orderId");
                    App.setStringPref(str4 + "_order", str5);
                    String str6 = localJSONObject.optString("purchaseToken");
                    App.setStringPref(str4 + "_token", str6);
                    // A missing purchaseState defaults to 99, so such an entry never counts as
                    // owned; only state 0 adds the id. For products a (state 0) and b (state 1),
                    // the result is <a>.
                    int m = localJSONObject.optInt("purchaseState", 99);
                    new StringBuilder("POK ps: ").append(m);
                    String str7 = str2;
                    if (m == 0)
                        str7 = str2 + "<" + str4 + ">";
                    new StringBuilder("POK ods: ").append(k + 1);
                    k++;
                    str2 = str7;
                }
                // When nothing is owned, an empty string is stored, overwriting any earlier list.
                App.setStringPref("owned_items", str2);
                BillingManager.checkOwnedItems();
                if (!str2.isEmpty()) {
                    CherenFetcher localCherenDoer = new CherenFetcher(this.billing, (byte) 0);
                    localCherenDoer.start();
                }
            } else {
                String str1 = "POK OwnedDoer request failed: " + i;
            }
        } catch (Exception localException) {
            String str8 = " *** ex_OwnedDoer_run: " + localException.getMessage();
        }
    }
}
