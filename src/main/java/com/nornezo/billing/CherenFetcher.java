/*
 * Background thread that, for premium users and subject to a time limit, downloads a text file,
 * stores its contents in the cheren preference and then asks BillingManager to process a pending
 * order.
 */
package com.nornezo.billing;

import com.nornezo.App;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

final class CherenFetcher extends Thread {
    private BillingManager billing;

    private CherenFetcher(BillingManager paramBillingManager) {
        this.billing = paramBillingManager;
    }

    CherenFetcher(BillingManager paramBillingManager, byte paramByte) {
        this(paramBillingManager);
    }

    public final void run() {
        try {
            // Waits just under a second before checking premium status.
            Thread.sleep(999L);
            if (!App.isPremium())
                return;
            long l1 = App.getLongPref("last_cheren_down");
            long l2 = System.currentTimeMillis();
            // download at most once a day
            boolean bool = ((l2 - l1) / 1000L >= 86400L);
            if (!bool)
                return;
            // The timestamp is saved before the download, so a failed download still waits a full
            // day before the next try.
            App.setLongPref("last_cheren_down", System.currentTimeMillis());
            String str1 = "https://vendor.example/cheren.txt";
            URL uRL = new URL(str1);
            uRL.openConnection().connect();
            String str2 = "";
            InputStream inputStream = new BufferedInputStream(uRL.openStream(), 8192);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            while (true) {
                String str = bufferedReader.readLine();
                if (str != null) {
                    // Lines are joined without separators, so line breaks in the file are dropped.
                    str2 = str2 + str;
                    continue;
                }
                bufferedReader.close();
                inputStream.close();
                App.setStringPref("cheren", str2);
                this.billing.processPendingOrder();
                return;
            }
        } catch (Exception exception) {
            String str = " *** ex_CherenDoer_run: " + exception.getMessage();
        }
    }
}
