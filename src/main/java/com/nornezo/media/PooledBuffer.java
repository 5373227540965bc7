/*
 * Pairs a ByteBuffer with a timestamp for passing through BufferPool.
 */
package com.nornezo.media;

import java.nio.ByteBuffer;

public final class PooledBuffer
{
  public long timestamp;
  public ByteBuffer data;

  public PooledBuffer(BufferPool pool) {}
}
