// Stand-in for Facebook's app event analytics: there is no analytics server, so events are only
// written to the log.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public final class AppEventsLogger
{
    private AppEventsLogger()
    {
    }

    public static void activateApp( Context context )
    {
        // Only logs, whereas Facebook's sends an activation event.
        Log.d( "AppEventsLogger", "app activated: " + context.getPackageName() );
    }

    public static AppEventsLogger newLogger( Context context )
    {
        return new AppEventsLogger();
    }
}
