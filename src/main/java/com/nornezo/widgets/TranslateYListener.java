/*
 * Does the same as TranslateXListener for the vertical axis: each animated value becomes the
 * panel's translationY, read from owner.panel on every frame.
 */
package com.nornezo.widgets;

import android.animation.ValueAnimator;

final class TranslateYListener implements ValueAnimator.AnimatorUpdateListener {

  private SlidePanel owner;

  TranslateYListener(SlidePanel p) {
    owner = p;
  }

  @Override
  public final void onAnimationUpdate(ValueAnimator valueAnimator) {
    int value = (int) (valueAnimator.getAnimatedValue());
    owner.panel.setTranslationY(value);
  }
}
