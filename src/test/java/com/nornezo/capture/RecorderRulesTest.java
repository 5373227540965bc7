/*
 * Checks recorder and service rules without a server or capture. A fresh ScreenRecorder and a
 * started AppService are set up, and recorder fields are set by hand. The results are read from
 * the recorder state, the service notification and the window list, using GoLiveTest's helpers.
 */
package com.nornezo.capture;

import static com.nornezo.capture.GoLiveTest.countdownEnds;
import static com.nornezo.capture.GoLiveTest.notification;
import static com.nornezo.capture.GoLiveTest.overlayShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import com.nornezo.app.AppService;
import com.nornezo.media.BufferPool;
import com.nornezo.media.PooledBuffer;
import com.nornezo.media.Resolution;
import com.nornezo.rtmp.RtmpJni;
import com.nornezo.widgets.CountdownOverlay;
import com.nornezo.widgets.FadeOverlay;
import com.nornezo.widgets.TimedOverlay;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class RecorderRulesTest {
    private ScreenRecorder recorder;
    private AppService service;

    @Before
    public void setUp() throws Exception {
        recorder = GoLiveTest.fresh();
        ShadowSettings.setCanDrawOverlays(true);
        // AppService.start must queue the service start, since startService picks that intent from
        // the queue to build the service.
        AppService.start();
        service = GoLiveTest.startService();
    }

    @Test
    public void countdownLeavesAPausedStreamAlone() throws Exception {
        recorder.state = RecorderState.STREAMING;
        VirtualDisplayCallback display = new VirtualDisplayCallback(recorder);
        // Pausing the display moves the recorder from STREAMING to PAUSED, and resuming moves it
        // back.
        display.onPaused();
        // The countdown ending while paused neither stops the stream nor shows the error overlay.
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
        // update(now) closes a 2 s window: 200000 + 50000 bytes in 2 s is 125000 bytes/s, or
        // 1,000,000 bit/s, shown as "1.00 Mbps". 65 s since start shows as "1:05", and 40 of 50 +
        // 2 frames sent gives "40/52". 2048 bytes sent shows as "2.0 KB", and 3 dropped of 50
        // video frames gives "3/50".
        recorder.stats.update(now);
        recorder.listener.onStats();
        assertEquals("1280x720 1.00 Mbps  1:05|40/52  2.0 KB  3/50", notification(service));

        recorder.startTime = now;
        recorder.videoFrameCount = 0;
        recorder.audioFrameCount = 0;
        recorder.rtmpJni = new RtmpJni("rtmp://host/app/name", null);
        // No bytes were added since the last update, so the rate is "0 bps" and the time is
        // "0:01". With nothing sent or dropped, the KB and dropped parts are left out.
        recorder.stats.update(now + 1000);
        recorder.listener.onStats();
        assertEquals("1280x720 0 bps  0:01|0/0", notification(service));
    }

    @Test
    public void overlaysShownAgainLeaveNoWindowBehind() {
        CountdownOverlay.show(service, null, 10, 96);
        FadeOverlay.show(service, new TextView(service), new WindowManager.LayoutParams(2038), 9);
        // TimedOverlay is shown twice so that the replaced overlay must not leave its window
        // behind either.
        TimedOverlay.show(service, new TextView(service), 5);
        TimedOverlay.show(service, new TextView(service), 5);
        AppService.stop();
        // The stop request is delivered as start ID 2 so the service shuts down with its overlays.
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        // Advancing the main looper six seconds lets any delayed removals run before the window
        // list is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().isEmpty());
    }

    @Test
    public void pooledBuffersHoldTheWantedSize() {
        BufferPool pool = new BufferPool();
        PooledBuffer small = pool.obtainBuffer(2048);
        pool.recycle(small);
        // A recycled 2048-byte buffer must not be handed out for a 4096 request; it stays pooled
        // and returns for the next 2048 request.
        assertTrue(pool.obtainBuffer(4096).data.capacity() >= 4096);
        assertSame(small, pool.obtainBuffer(2048));
    }
}
