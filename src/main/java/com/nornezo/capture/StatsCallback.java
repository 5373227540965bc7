/*
 * Called on ScreenEncoder's thread, not the main thread, right after each stats update.
 */
package com.nornezo.capture;

/**
 * Told about once a second while the recorder streams; the numbers are in ScreenRecorder.getStats.
 */
public interface StatsCallback {
    void onStats();
}
