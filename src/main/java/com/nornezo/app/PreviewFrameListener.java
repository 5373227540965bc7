/*
 * Receives preview frames and, only while AppService.running is set, posts each one to the service
 * handler in a FrameUpdateRunnable; frames arriving at other times are dropped.
 */
package com.nornezo.app;

import android.graphics.Bitmap;

import com.nornezo.capture.FrameListener;

final class PreviewFrameListener implements FrameListener {
    final AppService service;

    PreviewFrameListener(AppService service) {
        this.service = service;
    }

    @Override
    public final void onFrame(Bitmap image) {
        if (AppService.running) {
            service.handler.post(new FrameUpdateRunnable(this, image));
        }
    }
}
