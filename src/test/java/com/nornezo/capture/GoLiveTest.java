/*
 * Runs the whole go-live path under Robolectric against a real nginx RTMP server. The path covers
 * Facebook sign-in and the stream URL, the go-live screen, and the system's capture grant through
 * a proxied IMediaProjection. It continues to AppService with its overlay and notification, and
 * ends with ScreenRecorder publishing to the server. setUp points "rtmp.ingest" at the server and
 * feeds the mic and AAC encoder. Each test ends the stream one way and checks that the recorder
 * and the service both stop. tearDown stops the recorder first, and stops the server even when
 * that fails.
 */
package com.nornezo.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.internal.CallbackManagerImpl;
import com.nornezo.App;
import com.nornezo.app.AppService;
import com.nornezo.app.GoliveActivity;
import com.nornezo.app.MainActivity;
import com.nornezo.billing.FacebookManager;
import com.nornezo.media.Resolution;
import com.nornezo.rtmp.IngestServer;
import com.nornezo.widgets.CountdownListener;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import nornezo.live.screen.stream.social.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class GoLiveTest {
    private IngestServer server;
    private IMediaProjectionCallback system;
    private ScreenRecorder recorder;
    private AppService service;

    @Before
    public void setUp() throws Exception {
        // Singletons are cleared before each test so no recorder or sign-in state leaks in from
        // the last one.
        recorder = fresh();
        server = new IngestServer();
        // countdownStopsAStreamThatNeverCameUp overrides this value with a socket of its own that
        // never answers.
        System.setProperty("rtmp.ingest", server.url);
        ShadowSettings.setCanDrawOverlays(true);
        // A device's mic gives 1024 samples each 23 ms; its AAC encoder takes them in one buffer.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                try {
                    Thread.sleep(23);
                } catch (InterruptedException e) {
                }
                // Each read waits 23 ms and reports the whole requested size, so audio arrives at
                // a steady pace.
                return size;
            }
        });
        // Each encoder input is copied straight to the output, with 2048-byte buffers both ways.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> out.put(in)));
    }

    @After
    public void tearDown() throws Exception {
        App.premiumUnlocked = false;
        try {
            recorder.stop();
            // Idling runs whatever the stop left queued on the main looper before the server goes
            // away.
            idle();
        } finally {
            server.stop();
        }
    }

    /**
     * Sets the private static "instance" of both classes to null by reflection, so the getInstance
     * call below builds a new recorder.
     */
    static ScreenRecorder fresh() throws Exception {
        for (Class<?> c : new Class<?>[]{ScreenRecorder.class, FacebookManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        return ScreenRecorder.getInstance();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times, 10 ms apart, for about five seconds. The main looper is idled on
        // each pass so work that background threads post there also runs, and the final assert
        // fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.call());
    }

    static AppService startService() {
        Intent intent;
        // Started-service intents queue up in order, and ones for other services are skipped until
        // AppService's.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!String.valueOf(intent.getComponent()).contains("AppService"));
        // The service is started with start ID 1; assertStopped later delivers start ID 2.
        return Robolectric.buildService(AppService.class, intent).create().startCommand(0, 1).get();
    }

    static boolean overlayShows(String text) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        ArrayList<View> found = new ArrayList<>();
        // Searches the views of every window that overlays added, matching by text.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return !found.isEmpty();
    }

    static String notification(AppService service) {
        // Notification 2445 carries custom RemoteViews. Applying them into a throwaway layout
        // gives real views, whose title and text are joined as "title|text".
        View v = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2445).contentView.apply(service, new FrameLayout(service));
        return ((TextView) v.findViewById(R.id.title)).getText() + "|" + ((TextView) v.findViewById(R.id.text)).getText();
    }

    private static String videoId() {
        String url = FacebookManager.getInstance().getStreamUrl();
        // The last path segment of the stream URL is the stream name, which the server uses to
        // name its recording and in its access log.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private static int flvTags(File flv, int type) throws Exception {
        byte[] b = Files.readAllBytes(flv.toPath());
        int n = 0;
        // Walks the FLV tags. The 9-byte file header and the first 4-byte previous-tag size put
        // the first tag at 13. Each tag takes an 11-byte header, its data size from bytes 1–3, and
        // a 4-byte trailer, hence 15 plus the size. Example: a 300-byte tag at 13 moves the next
        // look to 328. Type 8 counts audio tags and type 9 counts video tags.
        for (int i = 13; i + 11 <= b.length; i += 15 + ((b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | b[i + 3] & 0xff)) {
            if (b[i] == type) n++;
        }
        return n;
    }

    // Signs in, fetches the stream URL, sets the go-live screen and presses "Go live"; the system
    // grants the capture and starts the service.
    private void goLive(Consumer<GoliveActivity> settings) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FacebookManager.getInstance().logIn(main);
        Intent account = new Intent().putExtra("id", "u1").putExtra("name", "Ann");
        for (int i = 0; i < 2; i++) {
            FacebookManager.getInstance().onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), Activity.RESULT_OK, account);
        }
        // Sign-in completes asynchronously, so the test waits for it; the stream URL is waited for
        // the same way.
        waitFor(() -> FacebookManager.getInstance().isLoggedIn());
        main.findViewById(R.id.main_stream_on_timeline_button).performClick();
        waitFor(() -> FacebookManager.getInstance().getStreamUrl() != null);
        GoliveActivity golive = Robolectric.buildActivity(GoliveActivity.class).setup().get();
        settings.accept(golive);
        idle();
        golive.findViewById(R.id.golive_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(golive).getNextStartedActivityForResult();
        // Pressing "Go live" must ask for screen capture with request code 13.
        assertEquals(13, request.requestCode);
        Binder token = new Binder();
        // The proxy acts as the system's projection. A one-argument call passing an
        // IMediaProjectionCallback stores that callback, and "stop" calls its onStop. asBinder
        // returns the token, and every other method returns true, 0 or null by its return type.
        Object projection = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMediaProjection.class}, (p, m, a) -> {
            if (a != null && a.length == 1 && a[0] instanceof IMediaProjectionCallback) system = (IMediaProjectionCallback) a[0];
            if (m.getName().equals("stop")) system.onStop();
            return m.getName().equals("asBinder") ? token : m.getReturnType() == boolean.class ? (Object) true : m.getReturnType() == int.class ? (Object) 0 : null;
        });
        // Attaching the proxy makes queryLocalInterface on the token return it, so the projection
        // is used in-process rather than through IPC.
        token.attachInterface((IMediaProjection) projection, IMediaProjection.class.getName());
        shadowOf(golive).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token));
        // Handing back the grant finishes the go-live screen and starts AppService. The service
        // goes to the foreground with notification 2445 and shows the stop hint overlay.
        assertTrue(golive.isFinishing());
        service = startService();
        assertEquals(2445, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(overlayShows("Pull the bar to stop."));
    }

    // What the countdown overlay calls at zero (it counts down in wall-clock seconds).
    static void countdownEnds(AppService service) throws Exception {
        // overlayListener is private, hence the reflection, and idling afterwards runs any
        // main-thread work that onFinished queued.
        Field f = AppService.class.getDeclaredField("overlayListener");
        f.setAccessible(true);
        ((CountdownListener) f.get(service)).onFinished();
        idle();
    }

    private void assertStopped() throws Exception {
        // A stopped stream means the recorder is idle with no encoder and RTMP status 3. The stop
        // request queued for AppService is then delivered as start ID 2, after which the service
        // must have stopped itself.
        waitFor(() -> recorder.isIdle() && recorder.getRtmpStatus() == 3 && recorder.encoder == null);
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void goLiveStreamsTheMicAndOutlivesTheCountdown() throws Exception {
        goLive(golive -> { });
        waitFor(() -> recorder.state == RecorderState.STREAMING);
        // More than 20 audio tags in the server's recording show that mic data reaches the server.
        waitFor(() -> flvTags(server.recording(videoId()), 8) > 20);
        // Ending the countdown once the stream is live must leave it streaming.
        countdownEnds(service);
        assertEquals(RecorderState.STREAMING, recorder.state);
        // The expected text is 800x600, a kbps rate and an elapsed time under a minute, then
        // frames sent over frames counted and KB sent.
        waitFor(() -> notification(service).matches("800x600 [\\d.]+ kbps  0:\\d\\d\\|\\d+/\\d+  [\\d.]+ KB"));

        // Turning to landscape and passing the new configuration to the service must resize the
        // encoder to the new display size.
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(service.getResources().getConfiguration());
        DisplayMetrics turned = App.instance.getResources().getDisplayMetrics();
        assertTrue(turned.widthPixels > turned.heightPixels);
        assertEquals(new Resolution(turned.widthPixels, turned.heightPixels), recorder.encoderSize);
    }

    @Test
    public void countdownStopsAStreamThatNeverCameUp() throws Exception {
        // This socket accepts the publisher's connection but never answers, so the stream can't
        // come up.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("rtmp.ingest", "rtmp://127.0.0.1:" + silent.getLocalPort() + "/live");
            goLive(golive -> { });
            Socket publisher = silent.accept();
            countdownEnds(service);
            // The countdown ending before streaming began shows the error overlay and stops
            // everything.
            assertTrue(overlayShows("Cannot start the screen capture!"));
            assertStopped();
            publisher.setSoTimeout(5000);
            // 1537 bytes is the RTMP handshake's version byte plus its 1536-byte first packet.
            // Reading to the end shows the client sent only that before closing.
            assertEquals(1537, publisher.getInputStream().readAllBytes().length);
        }
    }

    @Test
    public void notificationStopEndsTheStream() throws Exception {
        goLive(golive -> { });
        waitFor(() -> recorder.state == RecorderState.STREAMING);
        // Opening MainActivity with action "stop_stream" must end the stream.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("action", "stop_stream")).create();
        idle();
        assertStopped();
        // Waiting for the stream name in the access log shows the server logged the session after
        // the stop.
        waitFor(() -> server.accessLog().contains(videoId()));
    }

    @Test
    public void stopBroadcastEndsTheStream() throws Exception {
        goLive(golive -> { });
        waitFor(() -> recorder.state == RecorderState.STREAMING);
        // Sends the broadcast straight to the service's stopStreamListener receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(service, AppService.stopStreamListener.class));
        idle();
        assertStopped();
    }

    @Test
    public void droppedConnectionEndsTheStream() throws Exception {
        goLive(golive -> { });
        waitFor(() -> recorder.state == RecorderState.STREAMING);
        // Stopping the server drops the connection, and the recorder must notice and stop on its
        // own. tearDown's second stop still completes because listFiles gives null once the
        // directory is gone.
        server.stop();
        assertStopped();
    }

    @Test
    public void chosenResolutionSizesTheEncoderAndMutedMicSendsNothing() throws Exception {
        MediaFormat[] video = new MediaFormat[1];
        // The video encoder writes no output and only keeps the MediaFormat it is configured with,
        // so the chosen size can be read.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(512, 512, new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                video[0] = format;
            }
        }));
        App.premiumUnlocked = true;
        // Premium with the first main_front_spinner entry gives 640x360, and the mute switch
        // silences the mic.
        goLive(golive -> {
            ((Spinner) golive.findViewById(R.id.main_front_spinner)).setSelection(0);
            ((Switch) golive.findViewById(R.id.golive_mute_switch)).setChecked(true);
        });
        waitFor(() -> recorder.state == RecorderState.STREAMING);
        assertEquals(640, video[0].getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(360, video[0].getInteger(MediaFormat.KEY_HEIGHT));
        // With the video encoder producing nothing and the mic muted, not one byte may have gone
        // out after 300 ms.
        Thread.sleep(300);
        assertEquals(0, recorder.rtmpJni.bytesSent);
    }
}
