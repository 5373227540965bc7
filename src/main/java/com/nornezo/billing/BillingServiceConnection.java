/*
 * Links the billing service to BillingManager. On connect it stores the service interface on the
 * manager and starts an OwnedItemsThread to load purchases. On disconnect it clears that
 * reference, which the billing threads read.
 */
package com.nornezo.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

final class BillingServiceConnection implements ServiceConnection {
    private BillingManager billing;

    BillingServiceConnection(BillingManager paramBillingManager) {
        this.billing = paramBillingManager;
    }

    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
        this.billing.billingService = IInAppBillingService.Stub.asInterface(paramIBinder);
        (new OwnedItemsThread(this.billing, (byte) 0)).start();
    }

    public final void onServiceDisconnected(ComponentName paramComponentName) {
        this.billing.billingService = null;
    }
}
