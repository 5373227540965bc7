/*
 * Plain int constants held in ScreenRecorder.state. VirtualDisplayCallback moves that state only
 * between STREAMING and PAUSED.
 */
package com.nornezo.capture;

/**
 * The values of ScreenRecorder.state. RUNNING lasts from start until the encoder and the virtual
 * display are up; STREAMING then, and PAUSED while the system pauses the virtual display.
 */
final class RecorderState {
    static final int IDLE = 0;
    static final int RUNNING = 1;
    static final int STREAMING = 2;
    static final int PAUSED = 3;
}
