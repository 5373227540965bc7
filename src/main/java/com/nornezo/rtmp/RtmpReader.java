/*
 * Runs the held RtmpJni's readLoop on its own thread, so the thread that starts it stays free.
 */
package com.nornezo.rtmp;

final class RtmpReader extends Thread {
  private RtmpJni jni;

  RtmpReader(RtmpJni jni) {
    super();
    this.jni = jni;
  }

  @Override
  public final void run() {
    // Reads the server's messages while RtmpWorker sends; ends with the connection.
    jni.readLoop();
  }
}
