/*
 * Adds a caller-built view to the window with the caller's layout params, fades it each second and
 * removes it after nine steps. show first hides any earlier overlay. FadeTicker then drives the
 * alpha through the static view and the instance's handler and lastTickTime. dismiss removes the
 * view and stops the ticker.
 */
package com.nornezo.widgets;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

public final class FadeOverlay {

  private static FadeOverlay instance;

  private static Context context;
  private static WindowManager.LayoutParams params;

  static View view;
  static int remaining;

  Handler handler;
  long lastTickTime;
  private Runnable ticker = new FadeTicker(this);

  public static void show(Context ctx, View v, WindowManager.LayoutParams p, int maxSecToLive) {

    // An overlay still shown is taken off the window first.
    hide();
    context = ctx;
    view = v;
    params = p;
    // Nine one-second steps keep the view up for about nine seconds.
    remaining = 9;

    FadeOverlay i = new FadeOverlay();

    instance = i;

    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    wm.addView(view, params);

    i.lastTickTime = System.currentTimeMillis();
    i.handler = new Handler();
    i.handler.postDelayed(i.ticker, 1);

  }

  final void dismiss() {
    if (view != null) {
      WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      wm.removeView(view);
      view = null;
      handler.removeCallbacksAndMessages(null);
    }
  }

  public static void hide() {
    if (instance != null) {
      instance.dismiss();
    }
  }
}
