package com.nornezo.rtmp;

import java.nio.ByteBuffer;

/**
 * Carries one payload with its type, timestamp and key-frame flag.
 */
class RtmpPacket {
  boolean keyFrame;
  int type;
  long timestamp;
  ByteBuffer payload;

  RtmpPacket(RtmpJni jni) {}
}
