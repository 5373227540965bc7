/*
 * Publishes FLV-wrapped H.264 and AAC over RTMP using plain Java sockets. start sets status 1 and
 * launches an RtmpWorker, which calls runWorker. There, open connects and negotiates the publish;
 * then RtmpReader runs readLoop while the worker drains the queue that send fills from the encoder
 * thread. writeMessage is synchronized because the worker and the reader, which answers pings,
 * both write to out. finish is the only way to status 3 and fires at most one callback.
 */
package com.nornezo.rtmp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The RTMP publisher, in Java under the name its callers use. RtmpWorker connects to
 * rtmp://host[:port]/app/name, does the handshake, connect, createStream and publish(name, "live"),
 * then sends the queued packets in chunks of 4096 bytes, while RtmpReader reads the server's
 * messages. Status: 0 not started, 1 connecting, 2 publishing, 3 closed.
 */
public final class RtmpJni {
  public volatile long framesSent;
  public volatile long bytesSent;
  public volatile long droppedFrames;
  DataInputStream in;
  OutputStream out;
  /**
   * Both start at RTMP's default of 128. inChunkSize changes when the server sends Set Chunk Size,
   * and outChunkSize changes after the client announces its own.
   */
  int inChunkSize = 128;
  int outChunkSize = 128;
  private String url;
  private RtmpCallback callback;
  private Socket socket = new Socket();
  /**
   * volatile because the worker, the reader, close and the encoder thread's send all read or write
   * it.
   */
  private volatile int status;
  private int streamId;
  /**
   * True at first, so video starts with a key frame; set again on every drop, so the inter frames
   * depending on a dropped frame are dropped too.
   */
  private boolean waitKey = true;
  /**
   * Partial message state per chunk stream id. It is touched by one thread at a time: the worker
   * during open, then RtmpReader, which starts only after open.
   */
  private Map<Integer, RtmpPacket> chunkStreams = new HashMap<>();
  /**
   * Unbounded. The backlog limit in send applies to video alone, so audio is always queued while
   * publishing.
   */
  private LinkedBlockingQueue<RtmpPacket> queue = new LinkedBlockingQueue<>();

  public RtmpJni(String url, RtmpCallback callback) {
    this.url = url;
    this.callback = callback;
  }

  /**
   * A failed connection reports onError; once published, a broken one onDisconnected.
   */
  static void runWorker(RtmpJni jni) {
    try {
      // A close during connecting also makes open throw, but finish then finds status 3 and
      // reports nothing.
      jni.open();
    } catch (Exception e) {
      jni.finish(0);
      return;
    }
    // Started only after open, so during the handshake and commands the worker alone reads the
    // socket.
    new RtmpReader(jni).start();
    jni.callback.onConnected();
    try {
      // Ends when status leaves 2, through close or the reader's finish; the 100 ms poll notices
      // that even when no packets arrive.
      while (jni.status == 2) {
        RtmpPacket p = jni.queue.poll(100, TimeUnit.MILLISECONDS);
        if (p != null) {
          // Taken from the payload, so bytesSent counts FLV bodies, not chunk headers;
          // writeMessage does not move the position.
          int size = p.payload.remaining();
          // Video on chunk stream 6 and audio on 4, apart from commands on 3 and control on 2.
          jni.writeMessage(p.type == 9 ? 6 : 4, p.type, p.timestamp, jni.streamId, p.payload);
          // Byte 1, the AVC or AAC packet type, is 0 for a sequence header, which is no frame.
          if (p.payload.get(1) == 1) {
            jni.framesSent++;
          }
          jni.bytesSent += size;
        }
      }
    } catch (Exception e) {
      // A write failure reports onDisconnected, unless the connection has already ended.
      jni.finish(1);
    }
  }

  public final int getStatus() {
    return status;
  }

  public final void start() {
    // Set before the worker exists, so open's final check sees 3 if close came first.
    status = 1;
    new RtmpWorker(this).start();
  }

  /**
   * Ends the connection with no callback; queued packets are dropped.
   */
  public final void close() {
    // -1 matches no branch in finish, so no callback fires.
    finish(-1);
  }

