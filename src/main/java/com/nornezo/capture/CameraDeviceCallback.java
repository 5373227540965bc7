/*
 * Device state callback for CameraEngine. On open it stores the device and starts a capture
 * session whose only output is the engine's ImageReader surface. On disconnect or error it closes
 * the device and clears the engine's reference, so isSessionOpen and later steps no longer see it.
 */
package com.nornezo.capture;

import android.hardware.camera2.CameraDevice;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

final class CameraDeviceCallback extends CameraDevice.StateCallback {
    private CameraEngine engine;

    CameraDeviceCallback(CameraEngine eng) {
        this.engine = eng;
    }

    @Override
    public final void onDisconnected(CameraDevice cameraDevice) {
        cameraDevice.close();
        this.engine.cameraDevice = null;
    }

    @Override
    public final void onError(CameraDevice cameraDevice, int i) {
        cameraDevice.close();
        this.engine.cameraDevice = null;
    }

    @Override
    public final void onOpened(CameraDevice device) {
        this.engine.cameraDevice = device;
        // A session is built only when the frame size is non-empty. Any exception, such as a null
        // imageReader after detachListener, is swallowed, so no session exists and grey
        // placeholder frames continue.
        if (this.engine.cameraDevice != null && !this.engine.frameSize.isEmpty()) {
            try {
                // The ImageReader surface is the session's only output. Session callbacks run on
                // the current thread's looper.
                this.engine.previewSurface = this.engine.imageReader.getSurface();
                this.engine.cameraDevice.createCaptureSession(Arrays.asList(this.engine.previewSurface), this.engine.sessionCallback, new Handler(Looper.myLooper()));
            } catch (Exception e) {
            }
        }
    }
}
