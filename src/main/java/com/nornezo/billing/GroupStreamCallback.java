/*
 * Handles the answer to the group live-video request from FacebookManager.fetchGroupStream and
 * writes the outcome back into the manager: on success videoId and streamUrl are set and state
 * becomes 2, while an error, an empty body or a parse failure sets state 3. Every path calls
 * listener.onStreamFetched exactly once, so a listener must be set before the request is made.
 */
package com.nornezo.billing;

import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class GroupStreamCallback implements GraphRequest.Callback
{
    private FacebookManager manager;

    GroupStreamCallback( FacebookManager manager )
    {
        this.manager = manager;
    }

    @Override
    public final void onCompleted( GraphResponse response )
    {
        FacebookRequestError error = response.getError();
        if( error != null )
        {
            manager.state = 3;
            String errMsg;
            switch( error.getErrorCode() )
            {
                // For code 190 a fixed text replaces the server's message; either way the text
                // only reaches the log, never the listener.
                case 190:
                    errMsg = "Please allow the app to post to Facebook for you";
                    break;
                default:
                    errMsg = String.format( Locale.US, " %s", error.getErrorMessage() );
            }
            Log.d( "FaboApi", String.format( "fetchGroupTube error: code %d, message: %s", error.getErrorCode(), errMsg ) + error.getException() );
            manager.listener.onStreamFetched();
        }
        else
        {
            try
            {
                JSONObject obj = response.getJSONObject();
                // A response with no error but no JSON body still counts as a failure.
                if( obj == null )
                {
                    Log.d( "FaboApi", "fetchUserTube: Failed to receive JSONObject response from Facebook, returned null" );
                    manager.state = 3;
                    manager.listener.onStreamFetched();
                    return;
                }
                // getString throws when a key is missing; if id is read but stream_url is absent,
                // videoId has already changed while state ends as 3.
                manager.videoId = obj.getString( "id" );
                manager.streamUrl = obj.getString( "stream_url" );
                manager.state = 2;
                Log.d( "FaboApi", "fetchUserTube: "  + manager.videoId);
            }
            catch( JSONException e )
            {
                manager.state = 3;
                Log.d( "FaboApi", "Failed to parse response from facebook " + e.getMessage() );
            }
            // Reached after both success and parse failure, so the listener reads state to tell
            // them apart.
            manager.listener.onStreamFetched();
        }
    }
}
