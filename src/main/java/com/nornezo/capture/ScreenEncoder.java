/*
 * Encoder thread of ScreenRecorder. run sets up the H.264 codec and its input surface and resets
 * the recorder's counters and clock. When audio is on, it also starts the AAC codec and a
 * MicReader. The loop then feeds mic buffers in, drains both codecs into recorder.rtmpJni, and
 * updates stats each second. release clears running from another thread, and the finally block
 * stops the mic and frees the codecs and surface however the loop ended.
 */
package com.nornezo.capture;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.nornezo.media.BufferPool;
import com.nornezo.media.PooledBuffer;

import java.nio.ByteBuffer;

/**
 * Encodes the virtual display to H.264 through inputSurface and, when audio is enabled, the mic
 * to AAC (44.1 kHz mono), and hands every output buffer to the RTMP client. Once the codecs run,
 * each pass of the loop sets coderReady; it also reports the stats about once a second.
 */
final class ScreenEncoder extends Thread {
    // AudioSpecificConfig of AAC LC, 44.1 kHz, one channel: 00010 0100 0001 000.
    private static final byte[] AAC_CONFIG = {0x12, 0x08};
    /**
     * Set before videoCodec.start and so before coderReady is first set; it stays null until then.
     */
    Surface inputSurface;
    /**
     * Shared with MicReader: the mic thread offers filled buffers, and this thread polls them and
     * recycles them.
     */
    BufferPool pool = new BufferPool();
    /**
     * Microsecond time base from System.nanoTime. MicReader adds sample time to it, and drain
     * subtracts it from every presentationTimeUs to get FLV milliseconds.
     */
    long baseUs;
    private ScreenRecorder recorder;
    private MediaCodec videoCodec;
    private MediaCodec audioCodec;
    private MicReader mic;
    /**
     * volatile because release writes it from another thread.
     */
    private volatile boolean running = true;
    /**
     * One BufferInfo reused by every drain call; only this thread touches it.
     */
    private MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    ScreenEncoder(ScreenRecorder recorder) {
        super("ScreenEncoder");
        this.recorder = recorder;
    }

