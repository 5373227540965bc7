/*
 * Slides a panel view in from the left and back out, and turns an optional indicator view 90
 * degrees to match. show hides any open panel and makes the anchor visible. It then animates
 * translationX from minus the panel's width to 0 through TranslateXListener. hide reverses the
 * slide and sets the anchor to GONE. Touches on the anchor close the panel, and touches on the
 * panel are consumed.
 */
package com.nornezo.widgets;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

public final class SlidePanel {

  /**
   * Static, so one state is shared by every SlidePanel, and hide on any instance acts on it.
   */
  public static int state = PanelState.HIDDEN;
  /**
   * When true, the next slide runs with zero duration; show resets it to false afterwards.
   */
  public boolean skipAnimation;
  View panel;
  private View anchor;
  private View indicator;
  private View.OnTouchListener anchorTouchListener = new PanelTouchListener(this);
  private View.OnTouchListener panelTouchListener = new ConsumeTouchListener(this);
  private int hiddenOffset;
  private int shownOffset;
  private int durationMs = 222;

  public SlidePanel(int contentLayout_id, View anchor, View indicator) {
    this.anchor = anchor;
    this.indicator = indicator;
    this.anchor.setOnTouchListener(anchorTouchListener);
  }

  private void animateOffset(int offset1, int offset2) {
    ValueAnimator valueAnimator = ValueAnimator.ofInt(offset1, offset2);
    valueAnimator.addUpdateListener(new TranslateXListener(this));

    if (skipAnimation) { valueAnimator.setDuration(0); } else { valueAnimator.setDuration(durationMs); }

    valueAnimator.start();
  }

  public final void show(View panel) {
    this.hide();
    this.panel = panel;
    this.panel.setOnTouchListener(panelTouchListener);

    anchor.setVisibility(View.VISIBLE);
    if (indicator != null) {
      ObjectAnimator rotate = ObjectAnimator.ofFloat(indicator, "rotation", 0f, 90f);
      rotate.setDuration(durationMs);
      rotate.start();
    }

    state = PanelState.FROM_LEFT;

    // getWidth is 0 before layout, in which case the panel appears at 0 without sliding.
    hiddenOffset = -this.panel.getWidth();
    shownOffset = 0;
    animateOffset(hiddenOffset, shownOffset);

    skipAnimation = false;
  }

  /**
   * Returns true only if the state was not HIDDEN. The state becomes HIDDEN even when panel is
   * null.
   */
  public final boolean hide() {
    boolean res = false;
    if (state != PanelState.HIDDEN) {
      if (panel != null) {
        if ((state == PanelState.FROM_TOP) || (state == PanelState.FROM_BOTTOM)) {
          ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 0);
          valueAnimator.addUpdateListener(new TranslateYListener(this));
          if (skipAnimation) { valueAnimator.setDuration(0); } else { valueAnimator.setDuration(durationMs); }
          valueAnimator.start();

        } else {
          animateOffset(shownOffset, hiddenOffset);
        }

        if (anchor != null) {
          anchor.setVisibility(View.GONE);
        }
        if (indicator != null) {
          ObjectAnimator rotate = ObjectAnimator.ofFloat(indicator, "rotation", 90f, 0f);
          rotate.setDuration(durationMs);
          rotate.start();
        }
      }

      state = PanelState.HIDDEN;
      res = true;
    }
    return res;
  }
}
