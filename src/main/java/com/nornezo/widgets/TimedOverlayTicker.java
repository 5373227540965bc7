/*
 * Runs once a second while the message view exists, reposting itself until secondsLeft reaches
 * zero. At zero it removes the view and clears it, which ends the loop. Starting at 5, the runs
 * leave 4, 3, 2 and 1, and the fifth run removes the view.
 */
package com.nornezo.widgets;

import android.content.Context;
import android.view.WindowManager;

final class TimedOverlayTicker implements Runnable {

  private TimedOverlay owner;

  TimedOverlayTicker(TimedOverlay i) {
    owner = i;
  }

  @Override
  public final void run() {
    if (TimedOverlay.view != null) {

      TimedOverlay.secondsLeft --;
      if (TimedOverlay.secondsLeft <= 0) {
        // Timed out!
        if (TimedOverlay.view != null) {
          WindowManager wm = (WindowManager) TimedOverlay.context.getSystemService(Context.WINDOW_SERVICE);
          wm.removeView(TimedOverlay.view);
          TimedOverlay.view = null;
        }

      } else {
        owner.handler.postDelayed(this, 1000);
      }
    }

  }
}
