// Stand-in for Facebook's SDK: a successful log-in.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult
{
    private final AccessToken accessToken;

    LoginResult( AccessToken token )
    {
        accessToken = token;
    }

    public AccessToken getAccessToken()
    {
        return accessToken;
    }
}
