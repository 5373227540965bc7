/*
 * Runnable that calls CameraEngine.postBlankFrame, which posts the next one a second later.
 */
package com.nornezo.capture;

final class BlankFrameTask implements Runnable {
    private CameraEngine engine;

    BlankFrameTask(CameraEngine eng) {
        this.engine = eng;
    }

    @Override
    public final void run() {
        this.engine.postBlankFrame();
    }
}
