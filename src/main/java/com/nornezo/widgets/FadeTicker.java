/*
 * Uses the same timing as CountdownTicker, without text or a listener. Every 40 ms it sets the
 * view's alpha to (1000 - dt) / 1000. Each time dt passes 999 ms it counts remaining down, and it
 * dismisses the overlay at zero.
 */
package com.nornezo.widgets;

final class FadeTicker implements Runnable {

  private FadeOverlay owner;

  FadeTicker(FadeOverlay i) {
    owner = i;
  }

  @Override
  public final void run() {
    if (FadeOverlay.view != null) {

      long dt = System.currentTimeMillis() - owner.lastTickTime;
      if (dt > 999) {
        owner.lastTickTime = System.currentTimeMillis();
        dt = 0;

        FadeOverlay.remaining --;
        if (FadeOverlay.remaining <= 0) {
          // Timed out!
          owner.dismiss();

          return;
        }
      }

      float alpha = ((float) (1000 - dt)) / 1000;

      FadeOverlay.view.setAlpha(alpha);
      owner.handler.postDelayed(this, 40);
    }

  }
}
