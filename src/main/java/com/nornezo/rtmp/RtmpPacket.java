package com.nornezo.rtmp;

import java.nio.ByteBuffer;

/**
 * Carries one payload with its type, timestamp and key-frame flag. Outgoing packets hold an FLV
 * tag body (type 9 video, 8 audio); RtmpJni also keeps one per incoming chunk stream, whose
 * timestamp then holds the last header's 24-bit time field.
 */
class RtmpPacket {
  boolean keyFrame;
  int type;
  long timestamp;
  ByteBuffer payload;

  RtmpPacket(RtmpJni jni) {}
}
