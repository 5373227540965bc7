/*
 * Background thread that consumes the premium purchase, using the token OwnedItemsThread stored
 * under the premium SKU's _token preference. It does nothing when no token is stored. Any failure,
 * including an unconnected billing service, is caught and ends the thread quietly.
 */
package com.nornezo.billing;

import com.nornezo.App;

final class ConsumeThread extends Thread {
    private BillingManager billing;

    private ConsumeThread(BillingManager paramBillingManager) {
        this.billing = paramBillingManager;
    }

    ConsumeThread(BillingManager paramBillingManager, byte paramByte) {
        this(paramBillingManager);
    }

    public final void run() {
        try {
            String str1 = App.getStringPref(BillingManager.premiumSku + "_token");
            if (!str1.isEmpty()) {
                int i = this.billing.billingService.consumePurchase(3, this.billing.packageName, str1);
                String str2 = "POK  ConsumeDoer_88 response: " + i;
            }
        } catch (Exception exception) {
            String str = " *** ex_ConsumeDoer_run: " + exception.getMessage();
        }
    }
}
