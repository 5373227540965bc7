// Stand-in for Facebook's SDK: a signed-in account's token. It carries the account the log-in
// screen answered with (id, name, its pages as "accounts", its groups) and when it expires. The
// current one is kept in the app's private preferences, so it lasts from one start to the next.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccessToken
{
    final JSONObject account;

    public AccessToken( JSONObject account )
    {
        this.account = account;
    }

    public static AccessToken getCurrentAccessToken()
    {
        String saved = FacebookSdk.context == null ? "" : prefs().getString( "current", "" );
        try
        {
            return saved.isEmpty() ? null : new AccessToken( new JSONObject( saved ) );
        }
        catch( JSONException e )
        {
            return null;
        }
    }

    public static void setCurrentAccessToken( AccessToken token )
    {
        prefs().edit().putString( "current", token == null ? "" : token.account.toString() ).commit();
    }

    public boolean isExpired()
    {
        return System.currentTimeMillis() >= account.optLong( "expires" );
    }

    private static SharedPreferences prefs()
    {
        return FacebookSdk.context.getSharedPreferences( "com.facebook.AccessToken", Context.MODE_PRIVATE );
    }
}