  /**
   * Queues one encoder output buffer while publishing. flags are MediaCodec's: 1 key frame, 2
   * codec config (the SPS and PPS, or the AudioSpecificConfig), which is sent as the sequence
   * header. Video data is Annex-B. Past a backlog of 100 packets, video frames are dropped up to
   * the next key frame that finds a shorter one.
   */
  public final void send(int type, ByteBuffer data, long timestamp, int flags) {
    // Buffers arriving outside status 2 are discarded, config buffers included.
    if (status != 2) {
      return;
    }
    boolean key = (flags & 1) != 0;
    boolean config = (flags & 2) != 0;
    if (type == 9 && !config) {
      if (key) {
        waitKey = false;
      }
      // With 101 packets queued, even a key frame clears waitKey only to set it again and is
      // dropped; video resumes at the first key frame that finds 100 or fewer.
      if (waitKey || queue.size() > 100) {
        waitKey = true;
        droppedFrames++;
        return;
      }
    }
    RtmpPacket p = new RtmpPacket(this);
    p.type = type;
    p.timestamp = timestamp;
    // A config packet is marked as key as well.
    p.keyFrame = key || config;
    // Both body builders copy the bytes, so the codec may reuse its buffer as soon as send
    // returns.
    p.payload = type == 9 ? videoBody(data, key, config) : audioBody(data, config);
    queue.add(p);
  }

  /**
   * FLV video tag body: 0x17 (key frame, AVC) or 0x27 (inter frame), the AVC packet type (0
   * sequence header, 1 NAL units) and a composition time of 0. A config buffer becomes an
   * AVCDecoderConfigurationRecord of its SPS and PPS; a frame's NAL units get 4-byte lengths,
   * with parameter sets and access unit delimiters left out.
   */
  static ByteBuffer videoBody(ByteBuffer data, boolean key, boolean config) {
    // Consumes all of data's remaining bytes.
    byte[] b = new byte[data.remaining()];
    data.get(b);
    ByteArrayOutputStream body = new ByteArrayOutputStream(b.length + 32);
    body.write(key || config ? 0x17 : 0x27);
    body.write(config ? 0 : 1);
    write24(body, 0);
    byte[] sps = null;
    byte[] pps = null;
    int start = -1;
    // Runs to i == b.length inclusive, so the last unit, which has no start code after it, is
    // still written out.
    for (int i = 0; i <= b.length; i++) {
      // Only three-byte start codes are matched. For 00 00 00 01 65 AA 00 00 01 41 BB, the units
      // are 65 AA and 41 BB, each written as a 4-byte length of 2 followed by its bytes.
      boolean startCode = i + 2 < b.length && b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1;
      if (!startCode && i < b.length) {
        continue;
      }
      // Zeros before a start code belong to it (00 00 00 01), not to the unit before.
      int end = i;
      while (start >= 0 && end > start && b[end - 1] == 0) {
        end--;
      }
      if (start >= 0 && end > start) {
        byte[] nal = Arrays.copyOfRange(b, start, end);
        // The low five bits give the NAL type: 7 SPS, 8 PPS, 9 access unit delimiter.
        int nalType = nal[0] & 0x1f;
        if (nalType == 7) {
          sps = nal;
        } else if (nalType == 8) {
          pps = nal;
        } else if (!config && nalType != 9) {
          write32(body, nal.length);
          body.write(nal, 0, nal.length);
        }
      }
      // The next unit starts after the three code bytes; i += 2 plus the loop's increment skips
      // past them.
      start = i + 3;
      i += 2;
    }
    // A config buffer must hold both an SPS and a PPS; if either is missing, it stays null and the
    // write below throws.
    if (config) {
      // Version 1, profile, compatibility and level from the SPS, 4-byte lengths, one SPS, one PPS.
      body.write(1);
      // Bytes 1 to 3 of the SPS are profile_idc, the constraint flags and level_idc.
      body.write(sps, 1, 3);
      // 0xFF is six reserved bits plus a length size of 4 minus one; 0xE1 is three reserved bits
      // plus a count of 1.
      body.write(0xFF);
      body.write(0xE1);
      // write(int) keeps the low 8 bits, so these two writes give a big-endian 16-bit length.
      body.write(sps.length >> 8);
      body.write(sps.length);
      body.write(sps, 0, sps.length);
      body.write(1);
      body.write(pps.length >> 8);
      body.write(pps.length);
      body.write(pps, 0, pps.length);
    }
    return ByteBuffer.wrap(body.toByteArray());
  }

