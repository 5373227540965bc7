/*
 * Callback that CountdownOverlay calls once its count reaches zero, after the number has been
 * taken off the screen.
 */
package com.nornezo.widgets;

public interface CountdownListener {
  void onFinished();
}
