/*
 * A thread whose run passes its RtmpJni to the static RtmpJni.runWorker.
 */
package com.nornezo.rtmp;

final class RtmpWorker extends Thread {
  private RtmpJni jni;

  RtmpWorker(RtmpJni jni) {
    super();
    this.jni = jni;
  }

  @Override
  public final void run() {
    RtmpJni.runWorker(this.jni);
  }
}
