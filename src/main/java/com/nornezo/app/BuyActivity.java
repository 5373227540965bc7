/*
 * Shows the purchase screen and runs one in-app purchase round trip. The register button's
 * listener leads to startPurchase, which launches the billing buy intent. The outcome comes back
 * through onActivityResult, where BillingManager judges it and a thank-you or error dialog is
 * shown.
 */
package com.nornezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.Button;

import com.nornezo.App;
import com.nornezo.billing.BillingManager;
import com.nornezo.widgets.BaseActivity;

import nornezo.live.screen.stream.social.R;

public class BuyActivity extends BaseActivity {
    private Button registerButton;

    static void startPurchase(BuyActivity activity) {
        String error;
        try {
            // Request code 111 ties this launch to the case in onActivityResult. The three zeros
            // pass no fill-in or extra flags. Any exception, for example from getBuyIntent, is
            // caught and the purchase does not start.
            activity.startIntentSenderForResult(BillingManager.getInstance().getBuyIntent().getIntentSender(), 111,
                    new Intent(), 0, 0, 0);
            error = "";
        } catch (Exception e) {
            error = e.getMessage();
        }
        if (!error.isEmpty()) {
            new StringBuilder(" * kupi error: ").append(error);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 111:
                if (BillingManager.getInstance().onPurchaseResult(resultCode, intent))
                    App.showDialog(this, "Thank you", "Your purchase was successful!");
                else App.showDialog(this, "Error", "Purchase was not successful!");
                break;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_activity);
        Toolbar toolbar = findViewById(R.id.about_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new BuyCloseListener(this));
        this.registerButton = findViewById(R.id.reg_btn_register_now);
        this.registerButton.setOnClickListener(new BuyPurchaseListener(this));
    }

    public void onResume() {
        super.onResume();
    }
}
