/*
 * Handles the results of both login rounds started by FacebookManager, updating the manager's
 * state and notifying its listener. Cancel sets state 2 and an error sets state 3, both only when
 * a listener is set. A success is routed by publishGranted, so the same method handles the read
 * round and then the publish round, and login finishes only when ProfileCallback answers.
 */
package com.nornezo.billing;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import android.util.Log;

final class LoginCallback implements FacebookCallback<LoginResult>
{
    private FacebookManager manager;

    LoginCallback( FacebookManager manager )
    {
        this.manager = manager;
    }

    @Override
    public final void onCancel()
    {
        Log.d( "FaboApi", "On cancel" );
        if( manager.listener != null )
        {
            manager.state = 2;
            manager.listener.onLoginChanged();
        }
    }

    @Override
    public final void onError( FacebookException exception )
    {
        Log.d( "FaboApi", "error: " + exception.toString() );
        if( manager.listener != null )
        {
            manager.state = 3;
            manager.listener.onLoginChanged();
        }
    }

    // First success grants read permissions and asks for publish ones; the second fetches the profile
    @Override
    public final void onSuccess( LoginResult result )
    {
        if( !manager.publishGranted )
        {
            manager.publishGranted = true;
            // Uses the activity saved by logIn; the result of this second request comes back to
            // onSuccess.
            LoginManager.getInstance().setDefaultAudience( DefaultAudience.EVERYONE ).logInWithPublishPermissions( manager.activity, FacebookManager.publishPermissions );
        }
        else
        {
            // Cached on the manager so ProfileCallback can reuse it for the pages and groups
            // requests.
            manager.accessToken = result.getAccessToken();
            GraphRequest request = GraphRequest.newMeRequest( manager.accessToken, new ProfileCallback( manager ) );
            request.executeAsync();
        }
    }
}
