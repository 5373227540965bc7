/*
 * Hosts the main screen: it wires the FacebookManager singleton to a LoginCallback, restores saved
 * page and group lists, and builds the sign-in, go-live and streaming strips plus the slide-out
 * menu. Clicks go to small listener classes that call back into the package-visible fields and
 * static helpers here. updateUi re-derives which strip and which page or group controls show from
 * ScreenRecorder and FacebookManager state. Going live passes through runtime permission, overlay
 * permission and connectivity checks before FacebookManager.logIn. Intents with a stop_stream
 * action stop the recorder whether they arrive at creation or later.
 */
package com.nornezo.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.nornezo.App;
import com.nornezo.capture.ScreenRecorder;
import com.nornezo.billing.FacebookManager;
import com.nornezo.widgets.BaseActivity;
import com.nornezo.widgets.OkDialogFragment;
import com.nornezo.widgets.SlidePanel;

import java.util.ArrayList;
import java.util.List;

import nornezo.live.screen.stream.social.R;
import util.NetworkUtil;

public class MainActivity extends BaseActivity {

    /**
     * Reads the action string extra; any value that starts with stop_stream, such as
     * stop_stream_now, stops the recorder. A null intent, missing extras or a missing action does
     * nothing.
     */
    private static void handleIntent(Intent intent) {
        if (null != intent) {
            Bundle extras = intent.getExtras();
            if (null != extras) {
                String action = extras.getString("action");
                if (null != action) {
                    if (action.startsWith("stop_stream")) {
                        ScreenRecorder.getInstance().stop();
                    }
                }
            }
        }
    }

    private Runnable refreshTask = new PeriodicRefreshTask(this);

    /**
     * Created in onCreate and used for the delayed refresh tasks; onActivityResult relies on it
     * already being set.
     */
    Handler handler;

    /**
     * Each listener receives this activity at construction and is attached to its view in
     * onCreate.
     */
    private View.OnClickListener loginClickListener = new RefreshClickListener(this);
    private View.OnClickListener signOutClickListener = new StopStreamClickListener(this);
    private View.OnClickListener timelineClickListener = new StartStreamClickListener(this);
    private View.OnClickListener groupClickListener = new ResolutionApplyClickListener(this);
    private View.OnClickListener pageClickListener = new PageStreamClickListener(this);

    /**
     * The package-visible views below are read by listener classes; for example,
     * PageStreamClickListener reads pageSpinner and descriptionEdit.
     */
    Spinner privacySpinner;
    private View loginButton;
    private View signOutButton;
    View panelLeft;
    private TextView titleView;
    private View signInStrip;
    private View goLiveStrip;
    private View streamingStrip;
    EditText descriptionEdit;

    private ImageButton openPanelButton;
    private ImageButton closePanelButton;

    private View streamOnTimelineButton;
    private View streamToGroupButton;
    private View streamOnPageButton;

    private View pageNameLayout;
    private View pageSpace;
    Spinner pageSpinner;
    private View groupNameLayout;
    private View groupSpace;
    Spinner groupSpinner;

    private ArrayAdapter<String> pageAdapter;
    private ArrayAdapter<String> groupAdapter;

    private View noManagedPages;
    private ActionBar actionBar;
    private Toolbar toolbar;
    private View brandLabel;
    ListView panelList;
    /**
     * MenuItemClickListener maps a clicked list position to the action of the item at that index
     * here.
     */
    ArrayList<MenuItem> menuItems;

    SlidePanel slidingPanel;

    private AdapterView.OnItemSelectedListener privacySelectedListener = new PrivacySelectedListener(this);

    private boolean started;

