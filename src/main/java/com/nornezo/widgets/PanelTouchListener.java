/*
 * Closes the owning SlidePanel on any touch of the anchor view, and consumes the event.
 */
package com.nornezo.widgets;

import android.view.MotionEvent;
import android.view.View;

final class PanelTouchListener implements View.OnTouchListener {

  private SlidePanel owner;

  PanelTouchListener(SlidePanel p) {
    owner = p;
  }

  @Override
  public final boolean onTouch(View v, MotionEvent event) {
    owner.hide();
    return true;
  }
}
