/*
 * Receives each circular Bitmap CameraEngine produces, from the camera or the grey placeholder.
 */
package com.nornezo.capture;

import android.graphics.Bitmap;

public interface FrameListener {
    void onFrame(Bitmap bitmap);
}