  /**
   * FLV audio tag body: 0xAF (AAC; the rate, size and channel bits are fixed for AAC), the AAC
   * packet type (0 AudioSpecificConfig, 1 raw frame), then the data.
   */
  static ByteBuffer audioBody(ByteBuffer data, boolean config) {
    ByteBuffer body = ByteBuffer.allocate(data.remaining() + 2);
    body.put((byte) 0xAF);
    body.put((byte) (config ? 0 : 1));
    // put consumes data; flip then sets the limit to the written length and the position to 0 for
    // the worker.
    body.put(data);
    body.flip();
    return body;
  }

  private static void write24(ByteArrayOutputStream b, int v) {
    // Only the low 8 bits of each shift are written: 0x123456 gives 12 34 56.
    b.write(v >> 16);
    b.write(v >> 8);
    b.write(v);
  }

  private static void write32(ByteArrayOutputStream b, long v) {
    b.write((int) (v >> 24));
    // The high byte, then the low three; the int cast keeps the low 32 bits.
    write24(b, (int) v);
  }

  // AMF0: number 0, string 2, object 3 (ended by an empty key and 9), null 5.
  static void writeAmf(ByteArrayOutputStream b, Object v) {
    if (v instanceof Number) {
      b.write(0);
      // The double's bits go out big-endian, upper word first: 1.0 is 3F F0 followed by six zero
      // bytes.
      long bits = Double.doubleToLongBits(((Number) v).doubleValue());
      write32(b, bits >> 32);
      write32(b, bits);
    } else if (v instanceof String) {
      b.write(2);
      writeString(b, (String) v);
    } else if (v instanceof Map) {
      b.write(3);
      for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
        // Keys must be Strings or the cast throws. Entries go out in map order, which is why open
        // builds its parameters in a LinkedHashMap.
        writeString(b, (String) e.getKey());
        writeAmf(b, e.getValue());
      }
      // 00 00 09: an empty key of length 0, then the object-end marker.
      write24(b, 9);
    } else {
      // Anything else, null included, becomes AMF null.
      b.write(5);
    }
  }

  private static void writeString(ByteArrayOutputStream b, String s) {
    byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
    // The length is the UTF-8 byte count, written big-endian, not the char count.
    b.write(bytes.length >> 8);
    b.write(bytes.length);
    b.write(bytes, 0, bytes.length);
  }

  // Also reads booleans and ECMA arrays (8, an object with a count first); other types give null.
  static Object readAmf(ByteBuffer b) {
    // The type byte is read signed; markers of 0x80 and above come out negative and give null.
    int type = b.get();
    if (type == 0) {
      // ByteBuffer reads big-endian by default, matching AMF.
      return b.getDouble();
    } else if (type == 1) {
      return b.get() != 0;
    } else if (type == 2) {
      return readString(b);
    } else if (type == 3 || type == 8) {
      if (type == 8) {
        // The ECMA array's count is read and ignored; the end marker ends it as for an object.
        b.getInt();
      }
      Map<String, Object> map = new HashMap<>();
      while (true) {
        String key = readString(b);
        // Peeks at the next byte without consuming it; only an empty key followed by 9 ends the
        // map.
        if (key.isEmpty() && b.get(b.position()) == 9) {
          b.get();
          return map;
        }
        map.put(key, readAmf(b));
      }
    }
    return null;
  }

  private static String readString(ByteBuffer b) {
    // & 0xffff reads the length as unsigned, so 0x8000 to 0xFFFF stay positive.
    byte[] s = new byte[b.getShort() & 0xffff];
    b.get(s);
    return new String(s, StandardCharsets.UTF_8);
  }

  private void open() throws IOException {
    // The name is all that follows the app, a query included.
    int hostStart = url.indexOf("://") + 3;
    int appStart = url.indexOf('/', hostStart);
    int nameStart = url.indexOf('/', appStart + 1);
    String host = url.substring(hostStart, appStart);
    int port = 1935;
    int colon = host.indexOf(':');
    if (colon >= 0) {
      port = Integer.parseInt(host.substring(colon + 1));
      host = host.substring(0, colon);
    }
    // 10-second connect timeout. No read timeout is set, so each await blocks until the server
    // answers or the socket is closed.
    socket.connect(new InetSocketAddress(host, port), 10000);
    in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    out = socket.getOutputStream();
    handshake();
    // Set Chunk Size (type 1) with 4096, sent while outChunkSize is still 128; its 4-byte body
    // fits one chunk. The field changes only after, so later messages use the size the server was
    // just told.
    writeMessage(2, 1, 0, 0, ByteBuffer.allocate(4).putInt(0, 4096));
    outChunkSize = 4096;
    Map<String, Object> params = new LinkedHashMap<>();
    params.put("app", url.substring(appStart + 1, nameStart));
    params.put("flashVer", "FMLE/3.0");
    // The URL up to, but not including, the slash before the name.
    params.put("tcUrl", url.substring(0, nameStart));
    writeCommand(0, "connect", 1, params);
    await("_result", 1);
    writeCommand(0, "createStream", 2, (Object) null);
    // createStream's _result holds the name, transaction id, a null command object and the stream
    // id, so index 3 is the id as a double.
    streamId = ((Double) await("_result", 2).get(3)).intValue();
    // Sent on the new stream with transaction 0 and a null command object.
    writeCommand(streamId, "publish", 0, null, url.substring(nameStart + 1), "live");
    Map<?, ?> info = (Map<?, ?>) await("onStatus", 0).get(3);
    // Shares the lock with finish, so a close cannot land between the check and the move to 2, and
    // a status of 3 is never overwritten.
    synchronized (this) {
      if (status != 1 || !"NetStream.Publish.Start".equals(info.get("code"))) {
        throw new IOException("publish: " + info.get("code"));
      }
      status = 2;
    }
  }

  // C0 (version 3) and C1 (time, four zero bytes, random bytes); C2 echoes S1.
  private void handshake() throws IOException {
    // One array carries C0 and C1, sent in a single write.
    byte[] c1 = new byte[1537];
    new Random().nextBytes(c1);
    // Bytes 0 to 8 are zeroed before the version byte is set.
    Arrays.fill(c1, 0, 9, (byte) 0);
    c1[0] = 3;
    out.write(c1);
    out.flush();
    // S0 must carry version 3.
    if (in.readUnsignedByte() != 3) {
      throw new IOException("handshake");
    }
    byte[] s1 = new byte[1536];
    in.readFully(s1);
    // S1 goes straight back as C2 before S2 is read; S2 is then read into the same array and
    // ignored.
    out.write(s1);
    out.flush();
    in.readFully(s1);
  }

  private void writeCommand(int stream, String name, double transaction, Object... args) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    writeAmf(b, name);
    writeAmf(b, transaction);
    for (Object arg : args) {
      writeAmf(b, arg);
    }
    // Commands go as AMF0 command messages, type 20, on chunk stream 3 with time 0.
    writeMessage(3, 20, 0, stream, ByteBuffer.wrap(b.toByteArray()));
  }

  // Reads up to the command with this name and transaction id; an _error fails.
  private List<Object> await(String name, double transaction) throws IOException {
    while (true) {
      List<Object> command = readCommand();
      if ("_error".equals(command.get(0))) {
        throw new IOException("_error");
      }
      // command.get(1) is a Double from readAmf, and the boxed transaction equals it when the
      // values match. Commands matching neither check are skipped.
      if (name.equals(command.get(0)) && command.get(1).equals(transaction)) {
        return command;
      }
    }
  }

  /**
   * The next AMF0 command, as its values. On the way, Set Chunk Size (1) is applied and a ping
   * request (user control 6) is answered (7); other messages are skipped.
   */
  final List<Object> readCommand() throws IOException {
    while (true) {
      RtmpPacket m = readMessage();
      ByteBuffer b = m.payload;
      if (m.type == 1) {
        // The top bit is masked off.
        inChunkSize = b.getInt() & 0x7fffffff;
      } else if (m.type == 4 && b.getShort() == 6) {
        writeMessage(2, 4, 0, 0, ByteBuffer.allocate(6).putShort(0, (short) 7).putInt(2, b.getInt()));
      } else if (m.type == 20) {
        List<Object> command = new ArrayList<>();
        while (b.hasRemaining()) {
          // Values are read until the payload ends; readAmf returns Double, Boolean, String, Map
          // or null.
          command.add(readAmf(b));
        }
        return command;
      }
    }
  }

  /**
   * Reads chunks until one completes a message. A chunk stream keeps the last header's type, time
   * field and length, and the message being put together; a time field of 0xFFFFFF means a 4-byte
   * extended time follows every header of that stream. Timestamps are not needed, so not kept.
   */
  final RtmpPacket readMessage() throws IOException {
    while (true) {
      int first = in.readUnsignedByte();
      int fmt = first >> 6;
      int csid = first & 0x3f;
      // 0 means one more byte plus 64, giving ids 64 to 319; 1 means two bytes, low byte first,
      // plus 64.
      if (csid == 0) {
        csid = 64 + in.readUnsignedByte();
      } else if (csid == 1) {
        csid = 64 + in.readUnsignedByte() + in.readUnsignedByte() * 256;
      }
      RtmpPacket s = chunkStreams.get(csid);
      if (s == null) {
        s = new RtmpPacket(this);
        chunkStreams.put(csid, s);
      }
      // For formats 2 and 3, the length is the capacity of the last payload on this stream, that
      // is, the previous message's length.
      int length = s.payload == null ? 0 : s.payload.capacity();
      if (fmt < 3) {
        s.timestamp = read24();
      }
      if (fmt < 2) {
        length = read24();
        s.type = in.readUnsignedByte();
      }
      if (fmt == 0) {
        // Format 0's message stream id is read and dropped.
        in.readInt();
      }
      if (s.timestamp == 0xFFFFFF) {
        in.readInt();
      }
      // A new buffer starts only when the last one is full or there is none, so continuation
      // chunks append to the message in progress.
      if (s.payload == null || !s.payload.hasRemaining()) {
        s.payload = ByteBuffer.allocate(length);
      }
      // A 300-byte message at inChunkSize 128 arrives as 128, 128 and 44 bytes, the third
      // completing it.
      int n = Math.min(inChunkSize, s.payload.remaining());
      in.readFully(s.payload.array(), s.payload.position(), n);
      s.payload.position(s.payload.position() + n);
      if (!s.payload.hasRemaining()) {
        RtmpPacket m = new RtmpPacket(this);
        m.type = s.type;
        // The returned packet takes over the full array. The stream's buffer has nothing
        // remaining, so the next chunk on this id allocates a new one.
        m.payload = ByteBuffer.wrap(s.payload.array());
        return m;
      }
    }
  }

  private int read24() throws IOException {
    return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
  }

  /**
   * One message in chunks of outChunkSize: a type 0 header (time, length, type, little-endian
   * stream id), then type 3 headers. A time from 0xFFFFFF on goes in an extended time after
   * every header.
   */
  final synchronized void writeMessage(int csid, int type, long time, int stream, ByteBuffer body) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream(body.remaining() + 64);
    int length = body.remaining();
    boolean extended = time >= 0xFFFFFF;
    int offset = 0;
    // do/while, so an empty body still gets its one header.
    do {
      // Format 0 bits are zero, so the first byte is the chunk stream id itself; callers use ids
      // 2, 3, 4 and 6, which fit one byte.
      if (offset == 0) {
        b.write(csid);
        write24(b, extended ? 0xFFFFFF : (int) time);
        write24(b, length);
        b.write(type);
        // reverseBytes puts the message stream id little-endian, as RTMP needs.
        write32(b, Integer.reverseBytes(stream));
      } else {
        // 0xC0 marks format 3: a continuation chunk with no header fields.
        b.write(0xC0 | csid);
      }
      if (extended) {
        write32(b, time);
      }
      // A 10,000-byte body at 4096 goes out as 4096, 4096 and 1808 bytes, with a one-byte header
      // before each of the last two.
      int n = Math.min(outChunkSize, length - offset);
      // Reads the backing array without moving the body's position, so the caller's buffer is
      // untouched; the body must be array-backed.
      b.write(body.array(), body.arrayOffset() + body.position() + offset, n);
      offset += n;
    } while (offset < length);
    // The whole message is built first and written under the lock, so a ping reply from the reader
    // never lands between its chunks.
    b.writeTo(out);
    out.flush();
  }

  // After the publish, an onStatus or a close from the server ends it.
  final void readLoop() {
    try {
      while (true) {
        // Other commands are read and ignored.
        Object name = readCommand().get(0);
        if ("onStatus".equals(name) || "close".equals(name)) {
          finish(2);
          return;
        }
      }
    } catch (Exception e) {
      // A read failure, including the socket closed by finish, lands here; finish then does
      // nothing if the status is already 3.
      finish(1);
    }
  }

  // The first end reports how: 0 an error, 1 a disconnection, 2 the server ended the publish.
  private void finish(int how) {
    synchronized (this) {
      // Checked and set under the lock, so when two threads end the connection at once, only one
      // reports.
      if (status == 3) {
        return;
      }
      status = 3;
    }
    try {
      // Closing the socket unblocks the reader's and the worker's socket I/O, so both threads end.
      socket.close();
    } catch (IOException e) {
    }
    if (how == 0) {
      callback.onError();
    } else if (how == 1) {
      callback.onDisconnected();
    } else if (how == 2) {
      callback.onData();
    }
  }
}
