/*
 * Runs every 40 ms while the countdown view exists. It fades the number within each second and
 * lowers secondsLeft once more than 999 ms have passed since the last step.
 */
package com.nornezo.widgets;

final class CountdownTicker implements Runnable {

  private CountdownOverlay owner;

  CountdownTicker(CountdownOverlay i) {
    owner = i;
  }

  @Override
  public final void run() {
    if (CountdownOverlay.textView != null) {

      long dt = System.currentTimeMillis() - owner.lastTickTime;
      if (dt > 999) {
        owner.lastTickTime = System.currentTimeMillis();
        dt = 0;

        CountdownOverlay.secondsLeft--;
        if (CountdownOverlay.secondsLeft <= 0) {
          // Timed out!
          owner.dismiss();
          if (CountdownOverlay.listener != null) {
            CountdownOverlay.listener.onFinished();
          }

          return;
        }
      }

      // For example, dt 400 gives alpha 0.6. Right after a step dt is 0, so the new number appears
      // fully opaque.
      float alpha = ((float) (1000 - dt)) / 1000;

      CountdownOverlay.textView.setText("" + CountdownOverlay.secondsLeft);
      CountdownOverlay.textView.setAlpha(alpha);
      // Returning without reposting, as on timeout, ends the loop.
      owner.handler.postDelayed(this, 40);
    }

  }
}