    /**
     * Only the first call changes started; later calls have no effect.
     */
    final void markStarted() {
        if (!started) {
            started = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Within the Facebook SDK range, only the login request code is passed to FacebookManager
        // and other SDK codes are ignored. Outside that range, code 113 schedules a
        // StatusRefreshTask 555 ms later.
        if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
                FacebookManager.getInstance().onActivityResult(requestCode, resultCode, data);
            }
        } else {
            if (requestCode == 113) {
                handler.postDelayed(new StatusRefreshTask(this), 555);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first tries to hide the slide panel; the default back handling runs only when hide
        // reports false.
        if (!slidingPanel.hide()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // create singletons
        ScreenRecorder.getInstance();

        // ensureInstance runs before the first getInstance call. The listener is set before any
        // login or fetch can start, so those results reach this activity.
        FacebookManager.ensureInstance();
        FacebookManager.getInstance().setListener(new LoginCallback(this));

        // Page and group lists are restored from string preferences before the spinners below are
        // built from their names.
        FacebookManager.getInstance().setPages(App.getStringPref("page_list_pref"));
        FacebookManager.getInstance().setGroups(App.getStringPref("group_list_pref"));

        // UI components
        toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // The toolbar's own title is hidden, and titleView carries the status text that updateUi
        // sets.
        actionBar.setDisplayShowTitleEnabled(false);
        titleView = findViewById(R.id.main_title);
        signInStrip = findViewById(R.id.main_signin_strip);
        goLiveStrip = findViewById(R.id.main_golive_strip);
        streamingStrip = findViewById(R.id.main_streaming_strip);
        loginButton = findViewById(R.id.main_login_button);
        loginButton.setOnClickListener(loginClickListener);
        signOutButton = findViewById(R.id.main_signout_button);
        signOutButton.setOnClickListener(signOutClickListener);
        descriptionEdit = findViewById(R.id.golive_description_edit);
        streamOnTimelineButton = findViewById(R.id.main_stream_on_timeline_button);
        streamOnTimelineButton.setOnClickListener(timelineClickListener);

        privacySpinner = findViewById(R.id.main_privacy_spinner);
        ArrayAdapter<CharSequence> privacyAdapter = ArrayAdapter.createFromResource(this, R.array.fb_privacy, android.R.layout.simple_spinner_item);
        privacyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        privacySpinner.setAdapter(privacyAdapter);
        // The spinner starts at the manager's saved privacy index, and the selection listener is
        // attached after that.
        privacySpinner.setSelection(FacebookManager.getInstance().getPrivacyIndex());
        privacySpinner.setOnItemSelectedListener(privacySelectedListener);

        // pages
        noManagedPages = findViewById(R.id.main_no_managed_pages);
        streamToGroupButton = findViewById(R.id.main_stream_to_group_button);
        streamToGroupButton.setOnClickListener(groupClickListener);
        groupNameLayout = findViewById(R.id.main_group_name_layout);
        groupSpace = findViewById(R.id.main_group_space);
        groupSpinner = findViewById(R.id.main_group_spinner);
        ArrayList<String> groupNames = FacebookManager.getInstance().getGroupNames();
        groupAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, groupNames);
        groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupSpinner.setAdapter(groupAdapter);

        // pages stuff
        streamOnPageButton = findViewById(R.id.main_stream_on_page_button);
        streamOnPageButton.setOnClickListener(pageClickListener);

        pageNameLayout = findViewById(R.id.main_page_name_layout);
        pageSpace = findViewById(R.id.main_page_space);

        pageSpinner = findViewById(R.id.main_page_spinner);
        // PageStreamClickListener maps the selected spinner position back into getPageNames, so
        // the spinner must be built from that same ordering.
        ArrayList<String> pageNames = FacebookManager.getInstance().getPageNames();

        pageAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, pageNames);
        pageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pageSpinner.setAdapter(pageAdapter);


        // menu stuff
        View slideBackground = findViewById(R.id.main_panel_back);
        slidingPanel = new SlidePanel(222, slideBackground, null);

        panelLeft = findViewById(R.id.main_panel_left);

        openPanelButton = findViewById(R.id.main_open_panel);
        // openPanelClickListener and closePanelClickListener are declared further down, but as
        // field initializers they are already set before onCreate runs.
        openPanelButton.setOnClickListener(openPanelClickListener);
        closePanelButton = findViewById(R.id.main_close_panel);
        closePanelButton.setOnClickListener(closePanelClickListener);

        brandLabel = findViewById(R.id.main_brand_label);
        brandLabel.setOnClickListener(new LaunchClickListener(this));
        panelList = findViewById(R.id.main_panel_list);
        panelList.setOnItemClickListener(new MenuItemClickListener(this));

        // init
        handler = new Handler();
        // The first periodic refresh runs 999 ms after creation; AdClosedTask is queued on the
        // toolbar's message loop rather than run here.
        handler.postDelayed(refreshTask, 999);
        toolbar.post(new AdClosedTask(this));

        // pick up intent
        Intent intent = getIntent();
        // Covers a launch intent that carries stop_stream; intents sent to the running activity
        // arrive through onNewIntent.
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }



