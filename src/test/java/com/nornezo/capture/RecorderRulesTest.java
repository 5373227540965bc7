package com.nornezo.capture;

import static com.nornezo.capture.GoLiveTest.countdownEnds;
import static com.nornezo.capture.GoLiveTest.notification;
import static com.nornezo.capture.GoLiveTest.overlayShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.nornezo.app.AppService;
import com.nornezo.media.Resolution;
import com.nornezo.rtmp.RtmpJni;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class RecorderRulesTest {
    private ScreenRecorder recorder;
    private AppService service;

    @Before
    public void setUp() throws Exception {
        recorder = GoLiveTest.fresh();
        ShadowSettings.setCanDrawOverlays(true);
        AppService.start();
        service = GoLiveTest.startService();
    }

    @Test
    public void countdownLeavesAPausedStreamAlone() throws Exception {
        recorder.state = RecorderState.STREAMING;
        VirtualDisplayCallback display = new VirtualDisplayCallback(recorder);
        display.onPaused();
        countdownEnds(service);
        assertEquals(RecorderState.PAUSED, recorder.state);
        assertFalse(overlayShows("ERROR!"));
        display.onResumed();
        assertEquals(RecorderState.STREAMING, recorder.state);
    }

    @Test
    public void statsLinesShowTheWindowsBitrateAndLeaveOutZeros() {
        long now = System.currentTimeMillis();
        recorder.videoSize = new Resolution(1280, 720);
        recorder.startTime = now - 65000;
        recorder.statsStartTime = now - 2000;
        recorder.videoByteCount = 200000;
        recorder.audioByteCount = 50000;
        recorder.videoFrameCount = 50;
        recorder.audioFrameCount = 2;
        recorder.rtmpJni = new RtmpJni("rtmp://host/app/name", null);
        recorder.rtmpJni.framesSent = 40;
        recorder.rtmpJni.bytesSent = 2048;
        recorder.rtmpJni.droppedFrames = 3;
        recorder.stats.update(now);
        recorder.listener.onStats();
        assertEquals("1280x720 1.00 Mbps  1:05|40/52  2.0 KB  3/50", notification(service));

        recorder.startTime = now;
        recorder.videoFrameCount = 0;
        recorder.audioFrameCount = 0;
        recorder.rtmpJni = new RtmpJni("rtmp://host/app/name", null);
        recorder.stats.update(now + 1000);
        recorder.listener.onStats();
        assertEquals("1280x720 0 bps  0:01|0/0", notification(service));
    }
}
