/*
 * Ties the media projection's end to ScreenRecorder.release, so one path does the cleanup however
 * the capture stops.
 */
package com.nornezo.capture;

import android.media.projection.MediaProjection;

/**
 * The projection's end, whether ScreenRecorder.stop or the system ended it, releases the stream.
 */
final class ProjectionCallback extends MediaProjection.Callback {
    private ScreenRecorder recorder;

    ProjectionCallback(ScreenRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onStop() {
        recorder.release();
    }
}
