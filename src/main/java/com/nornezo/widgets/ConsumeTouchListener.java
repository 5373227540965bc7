/*
 * Consumes every touch on the view it is set on by returning true, so the event goes no further.
 */
package com.nornezo.widgets;

import android.view.MotionEvent;
import android.view.View;

final class ConsumeTouchListener implements View.OnTouchListener {
  ConsumeTouchListener(SlidePanel p) {
  }

  @Override
  public final boolean onTouch(View v, MotionEvent event) {
    return true;
  }
}
