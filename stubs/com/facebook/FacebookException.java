// Stand-in for Facebook's SDK: a failed log-in or Graph request.
package com.facebook;

public class FacebookException extends RuntimeException
{
    public FacebookException( String message )
    {
        super( message );
    }
}
