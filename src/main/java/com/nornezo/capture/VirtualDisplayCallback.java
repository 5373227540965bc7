/*
 * Moves ScreenRecorder.state between STREAMING and PAUSED as the system pauses and resumes the
 * display. Any other state is left alone, so a pause during RUNNING or after a stop is ignored.
 */
package com.nornezo.capture;

import android.hardware.display.VirtualDisplay;

/**
 * A streaming recorder counts as paused while the system pauses its virtual display.
 */
final class VirtualDisplayCallback extends VirtualDisplay.Callback {
    private ScreenRecorder recorder;

    VirtualDisplayCallback(ScreenRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onPaused() {
        if (recorder.state == RecorderState.STREAMING) {
            recorder.state = RecorderState.PAUSED;
        }
    }

    @Override
    public final void onResumed() {
        if (recorder.state == RecorderState.PAUSED) {
            recorder.state = RecorderState.STREAMING;
        }
    }
}
