/*
 * Snapshot that ScreenEncoder's thread fills about once a second through update, from the
 * recorder's counters and the RTMP client's. The fields are public and plain, so a reader on
 * another thread sees whatever the last update wrote.
 */
package com.nornezo.capture;

import com.nornezo.media.Resolution;
import com.nornezo.rtmp.RtmpJni;

/**
 * The numbers StatsListener shows: bitrate in bits per second over the last window, uptime in
 * seconds, bytesSent in bytes. framesQueued counts the packets handed to the RTMP client,
 * framesSent those it wrote; totalFrames the video frames encoded, droppedFrames those dropped.
 */
public final class StreamStats {
    private ScreenRecorder recorder;
    public Resolution resolution = new Resolution();
    public long bitrate;
    public long uptime;
    public long framesSent;
    public long framesQueued;
    public long bytesSent;
    public long totalFrames;
    public long droppedFrames;

    StreamStats(ScreenRecorder recorder) {
        this.recorder = recorder;
    }

    // Closes the byte counters' window: they restart from zero.
    final void update(long now) {
        // The client's counts first, so that none runs ahead of the recorder's.
        RtmpJni jni = recorder.rtmpJni;
        if (jni != null) {
            framesSent = jni.framesSent;
            bytesSent = jni.bytesSent;
            droppedFrames = jni.droppedFrames;
        }
        resolution = recorder.videoSize;
        // Skipped when two updates share a millisecond, which avoids dividing by zero and keeps
        // the previous bitrate. For example, 500,000 bytes over 1000 ms gives 500,000 * 8000 /
        // 1000 = 4,000,000 bits/s.
        if (now > recorder.statsStartTime) {
            bitrate = (recorder.videoByteCount + recorder.audioByteCount) * 8000L / (now - recorder.statsStartTime);
        }
        recorder.videoByteCount = 0;
        recorder.audioByteCount = 0;
        recorder.statsStartTime = now;
        // Whole seconds, truncated: 2,999 ms gives 2.
        uptime = (now - recorder.startTime) / 1000;
        totalFrames = recorder.videoFrameCount;
        // Counts audio and video packets since the encoder started; these counters are not reset
        // here, unlike the byte counters.
        framesQueued = recorder.videoFrameCount + recorder.audioFrameCount;
    }
}
