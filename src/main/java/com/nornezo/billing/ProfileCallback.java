/*
 * One class serves two kinds of answers. The JSON-object callback ends the login: it stores the
 * user name, sets state 2 and starts the pages and groups requests. The plain callback turns each
 * of those lists into a stored string. Which preference gets written comes from the two-argument
 * constructor; the one-argument form is used only for the profile request and leaves listPref
 * null.
 */
package com.nornezo.billing;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.nornezo.App;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The profile's answer, and the answers of its pages and groups, which are stored under listPref
// for MainActivity to read at the next start
final class ProfileCallback implements GraphRequest.GraphJSONObjectCallback, GraphRequest.Callback
{
    private FacebookManager manager;
    private String listPref;

    ProfileCallback( FacebookManager manager )
    {
        this.manager = manager;
    }

    ProfileCallback( FacebookManager manager, String pref )
    {
        this.manager = manager;
        listPref = pref;
    }

    // Stored as FacebookManager.setPages reads it: "="-joined objects with id, name and a page's
    // token, any "=" inside them written as a JSON escape. A failed answer keeps the stored list.
    @Override
    public final void onCompleted( GraphResponse response )
    {
        JSONObject object = response.getJSONObject();
        if( object == null )
            return;
        StringBuilder list = new StringBuilder();
        try
        {
            JSONArray data = object.getJSONArray( "data" );
            for( int i = 0; i < data.length(); i++ )
            {
                JSONObject item = data.getJSONObject( i );
                JSONObject entry = new JSONObject().put( "id", item.getString( "id" ) ).put( "name", item.getString( "name" ) );
                // With a null fallback, putOpt adds no token key at all to items without an access
                // token, such as groups.
                entry.putOpt( "token", item.optString( "access_token", null ) );
                list.append( i > 0 ? "=" : "" ).append( entry.toString().replace( "=", "\\u003d" ) );
            }
            // The whole list is replaced, and only after every item parsed; one item without id or
            // name leaves the old list in place.
            App.setStringPref( listPref, list.toString() );
        }
        catch( JSONException e )
        {
            Log.d( "FaboApi", " *** " + listPref + " not stored: " + e.getMessage() );
        }
    }

    @Override
    public final void onCompleted( JSONObject object, GraphResponse response )
    {
        if( response.getError() != null )
        {
            Log.d( "FaboApi", " *** requestProfile ERROR" );
            manager.state = 3;
            manager.listener.onLoginChanged();
        }
        else
            try
            {
                String id = object.getString( "id" );
                String name = object.getString( "name" );
                // This stored name is what FacebookManager.isLoggedIn checks.
                App.setStringPref( "fbusna", name );
                // Both list requests run asynchronously and are not awaited, so the listener can
                // be told login finished before the lists are stored.
                new GraphRequest( manager.accessToken, "/me/accounts", null, HttpMethod.GET, new ProfileCallback( manager, "page_list_pref" ) ).executeAsync();
                new GraphRequest( manager.accessToken, "/me/groups", null, HttpMethod.GET, new ProfileCallback( manager, "group_list_pref" ) ).executeAsync();
                Log.d( "FaboApi", " *** requestProfile result: " + id + ", " + name );
                manager.state = 2;
                manager.listener.onLoginChanged();
            }
            catch( JSONException e )
            {
                e.printStackTrace();
                manager.state = 3;
                manager.listener.onLoginChanged();
            }
    }
}
