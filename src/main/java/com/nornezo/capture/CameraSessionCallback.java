/*
 * Capture session callback for CameraEngine: once the session is configured it stores it and
 * starts a repeating preview request aimed at the ImageReader surface, with no capture callback.
 */
package com.nornezo.capture;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;

final class CameraSessionCallback extends CameraCaptureSession.StateCallback {
    private CameraEngine engine;

    CameraSessionCallback(CameraEngine eng) {
        this.engine = eng;
    }

    /**
     * A failed configuration leaves captureSession null, so the engine keeps sending grey
     * placeholder frames.
     */
    @Override
    public final void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
    }

    @Override
    public final void onConfigured(CameraCaptureSession session) {
        // Set before the request is built; cleared again if the request below fails, so placeholder
        // frames continue.
        this.engine.captureSession = session;
        try {
            this.engine.captureRequestBuilder = this.engine.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            this.engine.captureRequestBuilder.addTarget(this.engine.previewSurface);
            this.engine.captureSession.setRepeatingRequest(this.engine.captureRequestBuilder.build(), null, null);
        } catch (Exception e) {
            this.engine.captureSession = null;
        }
    }
}
