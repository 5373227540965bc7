/*
 * Singleton that streams the screen over RTMP. start takes the screen-capture permission result,
 * reads the wanted resolution and mute setting, gets a MediaProjection and starts AppService.
 * connect opens the RTMP link, and once it is up RtmpCallbackAdapter posts an EncoderStartTask to
 * the main thread. startEncoder then waits for the ScreenEncoder and mirrors the screen into its
 * input surface through a virtual display. State goes from IDLE to RUNNING in start and to
 * STREAMING in startEncoder, and stop and release return it to IDLE.
 */
package com.nornezo.capture;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.view.Surface;

import com.nornezo.App;
import com.nornezo.app.AppService;
import com.nornezo.billing.FacebookManager;
import com.nornezo.media.Resolution;
import com.nornezo.media.SizeList;
import com.nornezo.rtmp.RtmpCallback;
import com.nornezo.rtmp.RtmpJni;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class ScreenRecorder {
    private static ScreenRecorder instance;
    volatile int videoFrameCount;
    volatile int audioFrameCount;
    int videoByteCount;
    int audioByteCount;
    long statsStartTime;
    long lastVideoTime;
    long lastAudioTime;
    boolean audioEnabled;
    /**
     * Set true by start and false by stop and release; volatile so other threads see the change.
     */
    public volatile boolean active;
    String rtmpUrl;
    RtmpJni rtmpJni;
    /**
     * Cleared before an encoder starts and in updateDisplay; waitForCoder polls it, so it is
     * volatile and is set true by code outside this class.
     */
    volatile boolean coderReady;
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ProjectionCallback projectionCallback;
    private VirtualDisplayCallback displayCallback;
    private int densityDpi;
    private int screenWidth;
    private int screenHeight;
    ScreenEncoder encoder;
    private int resultCode;
    private Intent resultData;
    StatsCallback listener;
    long startTime;
    long lastFrameTime;
    long lastStatsTime;
    StreamStats stats = new StreamStats(this);
    Resolution videoSize = new Resolution(640, 480);
    int state = RecorderState.IDLE;
    /**
     * Cleared by start and set by RtmpCallbackAdapter when the connection comes up while not idle.
     */
    boolean projectionReady = false;
    Resolution screenSize = new Resolution();
    /**
     * Screen size the current virtual display was built for; updateDisplay compares it with
     * screenSize to spot a change.
     */
    Resolution encoderSize = new Resolution();
    RtmpCallback rtmpCallback = new RtmpCallbackAdapter(this);

    private ScreenRecorder() {
    }

    public static ScreenRecorder getInstance() {
        if (instance == null) {
            instance = new ScreenRecorder();
        }
        return instance;
    }

    // Copies the source into the target and rewinds both for reading.
    final void copyBuffer(ByteBuffer source, ByteBuffer target) {
        ((Buffer) target).clear();
        // Reads all of source's remaining bytes; if they exceed target's capacity, put throws
        // BufferOverflowException and neither buffer is flipped.
        target.put(source);
        ((Buffer) target).flip();
        ((Buffer) source).flip();
    }

    /**
     * The three base sizes are always listed. 1280×720 is added as usable for premium users, added
     * flagged premium when shouldShowPrompt is true, and left out otherwise.
     */
    public static SizeList getResolutions() {
        Resolution hd = new Resolution(1280, 720);
        SizeList list = new SizeList();
        list.add(new Resolution(640, 360));
        list.add(new Resolution(640, 480));
        list.add(new Resolution(800, 600));
        if (App.isPremium()) {
            list.add(hd);
        } else if (App.shouldShowPrompt()) {
            hd.premium = true;
            list.add(hd);
        }
        return list;
    }

    /**
     * Falls back to 640x480 when the preference is empty; start parses the WIDTHxHEIGHT string
     * with Resolution.parse.
     */
    public static String getWantedResolution() {
        String resolution = App.getStringPref("wanted_resol");
        return resolution.isEmpty() ? "640x480" : resolution;
    }

    // Waits up to about five seconds for the encoder to become ready.
    private boolean waitForCoder() {
        boolean ready = false;
        // Up to 5000 polls with 1 ms sleeps; real time can run past five seconds because sleep may
        // overshoot, and interruptions are ignored.
        for (int i = 0; i < 5000; i++) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
            }
            if (coderReady) {
                ready = true;
                break;
            }
        }
        return ready;
    }

    /**
     * Width and height follow the current orientation, so updateDisplay reads them again to catch
     * a rotation.
     */
    private void readDisplayMetrics() {
        DisplayMetrics displayMetrics = App.instance.getResources().getDisplayMetrics();
        densityDpi = displayMetrics.densityDpi;
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        screenSize = new Resolution(screenWidth, screenHeight);
    }

    /**
     * encoder.inputSurface must exist, so the encoder must be ready. The display uses screen size,
     * not video size.
     */
    private void createVirtualDisplay() {
        Surface surface = encoder.inputSurface;
        // AUTO_MIRROR copies the default display's content into the encoder surface; with a null
        // handler, displayCallback runs on the calling thread's looper.
        virtualDisplay = mediaProjection.createVirtualDisplay("SeScRe", screenWidth, screenHeight, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, displayCallback, null);
        // Recorded so updateDisplay can tell whether the screen size has changed since.
        encoderSize = screenSize;
    }

    final void releaseVirtualDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }

    /**
     * Must run before start, which needs projectionManager to turn the permission result into a
     * MediaProjection.
     */
    public final Intent createCaptureIntent(Context context) {
        projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        return projectionManager.createScreenCaptureIntent();
    }

    public final void setListener(StatsCallback listener) {
        this.listener = listener;
    }

    /**
     * Always returns true. Afterwards the state is RUNNING, not STREAMING, and no encoder or
     * connection exists yet; resultCode and resultData are the activity result for the intent from
     * createCaptureIntent.
     */
    public final boolean start(int resultCode, Intent resultData) {
        this.resultCode = resultCode;
        this.resultData = resultData;
        rtmpUrl = FacebookManager.getInstance().getStreamUrl();
        projectionReady = false;
        videoSize = Resolution.parse(getWantedResolution());
        audioEnabled = !App.isMuteMic();
        state = RecorderState.RUNNING;
        active = true;
        projectionCallback = new ProjectionCallback(this);
        displayCallback = new VirtualDisplayCallback(this);
        mediaProjection = projectionManager.getMediaProjection(this.resultCode, this.resultData);
        mediaProjection.registerCallback(projectionCallback, null);
        // Reset so values from an earlier session cannot satisfy waitForCoder or match in
        // updateDisplay.
        coderReady = false;
        encoderSize = new Resolution();
        readDisplayMetrics();
        AppService.start();
        return true;
    }

    public final boolean hasRtmpUrl() {
        return rtmpUrl != null && !rtmpUrl.isEmpty();
    }

    /**
     * Opens the RTMP connection; RtmpCallbackAdapter starts the encoder once it is up. Without a
     * URL nothing starts, and the countdown ends the attempt.
     */
    public final void connect() {
        if (hasRtmpUrl()) {
            rtmpJni = new RtmpJni(rtmpUrl, rtmpCallback);
            rtmpJni.start();
        }
    }

    /**
     * The virtual display is created only after the encoder reports ready; then the recorder is
     * streaming. Returns false on timeout or exception.
     */
    public final boolean startEncoder() {
        try {
            // Each call builds a fresh ScreenEncoder; any exception from it or from the display is
            // swallowed and gives false.
            encoder = new ScreenEncoder(this);
            encoder.start();
            // Blocks the calling thread for up to about five seconds.
            if (waitForCoder()) {
                createVirtualDisplay();
                state = RecorderState.STREAMING;
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public final void stop() {
        // Marks the recorder idle first, so a later onConnected in RtmpCallbackAdapter does
        // nothing.
        active = false;
        state = RecorderState.IDLE;
        // mediaProjection is nulled here, so a second stop takes the else branch and stops
        // AppService directly.
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        } else {
            AppService.stop();
        }
    }

    /**
     * Runs when the projection has stopped: frees the display, the encoder and the connection,
     * and stops the service.
     */
    final void release() {
        active = false;
        state = RecorderState.IDLE;
        mediaProjection = null;
        releaseVirtualDisplay();
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
        // rtmpJni is closed but its reference is kept, so getRtmpStatus still asks it for a status
        // afterwards.
        if (rtmpJni != null) {
            rtmpJni.close();
        }
        AppService.stop();
    }

    public final void updateDisplay() {
        readDisplayMetrics();
        // Does anything only while a display and an encoder exist. For example, a change from
        // 1080×1920 to 1920×1080 after rotation rebuilds the display.
        if (virtualDisplay != null && encoder != null) {
            // Cleared first, so waitForCoder below blocks for up to about five seconds until the
            // encoder sets it again.
            coderReady = false;
            if (!screenSize.equals(encoderSize)) {
                waitForCoder();
                releaseVirtualDisplay();
                createVirtualDisplay();
            }
        }
    }

    /**
     * 0 when no connection was ever made; otherwise the status reported by RtmpJni.
     */
    public final int getRtmpStatus() {
        return rtmpJni == null ? 0 : rtmpJni.getStatus();
    }

    public final boolean isIdle() {
        return state == RecorderState.IDLE;
    }

    public final boolean isRunning() {
        return state == RecorderState.RUNNING;
    }

    public final boolean isPaused() {
        return state == RecorderState.PAUSED;
    }

    public final boolean isProjectionReady() {
        return projectionReady;
    }

    public final StreamStats getStats() {
        return stats;
    }
}