    View.OnClickListener openPanelClickListener = new MenuOpenListener(this);
    private View.OnClickListener closePanelClickListener = new PopupDismissListener(this);


    /**
     * Code 112 matches the request in requestPermissionsAndLogIn. Every entry must be granted. An
     * empty result array leaves rc true.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 112:
                boolean rc = true;
                // Example: results of GRANTED and DENIED set rc to false, so the error dialog
                // shows and ContentRefreshTask does not run.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        rc = false;
                }
                if (rc) {
                    // UI
                    runOnUiThread(new ContentRefreshTask(this));
                } else {
                    App.showDialog(this, "Error!", "Permissions need to be granted");
                }
                break;
        }
    }

    /**
     * Each stage gates the next: runtime permissions, then overlay permission, then connectivity,
     * then FacebookManager.logIn. Storage write, storage read, camera and microphone are checked
     * in that order, and the first missing one ends the checks. A call that stops at a prompt does
     * not resume by itself; the prompt's handlers take over.
     */
    final void requestPermissionsAndLogIn() {
        // check permissions
        boolean permissionsGranted = false;
        boolean checkOverlay = false;
        boolean logIn = false;

        boolean bWrite = App.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (bWrite) {
            boolean bRead = App.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (bRead) {
                boolean bCamera = App.hasPermission(this, Manifest.permission.CAMERA);
                if (bCamera) {
                    boolean bAudio = App.hasPermission(this, Manifest.permission.RECORD_AUDIO);
                    if (bAudio) {
                        permissionsGranted = true;
                    }
                }
            }
        }
        // request
        if (permissionsGranted) {
            checkOverlay = true;
        } else {
            // Below M no request is made, so a missing permission simply ends the method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The answer arrives in onRequestPermissionsResult under code 112; this call does
                // not go on to log in.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 112);
            }
        }

