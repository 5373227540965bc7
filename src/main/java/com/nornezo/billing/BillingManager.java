/*
 * Tracks the single premium in-app product through the Play in-app billing service and a list of
 * owned product ids kept in preferences. init, called from App.onCreate and again by getInstance,
 * creates the one instance only once, binds to the billing service through
 * BillingServiceConnection and sets App.premiumUnlocked at once if the stored list already names
 * the premium sku. A purchase starts from getBuyIntent, and its activity result is passed to
 * onPurchaseResult, which appends the bought id to the stored list.
 */
package com.nornezo.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.nornezo.App;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingManager
{
    /**
     * The one product id used both for the buy request and for the owned-items check.
     */
    static String premiumSku = "liscfa_premium_1";
    IInAppBillingService billingService;
    String packageName = "";
    private BillingServiceConnection connection;
    private BillingManager()
    {
        final List<ProductInfo> products = new ArrayList<>();
    }
    private static BillingManager instance;

    public static BillingManager getInstance()
    {
        init();
        return instance;
    }

    public static boolean onPurchaseResult( int resultCode, Intent data )
    {
        int bc = data.getIntExtra( "RESPONSE_CODE", 0 );
        String sig = data.getStringExtra( "INAPP_DATA_SIGNATURE" );

        String purchaseData = data.getStringExtra( "INAPP_PURCHASE_DATA" );

        if( resultCode == Activity.RESULT_OK )
        {
            // Premium is set before the data is parsed, so it stays unlocked for this session even
            // when parsing fails and nothing is stored.
            App.premiumUnlocked = true;
            try
            {
                JSONObject jo = new JSONObject( purchaseData );
                String pid = jo.optString( "productId" );

                // Owned product ids are kept as "<id><id>..."
                String ownedItems = App.getStringPref( "owned_items" );
                // Example: stored "<a>" and pid "b" give "<a><b>"; buying again appends a second
                // copy.
                ownedItems += "<" + pid + ">";
                App.setStringPref( "owned_items", ownedItems );
                return true;
            }
            catch( JSONException e )
            {
            }
            return true;
        }
        return false;
    }

    public static void init()
    {
        // The guard makes repeat calls a no-op, so the service is bound once per process.
        if( instance == null )
        {
            BillingManager bm = new BillingManager();
            instance = bm;
            bm.packageName = App.instance.getPackageName();
            bm.connection = new BillingServiceConnection( bm );
            Intent intent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" );
            intent.setPackage( "com.android.vending" );
            App.instance.bindService( intent, bm.connection, Context.BIND_AUTO_CREATE );
            checkOwnedItems();
        }
    }

    public static void checkOwnedItems()
    {
        String ownedItems = App.getStringPref( "owned_items" );
        // A plain substring test, so any stored text containing the sku unlocks premium, with or
        // without brackets.
        if( ownedItems.indexOf( premiumSku ) >= 0 )
            App.premiumUnlocked = true;
    }

    public final void processPendingOrder()
    {
        String tokenName = premiumSku + "_" + "order" ;
        String orderToken = App.getStringPref( tokenName );
        // Nothing happens unless a token was stored under "<sku>_order".
        if( orderToken.isEmpty() )
            return;
        String unused = App.getStringPref( "cheren" );
        // Continues only when that token occurs inside the string stored under "cheren".
        if( unused.indexOf( orderToken ) < 0 )
            return;
        App.premiumUnlocked = false;
        // Premium is already cleared at this point even when the service is not yet bound and
        // ConsumeThread is not started.
        if( billingService == null )
            return;
        new ConsumeThread( this, (byte) 0 ).start();
    }

    public final PendingIntent getBuyIntent()
    {

        PendingIntent buyIntent = null;
        String pid = premiumSku;
        try
        {
            // In-app billing API version 3, product type "inapp", no developer payload.
            Bundle callResult = billingService.getBuyIntent( 3, packageName, pid, "inapp", null );
            buyIntent = callResult.getParcelable( "BUY_INTENT" );
        }
        catch( Exception e )
        {
            // Any failure, including a billingService that is still null before the bind
            // completes, yields null, so callers must check the result.
            buyIntent = null;
        }
        return buyIntent;
    }
}
