// Stand-in for Facebook's log-in: opens the log-in screen (FacebookActivity) for a result with the
// Login request code and turns its answer into the current AccessToken. The answer is RESULT_OK
// with String extras "id", "name", "pages" (a JSON array of {id, name, access_token}) and
// "groups" (a JSON array of {id, name}), or RESULT_OK with an "error"; RESULT_CANCELED cancels.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager
{
    private static final long TOKEN_LIFE_MS = 60L * 24 * 3600 * 1000;
    private static LoginManager instance;
    private DefaultAudience audience = DefaultAudience.EVERYONE;

    public static LoginManager getInstance()
    {
        if( instance == null )
            instance = new LoginManager();
        return instance;
    }

    public void registerCallback( CallbackManager callbackManager, FacebookCallback<LoginResult> callback )
    {
        ( (CallbackManagerImpl) callbackManager ).registerLoginCallback( callback );
    }

    public void logInWithReadPermissions( Activity activity, Collection<String> permissions )
    {
        startLogIn( activity, permissions );
    }

    public void logInWithPublishPermissions( Activity activity, Collection<String> permissions )
    {
        // This does the same as read log-in and checks no permissions, whereas Facebook's refuses
        // read permissions here and publish ones in logInWithReadPermissions; the token keeps
        // neither kind.
        startLogIn( activity, permissions );
    }

    public LoginManager setDefaultAudience( DefaultAudience defaultAudience )
    {
        audience = defaultAudience;
        return this;
    }

    public void logOut()
    {
        AccessToken.setCurrentAccessToken( null );
    }

    private void startLogIn( Activity activity, Collection<String> permissions )
    {
        Intent intent = new Intent( activity, FacebookActivity.class );
        intent.putStringArrayListExtra( "permissions", new ArrayList<>( permissions ) );
        intent.putExtra( "audience", audience.name() );
        activity.startActivityForResult( intent, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode() );
    }

    public void onActivityResult( int resultCode, Intent data, FacebookCallback<LoginResult> callback )
    {
        String error = data == null ? "The log-in screen gave no answer" : data.getStringExtra( "error" );
        if( resultCode == Activity.RESULT_CANCELED )
            callback.onCancel();
        else if( error != null )
            callback.onError( new FacebookException( error ) );
        else
        {
            AccessToken token;
            try
            {
                JSONObject account = new JSONObject();
                account.put( "id", data.getStringExtra( "id" ) );
                account.put( "name", data.getStringExtra( "name" ) );
                account.put( "accounts", new JSONArray( extraOr( data, "pages", "[]" ) ) );
                account.put( "groups", new JSONArray( extraOr( data, "groups", "[]" ) ) );
                account.put( "expires", System.currentTimeMillis() + TOKEN_LIFE_MS );
                token = new AccessToken( account );
            }
            catch( JSONException e )
            {
                callback.onError( new FacebookException( e.getMessage() ) );
                return;
            }
            AccessToken.setCurrentAccessToken( token );
            callback.onSuccess( new LoginResult( token ) );
        }
    }

    private static String extraOr( Intent data, String name, String fallback )
    {
        String value = data.getStringExtra( name );
        return value == null ? fallback : value;
    }
}
