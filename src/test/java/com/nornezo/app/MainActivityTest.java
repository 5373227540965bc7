/*
 * Robolectric tests of MainActivity's screen: which strip shows in each state, the side menu in
 * SlidePanel, and the five menu entries with the intents they start. The panel state and the
 * ScreenRecorder and FacebookManager singletons are static, so setUp and tearDown put them back.
 * One test relies on that static panel state carrying over to a newly created activity.
 */
package com.nornezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.nornezo.App;
import com.nornezo.billing.FacebookManager;
import com.nornezo.capture.ScreenRecorder;
import com.nornezo.widgets.PanelState;
import com.nornezo.widgets.SlidePanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import nornezo.live.screen.stream.social.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        App.premiumUnlocked = false;
        // state is static and outlives the activity, so a panel left open by an earlier test would
        // open again here.
        SlidePanel.state = PanelState.HIDDEN;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains work posted during setup before any check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        ScreenRecorder.getInstance().active = false;
        // Both are singletons; updateUiShowsOneStripByState changes them, and leaving them set
        // would change what the next test sees.
        FacebookManager.getInstance().state = 0;
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.main_title)).getText().toString();
    }

    private Intent pickMenuEntry(int position) {
        activity.findViewById(R.id.main_open_panel).performClick();
        activity.panelList.performItemClick(null, position, 0);
        // Every entry closes the panel before it acts.
        assertEquals(PanelState.HIDDEN, SlidePanel.state);
        // Null when the entry started nothing, as when no store app exists.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsTheSignInStrip() {
        assertEquals("Not signed in", title());
        assertEquals(View.VISIBLE, visibility(R.id.main_signin_strip));
        assertEquals(View.GONE, visibility(R.id.main_golive_strip));
        assertEquals(View.GONE, visibility(R.id.main_streaming_strip));
        assertEquals(View.GONE, visibility(R.id.main_signout_button));
    }

    @Test
    public void menuOpensAndRunsItsEntries() {
        activity.findViewById(R.id.main_open_panel).performClick();
        assertEquals(PanelState.FROM_LEFT, SlidePanel.state);
        assertEquals(View.VISIBLE, visibility(R.id.main_panel_back));
        // Five entries; the title of entry 0 depends on premium.
        assertEquals(5, activity.panelList.getAdapter().getCount());
        assertEquals("Premium upgrade", activity.menuItems.get(0).title);

        String store = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        assertEquals(BuyActivity.class.getName(), pickMenuEntry(0).getComponent().getClassName());
        // Entry 1 opens the store app through the market scheme; entry 2 shares the web store link
        // through a chooser.
        assertEquals("market://details?id=" + activity.getPackageName(), pickMenuEntry(1).getDataString());
        Intent chooser = pickMenuEntry(2);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(store, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + store, pickMenuEntry(3).getDataString());
        assertEquals(AboutActivity.class.getName(), pickMenuEntry(4).getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The premium label stays hidden while premium is off.
        assertEquals(View.GONE, about.findViewById(R.id.about_premium).getVisibility());
        about.findViewById(R.id.about_btn_visit).performClick();
        assertEquals(store, shadowOf(about).getNextStartedActivity().getDataString());

        App.premiumUnlocked = true;
        activity.findViewById(R.id.main_open_panel).performClick();
        // The menu list is rebuilt on each open, so turning premium on changes entry 0's title
        // without a new activity.
        assertEquals("Encourage Us", activity.menuItems.get(0).title);
    }

    @Test
    public void encourageUsWithoutAStoreAppShowsAToast() {
        // Makes Robolectric refuse intents that no activity can handle, so the market intent can't
        // start.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(null, pickMenuEntry(1));
        // The toast text begins with a space.
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeButtonDimmerAndBackCloseThePanel() {
        activity.findViewById(R.id.main_open_panel).performClick();
        activity.findViewById(R.id.main_close_panel).performClick();
        assertEquals(PanelState.HIDDEN, SlidePanel.state);
        assertEquals(View.GONE, visibility(R.id.main_panel_back));

        activity.findViewById(R.id.main_open_panel).performClick();
        long now = SystemClock.uptimeMillis();
        // A touch on the dimmed backdrop also closes the panel.
        activity.findViewById(R.id.main_panel_back).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(PanelState.HIDDEN, SlidePanel.state);

        activity.findViewById(R.id.main_open_panel).performClick();
        // With the panel open, back closes it and the activity stays; only the next back finishes
        // it.
        activity.onBackPressed();
        assertEquals(PanelState.HIDDEN, SlidePanel.state);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMenuLeftOpenOpensAgainWhenTheScreenIsCreatedAnew() {
        activity.findViewById(R.id.main_open_panel).performClick();
        // The first activity left state at FROM_LEFT, which the new one reads and shows.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PanelState.FROM_LEFT, SlidePanel.state);
        assertEquals(View.VISIBLE, again.findViewById(R.id.main_panel_back).getVisibility());
        assertEquals(5, again.panelList.getAdapter().getCount());
    }

    @Test
    public void updateUiShowsOneStripByState() {
        ScreenRecorder.getInstance().active = true;
        // Streaming takes precedence: the streaming strip shows and the sign-in strip hides.
        activity.updateUi();
        assertEquals("Now streaming", title());
        assertEquals(View.VISIBLE, visibility(R.id.main_streaming_strip));
        assertEquals(View.GONE, visibility(R.id.main_signin_strip));

        ScreenRecorder.getInstance().active = false;
        FacebookManager.getInstance().state = 1;
        // With state 1 and nothing streaming, none of the three strips is visible.
        activity.updateUi();
        assertEquals(View.GONE, visibility(R.id.main_streaming_strip));
        assertEquals(View.GONE, visibility(R.id.main_signin_strip));
        assertEquals(View.GONE, visibility(R.id.main_golive_strip));
    }
}
