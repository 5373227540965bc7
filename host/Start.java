/*
 * Runs the app under Robolectric as if on a device, with no assertions. It takes the application
 * Robolectric built and makes the two StoreBinding calls. It then resolves the launcher activity
 * from the package's own launch intent and drives that activity through setup. Once the main
 * looper has been drained, it prints the title text and the resource names of whichever of the
 * three main strips are visible.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.nornezo.billing.StoreBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nornezo.live.screen.stream.social.R;

/**
 * The host's start, not a test: Robolectric plays the device. It has created the App from the
 * manifest; this hands the billing bind the store stand-in, launches the launcher activity and
 * prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both billing calls come before the activity is built, so its setup finds them done;
        // store precedes start.
        StoreBinding.store();
        StoreBinding.start();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the manifest's launcher entry. A package with no launcher
        // makes getLaunchIntentForPackage return null, and a class that is not an Activity makes
        // asSubclass throw ClassCastException.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, post-create, resume and becoming visible
        // before get hands it back.
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs everything posted to the main looper so far, so views changed by posted tasks show
        // their settled state when printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + ((TextView) screen.findViewById(R.id.main_title)).getText());
        int[] strips = {R.id.main_signin_strip, R.id.main_golive_strip, R.id.main_streaming_strip};
        for (int id : strips) {
            // Each id must exist in the launched layout, since findViewById would give null here;
            // strips that are invisible or gone are not printed.
            if (screen.findViewById(id).getVisibility() == View.VISIBLE) {
                System.out.println("Visible: " + app.getResources().getResourceEntryName(id));
            }
        }
    }
}
