/*
 * Lets the user set stream options and begin capture. onCreate loads the saved mic-mute and
 * camera-overlay settings into their switches and then wires the listeners. onResume refreshes the
 * premium gating and rebuilds the resolution list. A result for request code 13 with RESULT_OK
 * starts ScreenRecorder with the granted data, sets App.ready and closes the screen.
 */
package com.nornezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.nornezo.App;
import com.nornezo.capture.ScreenRecorder;
import com.nornezo.media.Resolution;
import com.nornezo.widgets.BaseActivity;

import nornezo.live.screen.stream.social.R;

public class GoliveActivity extends BaseActivity {
    private CompoundButton.OnCheckedChangeListener muteListener = new MicToggleListener(this);
    private View.OnClickListener goLiveListener = new GoliveStartListener(this);
    private CompoundButton.OnCheckedChangeListener overlayListener = new CameraToggleListener(this);
    private Switch cameraOverlaySwitch;
    private View goLiveButton;
    private Switch muteSwitch;
    private View premiumLayout;
    private AdapterView.OnItemSelectedListener resolutionListener = new ResolutionSpinnerListener(this);
    private Spinner resolutionSpinner;
    /**
     * Starts with one entry and is replaced by ScreenRecorder's resolution list in each onResume.
     */
    String[] resolutions = {"640x480"};

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 13:
                // A cancelled request does nothing and leaves this screen open.
                if (resultCode == RESULT_OK) {
                    ScreenRecorder.getInstance().start(resultCode, data);
                    App.ready = true;
                    finish();
                    break;
                }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.golive_activity);
        Toolbar toolbar = findViewById(R.id.golive_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new GoliveCloseListener(this));
        this.premiumLayout = findViewById(R.id.golive_premium_layout);
        this.muteSwitch = findViewById(R.id.golive_mute_switch);
        // Each switch gets its saved state before its listener is attached, so setting the initial
        // value does not fire the listener.
        this.muteSwitch.setChecked(App.isMuteMic());
        this.muteSwitch.setOnCheckedChangeListener(this.muteListener);
        this.cameraOverlaySwitch = findViewById(R.id.golive_camera_overlay);
        this.cameraOverlaySwitch.setChecked(App.isCameraRecording());
        this.cameraOverlaySwitch.setOnCheckedChangeListener(this.overlayListener);
        this.resolutionSpinner = findViewById(R.id.main_front_spinner);
        this.resolutionSpinner.setOnItemSelectedListener(this.resolutionListener);
        this.goLiveButton = findViewById(R.id.golive_button);
        this.goLiveButton.setOnClickListener(this.goLiveListener);
    }

    public void onResume() {
        super.onResume();
        if (App.shouldShowPrompt()) {
            this.premiumLayout.setVisibility(View.VISIBLE);
        } else this.premiumLayout.setVisibility(View.GONE);
        // Both switches stay visible but only premium users can toggle them. The check runs on
        // every resume, so a purchase made elsewhere takes effect on return.
        this.muteSwitch.setEnabled(App.isPremium());
        this.cameraOverlaySwitch.setEnabled(App.isPremium());
        this.resolutions = ScreenRecorder.getResolutions().toStringArray();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.reso_item, this.resolutions);
        this.resolutionSpinner.setAdapter(adapter);
        String resolution = ScreenRecorder.getWantedResolution();
        // With no stored wanted_resol preference, 800x600 is preselected instead of what
        // getWantedResolution returns.
        if (App.getStringPref("wanted_resol").isEmpty()) {
            resolution = "800x600";
        }
        int index = ScreenRecorder.getResolutions().indexOf(Resolution.parse(resolution));
        // If the list holds 1280x720 and 640x480 and the wanted size is 800x600, indexOf gives -1,
        // so index becomes 0 and the spinner shows 1280x720.
        if (index < 0) {
            index = 0;
        }
        this.resolutionSpinner.setSelection(index);
    }
}
