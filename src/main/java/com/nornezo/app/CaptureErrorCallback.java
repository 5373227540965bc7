/*
 * When a countdown finishes, a recorder that is running and not paused is treated as a failed
 * capture start. The recorder is stopped, then the service, and an error message is shown through
 * the service.
 */
package com.nornezo.app;

import com.nornezo.capture.ScreenRecorder;
import com.nornezo.widgets.CountdownListener;

final class CaptureErrorCallback implements CountdownListener {
    private AppService service;

    CaptureErrorCallback(AppService service) {
        this.service = service;
    }

    @Override
    public final void onFinished() {
        if (ScreenRecorder.getInstance().isRunning()) {
            // A paused or stopped recorder is left as it is and no message appears.
            if (!ScreenRecorder.getInstance().isPaused()) {
                ScreenRecorder.getInstance().stop();
                AppService.stop();
                AppService.showMessage(service, "ERROR!", "Cannot start the screen capture!");
            }
        }
    }
}
