/*
 * Puts one captured preview bitmap into the service's overlay image view; PreviewFrameListener
 * posts it through the service handler.
 */
package com.nornezo.app;

import android.graphics.Bitmap;

final class FrameUpdateRunnable implements Runnable {
    private PreviewFrameListener listener;
    private Bitmap bitmap;

    FrameUpdateRunnable(PreviewFrameListener frameListener, Bitmap bitmap) {
        this.listener = frameListener;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        // The overlay view may be null at this point, in which case the frame is dropped.
        if (null != listener.service.overlayView) {
            listener.service.overlayView.setImageBitmap(this.bitmap);
        }
    }
}
