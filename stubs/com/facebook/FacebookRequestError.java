// Stand-in for Facebook's SDK: a Graph error answer (190: no valid access token).
package com.facebook;

public final class FacebookRequestError
{
    private final int errorCode;
    private final String errorMessage;

    public FacebookRequestError( int errorCode, String errorMessage )
    {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public FacebookException getException()
    {
        return new FacebookException( errorMessage );
    }
}
