/*
 * Robolectric tests of the premium purchase and what it unlocks. A StoreBinding test store is
 * reset and started before each test, BuyActivity's button starts the purchase for a result, and
 * the store's answer is fed back. The tests then check App.isPremium and the screens that read it:
 * the menu title, the About label, GoliveActivity's switches and resolution list, and the prompt
 * that waits a day after first use.
 */
package com.nornezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;

import com.android.vending.billing.StoreBillingService;
import com.nornezo.App;
import com.nornezo.billing.StoreBinding;

import java.util.Arrays;

import nornezo.live.screen.stream.social.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PremiumUpgradeTest {
    private StoreBillingService store;

    @Before
    public void setUp() throws Exception {
        // Reset clears what the last test left; the store taken after it is the one whose answer
        // answerPurchase feeds back.
        StoreBinding.reset();
        store = StoreBinding.store();
        StoreBinding.start();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static MainActivity openMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_open_panel).performClick();
        return main;
    }

    private static GoliveActivity golive() {
        return Robolectric.buildActivity(GoliveActivity.class).setup().get();
    }

    private void answerPurchase(int resultCode) throws Exception {
        BuyActivity buy = Robolectric.buildActivity(BuyActivity.class).setup().get();
        buy.findViewById(R.id.reg_btn_register_now).performClick();
        ShadowActivity.IntentForResult screen = shadowOf(buy).getNextStartedActivityForResult();
        // 111 is the purchase request code.
        assertEquals(111, screen.requestCode);
        // The store builds the result data, with true for a success and false for a cancel, to
        // match the result code.
        shadowOf(buy).receiveResult(screen.intent, resultCode, store.answer(screen.intent, resultCode == Activity.RESULT_OK));
    }

    @Test
    public void upgradeFromMenuMakesPremium() throws Exception {
        MainActivity main = openMenu();
        assertEquals("Premium upgrade", main.menuItems.get(0).title);
        main.panelList.performItemClick(null, 0, 0);
        assertEquals(BuyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        answerPurchase(Activity.RESULT_OK);
        assertEquals("Your purchase was successful!", dialogMessage());
        assertTrue(App.isPremium());

        assertEquals("Encourage Us", openMenu().menuItems.get(0).title);
        View premiumLabel = Robolectric.buildActivity(AboutActivity.class).setup().get().findViewById(R.id.about_premium);
        assertEquals(View.VISIBLE, premiumLabel.getVisibility());
        GoliveActivity golive = golive();
        assertTrue(golive.findViewById(R.id.golive_mute_switch).isEnabled());
        assertTrue(golive.findViewById(R.id.golive_camera_overlay).isEnabled());
        // Premium adds 1280x720 to the offered resolutions.
        assertTrue(Arrays.asList(golive.resolutions).contains("1280x720"));
    }

    @Test
    public void cancelledPurchaseLeavesAppUnpaid() throws Exception {
        answerPurchase(Activity.RESULT_CANCELED);
        assertEquals("Purchase was not successful!", dialogMessage());
        assertFalse(App.isPremium());
    }

    @Test
    public void withoutPremiumHdIsOfferedAfterADayButLocked() {
        App.setMuteMic(true);
        App.setCameraRecording(true);
        GoliveActivity golive = golive();
        assertFalse(golive.findViewById(R.id.golive_mute_switch).isEnabled());
        assertFalse(golive.findViewById(R.id.golive_camera_overlay).isEnabled());
        // Without premium, opening GoliveActivity turns off both mute and camera recording,
        // besides disabling their switches.
        assertFalse(App.isMuteMic() || App.isCameraRecording());
        // Only three resolutions are offered before a day has passed since first use.
        assertEquals(3, golive.resolutions.length);

        // firuse is in seconds; setting it exactly a day back makes the HD entry appear, marked as
        // premium.
        App.setLongPref("firuse", System.currentTimeMillis() / 1000 - 24 * 3600);
        golive = golive();
        assertEquals("1280x720  (premium)", golive.resolutions[3]);
        Spinner spinner = (Spinner) golive.findViewById(R.id.main_front_spinner);
        // Calls the listener directly to choose index 3, the premium entry, and then tries to go
        // live.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 3, 3);
        golive.findViewById(R.id.golive_button).performClick();
        assertEquals("This resolution is premium only, please upgrade!", dialogMessage());
    }

    @Test
    public void promptWaitsADayFromFirstLaunchUnlessPremium() {
        long now = System.currentTimeMillis() / 1000;
        // 60 seconds short of a day (86400 - 60 = 86340 seconds since first use), so there is no
        // prompt yet.
        App.setLongPref("firuse", now - 24 * 3600 + 60);
        assertFalse(App.shouldShowPrompt());
        App.premiumUnlocked = true;
        // Premium shows the prompt whatever the day.
        assertTrue(App.shouldShowPrompt());
        App.premiumUnlocked = false;
        // Exactly 86400 seconds is enough.
        App.setLongPref("firuse", now - 24 * 3600);
        assertTrue(App.shouldShowPrompt());
    }
}
