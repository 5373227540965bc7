package com.nornezo.capture;

import android.os.Handler;
import android.os.Looper;

import com.nornezo.rtmp.RtmpCallback;

/**
 * A connect marks the projection ready and, on the main thread, starts the encoder, unless the
 * recorder is idle. Disconnect, error and data callbacks all stop it.
 */
final class RtmpCallbackAdapter implements RtmpCallback {
    private ScreenRecorder recorder;

    RtmpCallbackAdapter(ScreenRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onConnected() {
        if (!recorder.isIdle()) {
            recorder.projectionReady = true;
            new Handler(Looper.getMainLooper()).post(new EncoderStartTask(recorder));
        }
    }

    @Override
    public final void onDisconnected() {
        recorder.stop();
    }

    @Override
    public final void onError() {
        recorder.stop();
    }

    @Override
    public final void onData() {
        recorder.stop();
    }
}
