/*
 * Copies each animated integer into the panel's translationX, so the panel slides as the animator
 * runs. owner.panel is read on every frame, so whichever panel is current at that moment moves.
 */
package com.nornezo.widgets;

import android.animation.ValueAnimator;

final class TranslateXListener implements ValueAnimator.AnimatorUpdateListener {

  private SlidePanel owner;

  TranslateXListener(SlidePanel p) {
    owner = p;
  }

  @Override
  public final void onAnimationUpdate(ValueAnimator valueAnimator) {
    int value = (int) (valueAnimator.getAnimatedValue());
    owner.panel.setTranslationX(value);
  }
}