    @Override
    public final void run() {
        try {
            int width = recorder.videoSize.width;
            int height = recorder.videoSize.height;
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // Four bits per pixel per second: 1280x720, for example, gives 3,686,400 bits/s.
            format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            // A key frame every two seconds, 60 frames at 30 fps, which also bounds how long
            // RtmpJni drops video after a backlog.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            videoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = videoCodec.createInputSurface();
            videoCodec.start();
            // Taken after the video codec starts and before the mic thread exists, so the first
            // audio buffers are stamped close to 0 ms.
            baseUs = System.nanoTime() / 1000;
            // The counters restart here, so each run of the encoder reports from zero, and
            // statsStartTime opens the first bitrate window.
            long now = System.currentTimeMillis();
            recorder.startTime = now;
            recorder.statsStartTime = now;
            recorder.lastStatsTime = now;
            recorder.videoFrameCount = 0;
            recorder.audioFrameCount = 0;
            recorder.videoByteCount = 0;
            recorder.audioByteCount = 0;
            if (recorder.audioEnabled) {
                MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
                audio.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audio.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
                audioCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                audioCodec.configure(audio, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                audioCodec.start();
                // The codec's own config buffer says the same; it is skipped in drain.
                recorder.rtmpJni.send(8, ByteBuffer.wrap(AAC_CONFIG), 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                mic = new MicReader(this);
                mic.start();
            }
            while (running) {
                // Written on every pass; the first write comes only after the codecs and the mic
                // thread have started.
                recorder.coderReady = true;
                if (audioCodec != null) {
                    feedAudio();
                    // Audio is drained without waiting so it never holds up video. The video drain
                    // waits up to 10 ms, which paces the loop when nothing is ready.
                    drain(audioCodec, 8, 0);
                }
                drain(videoCodec, 9, 10000);
                now = System.currentTimeMillis();
                // Measured from the last update: with lastStatsTime 10,000, a pass at 10,999 skips
                // and one at 11,000 updates, so updates run about a second apart.
                if (now - recorder.lastStatsTime >= 1000) {
                    recorder.lastStatsTime = now;
                    recorder.stats.update(now);
                    // Read once into a local so a listener cleared by another thread between the
                    // check and the call cannot be called through null.
                    StatsCallback listener = recorder.listener;
                    if (listener != null) {
                        listener.onStats();
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // The mic thread may still be blocked in read; it sees the flag after its current
            // buffer and releases its AudioRecord itself.
            if (mic != null) {
                mic.running = false;
            }
            releaseCodec(videoCodec);
            releaseCodec(audioCodec);
            if (inputSurface != null) {
                inputSurface.release();
            }
        }
    }

    /**
     * Ends the loop and waits for the codecs to be freed.
     */
    final void release() {
        running = false;
        try {
            // Waits at most one second; if the thread is still freeing codecs, release returns
            // anyway, and an interrupt ends the wait quietly.
            join(1000);
        } catch (InterruptedException e) {
        }
    }

    /**
     * stop then release; an exception from one codec is swallowed so the other codec and the
     * surface are still freed.
     */
    private void releaseCodec(MediaCodec codec) {
        try {
            if (codec != null) {
                codec.stop();
                codec.release();
            }
        } catch (Exception e) {
        }
    }

    // Moves the mic's buffers into the codec; a buffer with no free codec input is dropped.
    private void feedAudio() {
        PooledBuffer b;
        while ((b = pool.pollBuffer()) != null) {
            // Waits up to 10 ms for a free codec input slot.
            int index = audioCodec.dequeueInputBuffer(10000);
            if (index >= 0) {
                ByteBuffer input = audioCodec.getInputBuffer(index);
                // The queued size is input.limit(), so this relies on copyBuffer leaving the limit
                // at the end of the copied bytes.
                recorder.copyBuffer(b.data, input);
                audioCodec.queueInputBuffer(index, 0, input.limit(), b.timestamp, 0);
            }
            // Recycled whether it was queued or dropped, so the pool gets every buffer back.
            pool.recycle(b);
        }
    }

    // Sends every finished output buffer, waiting up to timeoutUs for the first one. FLV
    // timestamps are milliseconds since baseUs.
    private void drain(MediaCodec codec, int type, long timeoutUs) {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, timeoutUs);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
            // The other negative codes, a changed output format or changed output buffers, carry
            // no data, so the loop asks again.
            if (index < 0) {
                continue;
            }
            boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            // Empty buffers, such as a bare end-of-stream flag, are released without being sent.
            if (info.size > 0 && !(config && type == 8)) {
                ByteBuffer data = codec.getOutputBuffer(index);
                // Limit before position, so the new position never lies beyond the old limit,
                // which would throw.
                data.limit(info.offset + info.size);
                data.position(info.offset);
                // A presentation time of baseUs + 1,500,000 gives 1500 ms; anything before baseUs
                // is clamped to 0.
                long time = Math.max(0, (info.presentationTimeUs - baseUs) / 1000);
                // Only non-config buffers count as frames and bytes; a video config buffer is sent
                // but not counted.
                if (!config && type == 9) {
                    recorder.videoFrameCount++;
                    recorder.videoByteCount += info.size;
                    recorder.lastVideoTime = time;
                } else if (!config) {
                    recorder.audioFrameCount++;
                    recorder.audioByteCount += info.size;
                    recorder.lastAudioTime = time;
                }
                // flags go through unchanged; RtmpJni reads bit 1 as a key frame and bit 2 as
                // codec config.
                recorder.rtmpJni.send(type, data, time, info.flags);
            }
            codec.releaseOutputBuffer(index, false);
            // After the first buffer, no more waiting: ready buffers are taken until
            // INFO_TRY_AGAIN_LATER returns at once.
            timeoutUs = 0;
        }
    }
}
