/*
 * Checks RtmpJni on its own. A full publish of real H.264 and AAC to the nginx server is confirmed
 * with ffprobe. Chunking, FLV tag bodies and AMF0 encoding are compared byte for byte against
 * hand-built arrays. The callback records events in order, so a test can assert which ones fired.
 */
package com.nornezo.rtmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

public class RtmpJniTest {
    private final List<String> events = new ArrayList<>();
    private final RtmpCallback callback = new RtmpCallback() {
        public void onConnected() { events.add("connected"); }
        public void onDisconnected() { events.add("disconnected"); }
        public void onError() { events.add("error"); }
        public void onData() { events.add("data"); }
    };

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times, 10 ms apart, then asserts once more so a timeout fails the test.
        for (int i = 0; i < 500 && !done.call(); i++) Thread.sleep(10);
        assertTrue(done.call());
    }

    private static byte[] bytes(int... b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) r[i] = (byte) b[i];
        return r;
    }

    private static byte[] read(String name) throws Exception {
        return Files.readAllBytes(Paths.get("src/test/resources/media", name));
    }

    @Test
    public void publishedH264AndAacArriveAsARecordingWithEveryFrame() throws Exception {
        byte[] video = read("video.h264");
        List<byte[]> units = new ArrayList<>();
        for (int i = 0, start = 0; i <= video.length; i++) {
            // Splits the Annex B stream into one unit per frame, at each access unit delimiter:
            // start code 00 00 00 01 followed by NAL type 9. The end of the file closes the last
            // unit.
            if (i == video.length || i > 0 && i + 4 < video.length && video[i] == 0 && video[i + 1] == 0 && video[i + 2] == 0 && video[i + 3] == 1 && video[i + 4] == 9) {
                units.add(Arrays.copyOfRange(video, start, i));
                start = i;
            }
        }
        byte[] audio = read("audio.aac");
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < audio.length; ) {
            // Each ADTS frame holds its 13-bit total length across header bytes 3 to 5. The 7-byte
            // header is cut off, and the next frame starts that length further on.
            int length = (audio[i + 3] & 3) << 11 | (audio[i + 4] & 0xff) << 3 | (audio[i + 5] & 0xff) >> 5;
            frames.add(Arrays.copyOfRange(audio, i + 7, i + length));
            i += length;
        }
        IngestServer server = new IngestServer();
        try {
            RtmpJni jni = new RtmpJni(server.url + "/job4", callback);
            jni.start();
            // Frames are sent only once the connection reports status 2.
            waitFor(() -> jni.getStatus() == 2);
            // The first unit and the two audio config bytes go out with flag 2 before any timed
            // frame, and the first unit is sent again as frame 0.
            jni.send(9, ByteBuffer.wrap(units.get(0)), 0, 2);
            jni.send(8, ByteBuffer.wrap(bytes(0x12, 0x08)), 0, 2);
            for (int v = 0, a = 0; v < units.size() || a < frames.size(); ) {
                // Interleaves by timestamp. Video runs at 40 ms per unit, and audio at 1024
                // samples per frame at 44100 Hz, so audio frame 1 is at 1024000/44100 = 23 ms. A
                // video unit goes first when its time isn't later than the next audio frame's.
                if (a == frames.size() || v < units.size() && v * 40 <= a * 1024000L / 44100) {
                    // Byte 10 is the NAL header after the delimiter's 4-byte start code, header
                    // and one payload byte, plus the next 4-byte start code. Type 7, an SPS, there
                    // marks a key frame.
                    boolean key = (units.get(v)[10] & 0x1f) == 7;
                    jni.send(9, ByteBuffer.wrap(units.get(v)), v++ * 40, key ? 1 : 0);
                } else {
                    jni.send(8, ByteBuffer.wrap(frames.get(a)), a++ * 1024000L / 44100, 0);
                }
            }
            int frameCount = units.size() + frames.size();
            // The wait expects exactly the units plus the frames, so the two flagged config sends
            // aren't counted.
            waitFor(() -> jni.framesSent == frameCount);
            jni.close();
            // Waiting for the stream name in the access log lets the server finish the session
            // before ffprobe reads the recording.
            waitFor(() -> server.accessLog().contains("job4"));
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries",
                    "stream=codec_name,nb_read_frames", "-of", "csv=p=0", server.recording("job4").getPath()).start();
            List<String> streams = new ArrayList<>();
            new BufferedReader(new InputStreamReader(probe.getInputStream())).lines().forEach(streams::add);
            assertEquals(Arrays.asList("h264," + units.size(), "aac," + frames.size()), streams);
            // close must fire no disconnect or error event.
            assertEquals(Arrays.asList("connected"), events);
        } finally {
            server.stop();
        }
    }
    @Test
    public void messagesGoInChunksWithTheExtendedTimeInEach() throws Exception {
        RtmpJni jni = new RtmpJni("rtmp://host/app/name", callback);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        jni.out = wire;
        jni.outChunkSize = 4096;
        byte[] body = new byte[9000];
        body[8999] = 7;
        // Sends a 9000-byte message on chunk stream 6, type 9, message stream 1. Its timestamp
        // 0x1000000 doesn't fit 24 bits, so the header carries 0xffffff and the full time follows
        // in 4 extended bytes.
        jni.writeMessage(6, 9, 0x1000000, 1, ByteBuffer.wrap(body));
        byte[] b = wire.toByteArray();
        // 9000 bytes in 4096-byte chunks is 4096 + 4096 + 808, three chunks. They need one 16-byte
        // first header (1 basic, 11 message and 4 extended bytes) and two 5-byte continuation
        // headers.
        assertEquals(9000 + 16 + 2 * 5, b.length);
        assertArrayEquals(bytes(6, 0xff, 0xff, 0xff, 0, 0x23, 0x28, 9, 1, 0, 0, 0, 1, 0, 0, 0), Arrays.copyOf(b, 16));
        // Each continuation header is 0xc6, format 3 on chunk stream 6, and repeats the extended
        // time 01 00 00 00.
        assertArrayEquals(bytes(0xc6, 1, 0, 0, 0), Arrays.copyOfRange(b, 16 + 4096, 16 + 4096 + 5));
        jni.in = new DataInputStream(new ByteArrayInputStream(b));
        jni.inChunkSize = 4096;
        // Reading the same bytes back with the same chunk size must give the type and the whole
        // body, including its last byte.
        RtmpPacket m = jni.readMessage();
        assertEquals(9, m.type);
        assertArrayEquals(body, m.payload.array());
    }

    @Test
    public void annexBBecomesAvcTagBodiesAndAacGetsItsHeader() {
        ByteBuffer config = ByteBuffer.wrap(bytes(0, 0, 0, 1, 0x67, 0x42, 0xc0, 0x0b, 0xd9, 0, 0, 1, 0x68, 0xcb, 0x83));
        // The SPS and PPS become a sequence header: 0x17 0 and a zero composition time, then
        // version 1 and the SPS's profile, compatibility and level bytes. After those come 0xff
        // for 4-byte lengths, 0xe1 for one SPS, and each parameter set with a 2-byte length.
        assertArrayEquals(bytes(0x17, 0, 0, 0, 0, 1, 0x42, 0xc0, 0x0b, 0xff, 0xe1, 0, 5, 0x67, 0x42, 0xc0, 0x0b, 0xd9, 1, 0, 3, 0x68, 0xcb, 0x83),
                RtmpJni.videoBody(config, false, true).array());
        ByteBuffer key = ByteBuffer.wrap(bytes(0, 0, 0, 1, 9, 0x10, 0, 0, 0, 1, 0x67, 1, 0, 0, 1, 0x68, 2, 0, 0, 1, 6, 5, 0, 0, 0, 1, 0x65, 0xaa));
        // In a key frame the delimiter, SPS and PPS are dropped. The other NAL units get 4-byte
        // length prefixes after 0x17 1 and a zero composition time.
        assertArrayEquals(bytes(0x17, 1, 0, 0, 0, 0, 0, 0, 2, 6, 5, 0, 0, 0, 2, 0x65, 0xaa), RtmpJni.videoBody(key, true, false).array());
        // A non-key frame starts with 0x27, and 3-byte start codes are found as well.
        assertArrayEquals(bytes(0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, 7), RtmpJni.videoBody(ByteBuffer.wrap(bytes(0, 0, 1, 0x41, 7)), false, false).array());
        // AAC data gets 0xaf, then 0 for the config or 1 for a raw frame.
        assertArrayEquals(bytes(0xaf, 0, 0x12, 0x08), RtmpJni.audioBody(ByteBuffer.wrap(bytes(0x12, 0x08)), true).array());
        assertArrayEquals(bytes(0xaf, 1, 0x21), RtmpJni.audioBody(ByteBuffer.wrap(bytes(0x21)), false).array());
    }

    @Test
    public void amfValuesRoundTrip() {
        Map<String, Object> object = new LinkedHashMap<>();
        object.put("app", "live");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Object v : new Object[]{"connect", 1, object, null}) RtmpJni.writeAmf(b, v);
        // The AMF0 layout is: string marker 2 with a 2-byte length; number marker 0 with an 8-byte
        // double, 1.0 being 3ff0 and six zero bytes; object marker 3 with length-prefixed keys,
        // ended by 0 0 9; and null marker 5.
        assertArrayEquals(bytes(2, 0, 7, 'c', 'o', 'n', 'n', 'e', 'c', 't', 0, 0x3f, 0xf0, 0, 0, 0, 0, 0, 0,
                3, 0, 3, 'a', 'p', 'p', 2, 0, 4, 'l', 'i', 'v', 'e', 0, 0, 9, 5), b.toByteArray());
        ByteBuffer r = ByteBuffer.wrap(b.toByteArray());
        // Reading back gives the number as the Double 1.0, and the object compares equal as a map.
        assertEquals(Arrays.asList("connect", 1.0, object, null), Arrays.asList(RtmpJni.readAmf(r), RtmpJni.readAmf(r), RtmpJni.readAmf(r), RtmpJni.readAmf(r)));
    }
}
