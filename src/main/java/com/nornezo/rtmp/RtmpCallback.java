/*
 * Declares four no-argument notifications: connected, disconnected, error and data.
 */
package com.nornezo.rtmp;

public interface RtmpCallback {
  void onConnected();

  void onDisconnected();

  void onError();

  void onData();
}
