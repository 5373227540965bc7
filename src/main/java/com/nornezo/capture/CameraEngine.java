/*
 * Singleton that runs a Camera2 preview and turns it into circular Bitmaps for a FrameListener.
 * attachListener starts a worker HandlerThread, begins a once-a-second grey placeholder loop and
 * creates a YUV ImageReader. openCamera then opens the device with callbacks on that worker:
 * CameraDeviceCallback creates the session, CameraSessionCallback starts a repeating preview
 * request, and FrameAvailableListener converts each image into a frame. Placeholders stop being
 * sent once a session exists. The package-private fields are the state these callbacks share, and
 * detachListener and closeCamera tear it down.
 */
package com.nornezo.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Shader;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.nornezo.camera.CameraInfo;
import com.nornezo.camera.CameraManager2;
import com.nornezo.media.Resolution;

public final class CameraEngine {
    /**
     * Created lazily by getInstance; release only drops this reference.
     */
    private static CameraEngine instance;
    ImageReader imageReader;
    FrameListener frameListener;
    int sensorRotation;
    /**
     * Uptime in ms of the last converted frame; FrameAvailableListener skips images that arrive
     * within 99 ms of it.
     */
    long lastFrameTime;
    /**
     * Counts converted frames; postBlankFrame resets it each second, so it holds roughly the last
     * second's count.
     */
    int frameCount;
    Surface previewSurface;
    /**
     * Size asked of the ImageReader; CameraDeviceCallback builds no session when it is empty.
     */
    Resolution frameSize = new Resolution(640, 480);
    CameraCaptureSession.StateCallback sessionCallback = new CameraSessionCallback(this);
    CameraDevice cameraDevice;
    CaptureRequest.Builder captureRequestBuilder;
    CameraCaptureSession captureSession;
    /**
     * Plane copy buffers, each width × height bytes (307200 for 640×480); FrameAvailableListener
     * enlarges all three together when the Y plane is bigger.
     */
    byte[] yPlane = new byte[this.frameSize.width * this.frameSize.height];
    byte[] uPlane = new byte[this.frameSize.width * this.frameSize.height];
    byte[] vPlane = new byte[this.frameSize.width * this.frameSize.height];
    private CameraWorkerThread workerThread;
    private Handler workerHandler;
    private CameraInfo cameraInfo;
    private CameraDevice.StateCallback deviceCallback = new CameraDeviceCallback(this);
    private ImageReader.OnImageAvailableListener imageListener = new FrameAvailableListener(this);

    private CameraEngine() {
    }

    /**
     * Draws a white disc of full radius on a width × width canvas, then the image through a
     * clamped shader on a disc smaller by 1/16 of the radius, leaving a white ring. For 240 px:
     * centre 120, image radius 112.5, ring from 112.5 to 120. Taller input shows only its top
     * width × width area.
     */
    public static Bitmap toCircle(Bitmap bitmap) {
        int size = bitmap.getWidth();
        Bitmap output = Bitmap.createBitmap(size, size, bitmap.getConfig());
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Canvas canvas = new Canvas(output);
        float center = size / 2.0f;
        float radius = center;
        Paint circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setAntiAlias(true);
        canvas.drawCircle(center, center, radius, circlePaint);
        Paint shaderPaint = new Paint();
        shaderPaint.setShader(shader);
        shaderPaint.setAntiAlias(true);
        canvas.drawCircle(center, center, radius - (center / 16), shaderPaint);
        return output;
    }

    /**
     * True from the first getInstance until release; it does not tell whether a camera is open.
     */
    public static boolean isActive() {
        return instance != null;
    }

    public static CameraEngine getInstance() {
        if (instance == null) {
            instance = new CameraEngine();
        }
        return instance;
    }

    /**
     * Only forgets the singleton; it neither closes the camera nor quits the worker thread, and
     * the next getInstance builds a fresh engine.
     */
    public static void release() {
        if (instance != null) {
            instance = null;
        }
    }

    final void postBlankFrame() {
        // detachListener may clear the listener and the handler on another thread meanwhile.
        FrameListener listener = frameListener;
        // A placeholder goes out only while no capture session exists and a listener is attached;
        // with a running preview the loop keeps ticking but sends nothing.
        if (!isSessionOpen() && listener != null) {
            Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GRAY);
            Bitmap circle = toCircle(bitmap);
            listener.onFrame(circle);
        }
        // Reset on every tick whether or not a placeholder was sent.
        this.frameCount = 0;
        // The loop reschedules itself through the worker handler; once detachListener nulls the
        // handler, the chain ends.
        Handler handler = workerHandler;
        if (handler != null) {
            handler.postDelayed(new BlankFrameTask(this), 1000L);
        }
    }

    public final void attachListener(FrameListener listener) {
        this.frameListener = listener;
        try {
            this.workerThread = new CameraWorkerThread(this);
            this.workerThread.start();
            Looper workerLooper = this.workerThread.getLooper();
            this.workerHandler = new Handler(workerLooper);
            // The first placeholder is sent synchronously on the calling thread, before the
            // ImageReader exists; later ones come from BlankFrameTask on the worker.
            postBlankFrame();
            // Holds up to three YUV_420_888 images at frameSize, delivered on the worker thread.
            // Any failure in this block is swallowed, leaving the later fields unset.
            this.imageReader = ImageReader.newInstance(this.frameSize.width, this.frameSize.height, ImageFormat.YUV_420_888, 3);
            this.imageReader.setOnImageAvailableListener(this.imageListener, this.workerHandler);
        } catch (Exception e) {
        }
    }

    public final void detachListener() {
        // Cleared first, so callbacks that check it afterwards deliver nothing.
        this.frameListener = null;
        try {
            if (workerHandler != null) {
                // Pending BlankFrameTasks are removed before the looper quits, which ends the
                // placeholder loop. The camera itself is left open; closeCamera does that.
                workerHandler.removeCallbacksAndMessages(null);
                workerHandler.getLooper().quit();
                workerHandler = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * An empty camera id returns without opening anything. Device callbacks run on workerHandler,
     * so attachListener must have run first. If openCamera throws, cameraInfo keeps its previous
     * value.
     */
    public final void openCamera() {
        String cameraId = CameraManager2.getInstance().getCameraId();
        if (cameraId.isEmpty()) {
            return;
        }
        try {
            this.cameraInfo = CameraManager2.getInstance().openCamera(cameraId, this.deviceCallback, this.workerHandler);
        } catch (Exception e) {
        }
        if (this.cameraInfo != null) {
            // sensorRotation is the angle FrameAvailableListener rotates each frame by.
            this.sensorRotation = this.cameraInfo.getDisplayRotation();
        }
    }

    /**
     * Closes the session before its device and nulls both, so isSessionOpen turns false and
     * placeholders resume while the loop is still running.
     */
    public final void closeCamera() {
        try {
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } catch (Exception e) {
        }
    }

    public final boolean isSessionOpen() {
        return captureSession != null;
    }

    /**
     * Refreshes sensorRotation from cameraInfo; before any successful openCamera it does nothing.
     */
    public final void updateRotation() {
        if (cameraInfo != null) {
            this.sensorRotation = cameraInfo.getDisplayRotation();
        }
    }
}
