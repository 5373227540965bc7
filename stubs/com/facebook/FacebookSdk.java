// Stand-in for Facebook's SDK entry point: keeps the application context (where the current
// AccessToken is kept) and the log kinds that GraphRequest writes.
package com.facebook;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class FacebookSdk
{
    // The request codes of the log-in screens are REQUEST_CODE_BASE and the 99 after it
    public static final int REQUEST_CODE_BASE = 0xF000;
    private static final Set<LoggingBehavior> loggingBehaviors = new HashSet<>();
    static Context context;

    public static void sdkInitialize( Context ctx )
    {
        context = ctx.getApplicationContext();
    }

    public static void addLoggingBehavior( LoggingBehavior behavior )
    {
        loggingBehaviors.add( behavior );
    }

    static boolean isLoggingEnabled( LoggingBehavior behavior )
    {
        return loggingBehaviors.contains( behavior );
    }

    public static boolean isFacebookRequestCode( int requestCode )
    {
        return requestCode >= REQUEST_CODE_BASE && requestCode < REQUEST_CODE_BASE + 100;
    }
}
