/*
 * Robolectric tests of the camera bubble that AppService lays over other apps. Each test starts
 * the service with a "begin" intent, moves the camera thread and main looper forward with idle,
 * and checks the overlay view, its image and the CameraEngine session. Custom shadows let a test
 * feed its own Image to the reader and capture the pixel array that the conversion produces. App
 * flags, AppService.running and the CameraEngine singleton outlive a single test, so setUp resets
 * them and tearDown stops the service with "cease".
 */
package com.nornezo.app;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.nornezo.App;
import com.nornezo.camera.CameraManager2Test;
import com.nornezo.capture.CameraEngine;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraBubbleTest {
    private AppService service;

    @Before
    public void setUp() {
        // Premium is needed for any bubble, as noBubbleWithoutPremium shows.
        App.premiumUnlocked = true;
        App.setCameraRecording(true);
        AppService.running = false;
        // CameraEngine is a singleton, so it is released here and each test starts without the
        // previous test's camera state.
        CameraEngine.release();
        // The bubble is a window drawn over other apps, which Android permits only with this
        // setting.
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(AppService.class).create().get();
    }

    @After
    public void tearDown() {
        // Stops the camera and removes the bubble, as rotationTurnsPreviewAndStopRemovesBubble
        // checks, so nothing carries into the next test.
        send("cease");
    }

    private void send(String action) {
        // Actions are built as "nornezo.hdlivescreenstream.<action>.service", for example with
        // "begin" or "cease"; the flags 0 and start id 1 are fixed.
        service.onStartCommand(new Intent("nornezo.hdlivescreenstream." + action + ".service"), 0, 1);
    }

    /** Lets time pass, then runs what is due on the camera thread and on the main thread. */
    private void idle(long ms) {
        // Moves the main clock first so delayed posts come due, then drains the camera worker's
        // looper, then the main looper again for anything the worker posted back; without that
        // last step, results handed to the main thread would not show yet.
        shadowMainLooper().idleFor(Duration.ofMillis(ms));
        // The handler is private to CameraEngine and is read by its field name, so renaming that
        // field breaks every test that idles.
        Handler worker = ReflectionHelpers.getField(CameraEngine.getInstance(), "workerHandler");
        shadowOf(worker.getLooper()).idle();
        shadowMainLooper().idle();
    }

    private List<View> windowViews() {
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // The shadow lists the views added to the window manager, which is how the tests see
        // whether the bubble is on screen.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private Bitmap bubbleImage() {
        BitmapDrawable image = (BitmapDrawable) service.overlayView.getDrawable();
        // Null when the bubble has no drawable yet; the cast assumes that any drawable set on it
        // is a BitmapDrawable.
        return image == null ? null : image.getBitmap();
    }

    private void touch(int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and the position vary.
        service.overlayView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static boolean sessionOpen() {
        return CameraEngine.getInstance().isSessionOpen();
    }

    /** The camera's reader hands out the frame the test sets. */
    @Implements(ImageReader.class)
    public static class FrameSource extends ShadowImageReader {
        /**
         * Static, so it carries over between tests; a test using this shadow sets it before a
         * frame is pulled.
         */
        static Image next;

        @Implementation
        protected Image acquireLatestImage() {
            // Returns the same object on every call, null included, until next is changed.
            return next;
        }
    }

    /** Keeps the colours of the latest bitmap made from a pixel array. */
    @Implements(Bitmap.class)
    public static class Pixels extends ShadowLegacyBitmap {
        /**
         * Only this createBitmap overload is recorded; a bitmap made any other way leaves last
         * unchanged.
         */
        static int[] last;

        @Implementation
        protected static Bitmap createBitmap(DisplayMetrics metrics, int[] colors, int offset, int stride, int width, int height, Bitmap.Config config) {
            // The array passed in is kept as the reference, so the test reads the converter's
            // output as it was handed over.
            last = colors;
            return ShadowLegacyBitmap.createBitmap(metrics, colors, offset, stride, width, height, config);
        }
    }

    /** A 640x480 YUV frame from a device that pads its rows to rowStride bytes. */
    private static class Frame extends Image {
        final Plane[] planes;
        boolean closed;

        Frame(int rowStride, byte[]... bytes) {
            // There is one plane per byte array, so Frame(704) with no arrays has no planes at
            // all.
            planes = new Plane[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes[i]);
                // Plane 0 is Y with one byte per pixel; the other planes step two bytes per
                // sample, as interleaved chroma does.
                int pixelStride = i == 0 ? 1 : 2;
                planes[i] = new Plane() {
                    public int getRowStride() { return rowStride; }
                    public int getPixelStride() { return pixelStride; }
                    public ByteBuffer getBuffer() { return buffer; }
                };
            }
        }

        public int getFormat() { return ImageFormat.YUV_420_888; }
        /**
         * The size is fixed at 640x480 whatever the buffers hold, so a short or missing plane only
         * shows up when the converter reads it.
         */
        public int getWidth() { return 640; }
        public int getHeight() { return 480; }
        public long getTimestamp() { return 0; }
        public int getTransform() { return 0; }
        public int getScalingMode() { return 0; }
        public Plane[] getPlanes() { return planes; }
        /**
         * Records the close so a test can check that the frame was handed back.
         */
        public void close() { closed = true; }
    }

    @Test
    public void bubbleShowsPlaceholderEverySecondUntilSessionIsUp() {
        // Registers a back-facing camera "0" with sensor orientation 90 and a single 640x480 size.
        CameraManager2Test.addCamera("0", LENS_FACING_BACK, 90, "640x480");
        send("begin");
        assertTrue(windowViews().contains(service.overlayView));
        // idle(0) runs only the work already queued, and that is enough for the session to open.
        idle(0);
        assertTrue(sessionOpen());
        idle(1000);
        // With the session open but no frame delivered, no placeholder is drawn even after a
        // second.
        assertNull(bubbleImage());

        // Once the session is closed, the bubble falls back to a placeholder within a second, 240
        // pixels wide.
        CameraEngine.getInstance().closeCamera();
        idle(1000);
        Bitmap placeholder = bubbleImage();
        assertEquals(240, placeholder.getWidth());
        idle(1000);
        // A second later the placeholder is a different bitmap, so it is redrawn each second
        // rather than reused.
        assertNotSame(placeholder, bubbleImage());
    }

    @Test
    @Config(shadows = {FrameSource.class, Pixels.class})
    public void paddedRowsConvertInPlaceAndAFailedFrameGoesBack() {
        send("begin");
        idle(100);
        ImageReader reader = ReflectionHelpers.getField(CameraEngine.getInstance(), "imageReader");
        ImageReader.OnImageAvailableListener frames = ReflectionHelpers.getField(CameraEngine.getInstance(), "imageListener");
        // No byte arrays means no planes, so the conversion cannot succeed; the listener must
        // still close the image, or the reader runs out of images it may hand out.
        Frame broken = new Frame(704);
        FrameSource.next = broken;
        frames.onImageAvailable(reader);
        assertTrue(broken.closed);

        // Each row's Y is half its number, its padding white; grey chroma.
        byte[] y = new byte[704 * 480];
        // Filling everything with 255 first leaves only the last 64 bytes of each 704-byte row
        // white once the 640 pixels are written.
        Arrays.fill(y, (byte) 255);
        for (int row = 0; row < 480; row++) {
            Arrays.fill(y, row * 704, row * 704 + 640, (byte) (row / 2));
        }
        // 240 chroma rows serve 480 Y rows, and one array backs both the U and V planes; 128 is
        // neutral chroma, so the output is grey with equal red, green and blue.
        byte[] uv = new byte[704 * 240];
        Arrays.fill(uv, (byte) 128);
        FrameSource.next = new Frame(704, y, uv, uv);
        idle(100);
        frames.onImageAvailable(reader);
        // 0xEF is 239, and row/2 gives that Y only for source rows 478 and 479, so the sampled
        // pixel comes from the frame's last rows; if the 64 padding bytes of each row were read as
        // pixels, the values would shift or turn white (0xFF).
        assertEquals(0xFFEFEFEF, Pixels.last[239 * 240]);
    }

    @Test
    public void noBubbleWithoutPremium() {
        App.premiumUnlocked = false;
        send("begin");
        // Without premium the service makes no bubble view and never starts the camera engine.
        assertNull(service.overlayView);
        assertFalse(CameraEngine.isActive());
    }

    @Test
    public void dragMovesBubbleAndTapTogglesCamera() {
        CameraManager2Test.addCamera("0", LENS_FACING_BACK, 90, "640x480");
        send("begin");
        idle(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.overlayView.getLayoutParams();
        int x = params.x;
        int y = params.y;
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // The drag moves by (+30, -10), and the bubble's layout position must follow it exactly.
        touch(MotionEvent.ACTION_MOVE, 130, 90);
        touch(MotionEvent.ACTION_UP, 130, 90);
        params = (WindowManager.LayoutParams) service.overlayView.getLayoutParams();
        assertEquals(x + 30, params.x);
        assertEquals(y - 10, params.y);
        // A drag ends without toggling the camera, so the session stays open.
        assertTrue(sessionOpen());

        touch(MotionEvent.ACTION_DOWN, 130, 90);
        // A tap (down and up at the same spot) closes the session at once; reopening needs idle(0)
        // because opening runs through the loopers.
        touch(MotionEvent.ACTION_UP, 130, 90);
        assertFalse(sessionOpen());
        touch(MotionEvent.ACTION_DOWN, 130, 90);
        touch(MotionEvent.ACTION_UP, 130, 90);
        idle(0);
        assertTrue(sessionOpen());
    }

    @Test
    public void rotationTurnsPreviewAndStopRemovesBubble() {
        CameraManager2Test.addCamera("0", LENS_FACING_BACK, 90, "640x480");
        send("begin");
        idle(0);
        // The sensor's 90 degrees with the display still at rotation 0.
        assertEquals(90, (int) ReflectionHelpers.getField(CameraEngine.getInstance(), "sensorRotation"));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        service.onConfigurationChanged(new Configuration());
        // After the display turns to 90 degrees the stored value becomes 0, matching 90 minus 90.
        assertEquals(0, (int) ReflectionHelpers.getField(CameraEngine.getInstance(), "sensorRotation"));

        View bubble = service.overlayView;
        send("cease");
        // cease closes the session, clears overlayView and removes the view from the window
        // manager.
        assertFalse(sessionOpen());
        assertNull(service.overlayView);
        assertFalse(windowViews().contains(bubble));
    }
}
