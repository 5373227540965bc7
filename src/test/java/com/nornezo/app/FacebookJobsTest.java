/*
 * Robolectric tests of Facebook sign-in and going live from MainActivity. A test clicks buttons,
 * answers the permission, overlay-settings and login screens itself, then waits on asynchronous
 * work with waitFor. Going live is checked end to end: the last path part of the stream URL is
 * fetched back with a GraphRequest, and its owner, privacy and description are compared. setUp
 * clears the FacebookManager singleton and OkDialogFragment's shown flag by reflection, because
 * both are static and would carry across tests.
 */
package com.nornezo.app;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.nornezo.capture.GoLiveTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.internal.CallbackManagerImpl;
import com.nornezo.App;
import com.nornezo.billing.FacebookManager;
import com.nornezo.widgets.OkDialogFragment;

import java.lang.reflect.Field;
import java.time.Duration;

import nornezo.live.screen.stream.social.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class FacebookJobsTest {
    private static final String[] PERMISSIONS = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        for (Field f : new Field[]{FacebookManager.class.getDeclaredField("instance"), OkDialogFragment.class.getDeclaredField("shown")}) {
            f.setAccessible(true);
            // Booleans go back to false and everything else to null; a primitive field can't take
            // null, so the type check is needed.
            f.set(null, f.getType() == boolean.class ? false : null);
        }
        // The ingest base that goneLive expects every stream URL to start with.
        System.setProperty("rtmp.ingest", "rtmp://ingest.test/live");
        activity = start();
    }

    private static MainActivity start() {
        // setup() takes the activity through create, start and resume, so its views and spinners
        // are ready.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Drains the main looper so work posted by the click has run before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.main_title)).getText().toString();
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when no alert exists, so a waitFor condition can poll it before
        // any dialog appears.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    private void answerLogIn(int resultCode, Intent data) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // Checks that the started screen is the login, by the SDK's Login request code, and not
        // some other screen.
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), screen.requestCode);
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
    }

    private static Intent account() {
        // id and name become the account; pages and groups are JSON arrays of two entries each,
        // with tokens only on the pages.
        return new Intent().putExtra("id", "u1").putExtra("name", "Ann Lee")
                .putExtra("pages", "[{\"id\":\"p1\",\"name\":\"Page One\",\"access_token\":\"t1\"},{\"id\":\"p2\",\"name\":\"Page Two\",\"access_token\":\"t2\"}]")
                .putExtra("groups", "[{\"id\":\"g1\",\"name\":\"Group One\"},{\"id\":\"g2\",\"name\":\"Group Two\"}]");
    }

    private void signIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(true);
        click(R.id.main_login_button);
        answerLogIn(RESULT_OK, account());
        // Two login answers, one for each login screen, before the page and group lists are saved.
        answerLogIn(RESULT_OK, account());
        // Sign-in counts as finished once both lists are saved as preferences.
        waitFor(() -> !App.getStringPref("page_list_pref").isEmpty() && !App.getStringPref("group_list_pref").isEmpty());
    }

    // Waits for GoliveActivity and returns the live video that the stream URL names
    private JSONObject goneLive() throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(GoliveActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        String url = FacebookManager.getInstance().getStreamUrl();
        // The URL is the failure message, so a wrong prefix shows what was produced.
        assertTrue(url, url.startsWith("rtmp://ingest.test/live/"));
        // A one-element array, because the callback lambda can only write through an effectively
        // final holder.
        JSONObject[] video = new JSONObject[1];
        // substring keeps the leading slash: ".../live/123" gives the graph path "/123".
        new GraphRequest(AccessToken.getCurrentAccessToken(), url.substring(url.lastIndexOf('/')), null, HttpMethod.GET,
                response -> video[0] = response.getJSONObject()).executeAsync();
        waitFor(() -> video[0] != null);
        return video[0];
    }

    @Test
    public void signInPassesPermissionsOverlayAndBothLogIns() throws Exception {
        click(R.id.main_login_button);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Login first asks for permissions under request code 112.
        assertEquals(112, asked.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // new int[4] is four zeros, and 0 is PERMISSION_GRANTED, so all four count as granted.
        activity.onRequestPermissionsResult(112, asked.requestedPermissions, new int[4]);
        assertEquals("Attention", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The positive button leads to the overlay settings screen, started for result 113.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(113, settings.requestCode);
        // Granted before the result comes back, since the setting is checked after the result
        // arrives.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(settings.intent, RESULT_OK, null);
        // Advances the clock 600 ms so that any delayed step after the settings result comes due
        // before the login screen is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        answerLogIn(RESULT_OK, account());
        answerLogIn(RESULT_OK, account());
        // The title shows the account name once sign-in completes.
        waitFor(() -> title().equals("Ann Lee"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_signout_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_golive_strip).getVisibility());
    }

    @Test
    public void signInStopsOnRefusalCancelErrorAndOffline() throws Exception {
        click(R.id.main_login_button);
        // -1 is PERMISSION_DENIED; one refusal among four is enough for the message.
        activity.onRequestPermissionsResult(112, PERMISSIONS, new int[]{0, -1, 0, 0});
        assertEquals("Permissions need to be granted", alertMessage());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(true);
        click(R.id.main_login_button);
        // A cancelled login leaves the screen signed out with the sign-in strip shown.
        answerLogIn(RESULT_CANCELED, null);
        assertEquals("Not signed in", title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_signin_strip).getVisibility());

        click(R.id.main_login_button);
        // An OK result carrying an "error" extra counts as a failed login.
        answerLogIn(RESULT_OK, new Intent().putExtra("error", "denied"));
        assertEquals("Login failed!", alertMessage());
        assertEquals("Not signed in", title());

        // No active network makes the connectivity check report offline before any login starts.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(R.id.main_login_button);
        // The offline message is an OkDialogFragment tagged "OkDialog", not an AlertDialog, so it
        // is read from the fragment's view.
        View message = activity.getSupportFragmentManager().findFragmentByTag("OkDialog").getView().findViewById(R.id.ok_dialog_message);
        assertEquals("You are offline!", ((TextView) message).getText().toString());
        // The offline refusal leaves nothing in progress.
        assertFalse(FacebookManager.getInstance().isBusy());
    }

    @Test
    public void signOutShowsSignInStrip() throws Exception {
        signIn();
        click(R.id.main_signout_button);
        assertEquals("Not signed in", title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_signin_strip).getVisibility());
    }

    @Test
    public void privacyChoiceComesBackAndGoesWithTimelineVideo() throws Exception {
        signIn();
        // Picking index 1 is saved, so a new MainActivity shows it again.
        activity.privacySpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        activity = start();
        assertEquals(1, activity.privacySpinner.getSelectedItemPosition());
        click(R.id.main_stream_on_timeline_button);
        // Index 1 goes out as ALL_FRIENDS in the video's privacy.
        assertEquals("{\"value\":\"ALL_FRIENDS\"}", goneLive().getString("privacy"));
    }

    @Test
    public void goLiveOnTimelineSendsDescription() throws Exception {
        signIn();
        activity.descriptionEdit.setText("Hello all");
        click(R.id.main_stream_on_timeline_button);
        JSONObject video = goneLive();
        assertEquals("Hello all", video.getString("description"));
        // On the timeline the video belongs to the user id u1.
        assertEquals("u1", video.getString("owner"));
    }

    @Test
    public void goLiveOnChosenPageAfterNewStart() throws Exception {
        signIn();
        // A new activity fills its spinners from the saved lists rather than from the login.
        activity = start();
        assertEquals(2, activity.pageSpinner.getCount());
        activity.pageSpinner.setSelection(1);
        click(R.id.main_stream_on_page_button);
        // The progress dialog shown by the click must be dismissed once the URL arrives.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Index 1 of the saved page list is p2.
        assertEquals("p2", goneLive().getString("owner"));
        assertFalse(progress.isShowing());
    }

    @Test
    public void goLiveToChosenGroupAfterNewStart() throws Exception {
        signIn();
        activity = start();
        // Spinner items are group names in the saved order.
        assertEquals("Group Two", activity.groupSpinner.getItemAtPosition(1));
        activity.groupSpinner.setSelection(1);
        click(R.id.main_stream_to_group_button);
        assertEquals("g2", goneLive().getString("owner"));
    }

    @Test
    public void pageNoLongerOfTheAccountFailsTheFetch() throws Exception {
        signIn();
        // Replaces the saved pages with one that is not among the account's pages, so the
        // broadcast URL fetch fails.
        App.setStringPref("page_list_pref", "{\"id\":\"p9\",\"name\":\"Old Page\",\"token\":\"t9\"}");
        activity = start();
        click(R.id.main_stream_on_page_button);
        waitFor(() -> alertMessage().equals("Broadcast URL fetch failed!"));
    }
}
