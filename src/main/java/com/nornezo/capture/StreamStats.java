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
        ScreenRecorder r = recorder;
        // The client's counts first, so that none runs ahead of the recorder's.
        RtmpJni jni = r.rtmpJni;
        if (jni != null) {
            framesSent = jni.framesSent;
            bytesSent = jni.bytesSent;
            droppedFrames = jni.droppedFrames;
        }
        resolution = r.videoSize;
        if (now > r.statsStartTime) {
            bitrate = (r.videoByteCount + r.audioByteCount) * 8000L / (now - r.statsStartTime);
        }
        r.videoByteCount = 0;
        r.audioByteCount = 0;
        r.statsStartTime = now;
        uptime = (now - r.startTime) / 1000;
        totalFrames = r.videoFrameCount;
        framesQueued = r.videoFrameCount + r.audioFrameCount;
    }
}
