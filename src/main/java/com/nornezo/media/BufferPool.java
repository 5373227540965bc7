/*
 * Hands out direct ByteBuffers wrapped in PooledBuffers and reuses recycled ones by capacity.
 * Separately, it queues up to 99 PooledBuffers through offer and pollBuffer. obtainBuffer and
 * recycle share the capacity map under one lock, while offer, pollBuffer and size use only the
 * queue.
 */
package com.nornezo.media;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class BufferPool
{
  private ArrayBlockingQueue<PooledBuffer> freeBuffers = new ArrayBlockingQueue<>(99);
  private Map<Integer, PooledBuffer> buffersBySize = new TreeMap<>();

  private Object lock = new Object();

  public final PooledBuffer pollBuffer()
  {
    try {
      // Waits at most one microsecond, and returns null when the queue stays empty or the wait is
      // interrupted.
      return freeBuffers.poll(1, TimeUnit.MICROSECONDS);
    }
    catch (Exception e) { return null; }
  }

  public final PooledBuffer obtainBuffer(int wanted)
  {
    PooledBuffer b;
    synchronized (lock) {
      b = null;

      // Reuse the first pooled buffer with a capacity of at least the wanted size.
      try {
        // TreeMap iterates in ascending capacity, so the first match is the smallest buffer that
        // fits.
        Iterator<Map.Entry<Integer, PooledBuffer>> it = buffersBySize.entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry<Integer, PooledBuffer> e = it.next();
          if (e.getKey() >= wanted) {
            b = e.getValue();
            try {
              it.remove();
            }
            catch (Exception e1) { }
            break;
          }
        }
      }
      catch (Exception e) { }

      // A new buffer, made when nothing qualifies, is always direct and holds the wanted size.
      if (b == null) {
        b = new PooledBuffer(this);
        b.data = ByteBuffer.allocateDirect(wanted);
      }
    }
    ((Buffer) b.data).clear();

    return b;
  }
  
  public final void recycle(PooledBuffer b)
  {
    synchronized (lock) {
      // The map holds one buffer per capacity, so recycling a second 4096-byte buffer replaces the
      // first one.
      buffersBySize.put(b.data.capacity(), b);
    }
  }

  public final int size()
  {
    return freeBuffers.size();
  }

  public final boolean offer(PooledBuffer b)
  {
    return freeBuffers.offer(b);
  }

  public final void logSizes()
  {
    new StringBuilder("length: ").append(buffersBySize.size()).toString();
    for (Map.Entry<Integer, PooledBuffer> e : buffersBySize.entrySet()) {
      new StringBuilder("bybu size: ").append(e.getKey()).toString();
    }
  }
}
