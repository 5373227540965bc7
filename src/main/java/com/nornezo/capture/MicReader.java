/*
 * Capture thread started by ScreenEncoder when audio is on. It fills pool buffers from an
 * AudioRecord and offers them for feedAudio to move into the AAC codec. It does this until running
 * is cleared or a read fails, then stops and releases the AudioRecord.
 */
package com.nornezo.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.nornezo.media.PooledBuffer;

/**
 * Reads the mic as 16-bit mono PCM at 44.1 kHz, 1024 samples (one AAC frame, 2048 bytes) a
 * buffer, into the encoder's pool. Each buffer's timestamp counts its samples from baseUs.
 */
final class MicReader extends Thread {
    /**
     * volatile because ScreenEncoder clears it from its own thread when it finishes.
     */
    volatile boolean running = true;
    private ScreenEncoder encoder;

    MicReader(ScreenEncoder encoder) {
        super("MicReader");
        this.encoder = encoder;
    }

    @Override
    public final void run() {
        int min = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The internal buffer is at least 8192 bytes, four reads of 2048, even when the device
        // minimum is smaller.
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 8192));
        try {
            record.startRecording();
            long samples = 0;
            while (running) {
                PooledBuffer b = encoder.pool.obtainBuffer(2048);
                int n = record.read(b.data, 2048);
                // A zero or negative count, which is an error code from read, ends the loop.
                if (n <= 0) {
                    break;
                }
                b.data.limit(n);
                // samples times a million is computed in long before dividing. After 44100
                // samples, for example, the timestamp is baseUs + 1,000,000, one second on. n/2
                // because each 16-bit sample takes two bytes.
                b.timestamp = encoder.baseUs + samples * 1000000L / 44100;
                samples += n / 2;
                // A buffer the pool will not take is recycled and its audio lost, but samples has
                // already advanced, so later timestamps keep real time.
                if (!encoder.pool.offer(b)) {
                    encoder.pool.recycle(b);
                }
            }
            record.stop();
        } catch (Exception e) {
        }
        record.release();
    }
}
