package com.nornezo.billing;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.nornezo.App;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

final class ProfileCallback implements GraphRequest.GraphJSONObjectCallback
{
    private FacebookManager manager;

    ProfileCallback( FacebookManager fabo )
    {
        manager = fabo;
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
                String res = String.valueOf( object );
                String id = object.getString( "id" );
                String un = object.getString( "name" );
                App.setStringPref( "fbusna", un );
                Log.d( "FaboApi", " *** requestProfile result: " + id + ", " + un );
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
