/*
 * Named HandlerThread whose looper runs CameraEngine's camera and image callbacks.
 */
package com.nornezo.capture;

import android.os.HandlerThread;

final class CameraWorkerThread extends HandlerThread {
    public CameraWorkerThread(CameraEngine eng) {
        super("Cambit.Helper");
    }

    @Override
    public final void run() {
        super.run();
    }
}