        if (checkOverlay) {
            boolean canDraw = false;

            // Overlay permission is a runtime setting only from M onward; earlier versions count
            // as allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    canDraw = true;
                }
            } else {
                canDraw = true;
            }

            if (!canDraw) {
                // let the user enable it
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setIcon(R.drawable.app_icon_96);
                alertDialogBuilder.setTitle("Attention");
                alertDialogBuilder.setMessage("We need permission to draw on the screen.\nPlease enable it in the next settings screen!");

                // The OK tap is handled by OverlayPermissionListener; login does not start on this
                // pass, because canDraw stays false.
                alertDialogBuilder.setPositiveButton("OK",  new OverlayPermissionListener(this));
                alertDialogBuilder.show();
            }

            if (canDraw) {
                logIn = true;
            }
        }

        if (logIn) {
            // When the device is offline, a dialog is shown and FacebookManager.logIn is not
            // called.
            if (!NetworkUtil.isOnline(this)) { // check connection
                OkDialogFragment.show(this, "Error", "You are offline!");
            } else {
                // KICK OFF THE BROADCAST
                FacebookManager.getInstance().logIn(this);
            }
        }
    }

    /**
     * Returns the package name of the first handler of the intent whose lowercased package starts
     * with com.facebook.katana, or the initial empty result when none matches.
     */
    final String findFacebookPackage(Intent intent) {
        String result = "";

        List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : activities) {
            // Lowercasing makes the prefix test case-insensitive, while the returned name keeps
            // its original case for setPackage.
            String s = info.activityInfo.packageName.toLowerCase();
            if (s.startsWith("com.facebook.katana")) {
                result = info.activityInfo.packageName;
                break;
            }
        }

        return result;
    }

    /**
     * The static helpers below take the activity as an argument so that MenuItemClickListener can
     * call them.
     */
    static void startBuyActivity(MainActivity activity) {
        activity.startActivityForResult(new Intent(activity, BuyActivity.class), 0);
    }

    // starts the flow only once the overlay permission has been granted
    static void checkOverlayAndStart(MainActivity activity) {
        // Without overlay permission on M and later, this shows an error instead of reaching the
        // settings prompt in requestPermissionsAndLogIn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            App.showDialog(activity, "Error!", "Overlay permission needs to be granted");
        } else {
            activity.requestPermissionsAndLogIn();
        }
    }

    static void showAbout(MainActivity activity) {
        activity.startActivity(new Intent(activity, AboutActivity.class));
    }

    static void openMarket(MainActivity activity) {
        // The market scheme needs a store app; when none handles it, ActivityNotFoundException is
        // caught and a toast is shown.
        Uri marketUri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        try {
            activity.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, " unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    static void shareApp(MainActivity activity) {
        try {
            // Any exception while building or starting the chooser is caught, and nothing is
            // shown.
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Stream your screen live on Facebook with automatic bitrate");
            String url = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);

            activity.startActivity(Intent.createChooser(shareIntent, "Share with ..."));
        } catch (Exception e) {
        }
    }

    static void shareOnFacebook(MainActivity activity) {
        try {
            String url = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
            String fbPackage = activity.findFacebookPackage(shareIntent);

            if (fbPackage.isEmpty()) {
                url = "https://www.facebook.com/sharer/sharer.php?u=" + url;
                shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } else {
                shareIntent.setPackage(fbPackage);
            }

            activity.startActivity(shareIntent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // UI
        updateUi();

        // The flag is cleared before finishing, so the next resume of a new instance does not
        // close it again.
        if (App.ready) {
            App.ready = false;
            finish();
        }
    }

    /**
     * All strips and the sign-out button are hidden first, then at most one strip fades in.
     * Streaming takes priority over logged-in, which takes priority over signed-out. While the
     * manager is busy and the user is not logged in, no strip shows.
     */
    final void updateUi() {
        signInStrip.setVisibility(View.GONE);
        goLiveStrip.setVisibility(View.GONE);
        streamingStrip.setVisibility(View.GONE);
        signOutButton.setVisibility(View.GONE);

        if (ScreenRecorder.getInstance().active) {
            titleView.setText("Now streaming");
            NetworkUtil.fadeIn(streamingStrip, 500);
        } else if (FacebookManager.getInstance().isLoggedIn()) {
            titleView.setText(FacebookManager.getInstance().getUserName());
            signOutButton.setVisibility(View.VISIBLE);
            NetworkUtil.fadeIn(goLiveStrip, 500);
        } else if (!FacebookManager.getInstance().isBusy()) {
            titleView.setText("Not signed in");
            NetworkUtil.fadeIn(signInStrip, 500);
        }

        // update views
        if (FacebookManager.getInstance().getPageCount() <= 0 && FacebookManager.getInstance().getGroupCount() <= 0) {
            noManagedPages.setVisibility(View.VISIBLE);
        } else {
            noManagedPages.setVisibility(View.GONE);
        }


        if (FacebookManager.getInstance().getPageCount() <= 0) {
            streamOnPageButton.setVisibility(View.GONE);
            pageNameLayout.setVisibility(View.GONE);
            pageSpace.setVisibility(View.GONE);
        } else {
            streamOnPageButton.setVisibility(View.VISIBLE);
            pageNameLayout.setVisibility(View.VISIBLE);
            pageSpace.setVisibility(View.VISIBLE);
        }

        if (FacebookManager.getInstance().getGroupCount() <= 0) {
            streamToGroupButton.setVisibility(View.GONE);
            groupNameLayout.setVisibility(View.GONE);
            groupSpace.setVisibility(View.GONE);
        } else {
            streamToGroupButton.setVisibility(View.VISIBLE);
            groupNameLayout.setVisibility(View.VISIBLE);
            groupSpace.setVisibility(View.VISIBLE);
        }
    }
}
