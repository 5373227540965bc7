// Stand-in for Facebook's SDK: hands the log-in screen's result to the callback that
// LoginManager registered.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public final class CallbackManagerImpl implements CallbackManager
{
    public enum RequestCodeOffset
    {
        Login;

        public int toRequestCode()
        {
            return FacebookSdk.REQUEST_CODE_BASE + ordinal();
        }
    }

    private FacebookCallback<LoginResult> loginCallback;

    public void registerLoginCallback( FacebookCallback<LoginResult> callback )
    {
        loginCallback = callback;
    }

    @Override
    public boolean onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Only the log-in callback is served, whereas Facebook's also routes share and other
        // registered request codes.
        if( requestCode != RequestCodeOffset.Login.toRequestCode() || loginCallback == null )
            return false;
        LoginManager.getInstance().onActivityResult( resultCode, data, loginCallback );
        return true;
    }
}
