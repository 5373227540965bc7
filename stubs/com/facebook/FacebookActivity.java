// Stand-in for Facebook's log-in screen. There is no sign-in service here: whoever answers the
// screen (here, a test) sets its result, which LoginManager reads; backing out of
// it cancels the log-in.
package com.facebook;

import android.app.Activity;

public class FacebookActivity extends Activity
{
}
