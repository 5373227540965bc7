/*
 * Posted task that starts the recorder's encoder, unless the recorder has stopped between the post
 * and the run.
 */
package com.nornezo.capture;

/**
 * Runs on the main thread, whose looper the virtual display's callbacks need.
 */
final class EncoderStartTask implements Runnable {
    private ScreenRecorder recorder;

    EncoderStartTask(ScreenRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void run() {
        if (recorder.isRunning()) {
            recorder.startEncoder();
        }
    }
}
