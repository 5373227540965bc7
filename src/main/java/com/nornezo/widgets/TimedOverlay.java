/*
 * Shows a caller-built view across the full width of a centred overlay window for about five
 * seconds, one message at a time. show removes any message still shown and stops its ticker. It
 * then adds the new view and posts a TimedOverlayTicker one second later. The ticker counts the
 * static secondsLeft down and removes the static view at zero.
 */
package com.nornezo.widgets;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public final class TimedOverlay {

  private static TimedOverlay instance;

  static Context context;

  static int secondsLeft;
  static View view;

  private Runnable ticker = new TimedOverlayTicker(this);
  Handler handler;

  public static void show(Context ctx, View v, int maxSecToLive) {

    // A message still shown is taken off the window first, and its ticker stopped.
    if (view != null) {
      ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(view);
      // Removal uses the previous context, before it is overwritten below.
      instance.handler.removeCallbacksAndMessages(null);
    }
    context = ctx;
    view = v;
    // The first tick runs 1000 ms after show, so the view goes about five seconds later.
    secondsLeft = 5;

    TimedOverlay i = new TimedOverlay();
    instance = i;

    int layoutParamsType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

    WindowManager.LayoutParams dlgParams =
      new WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        layoutParamsType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT
      );

    dlgParams.gravity = Gravity.CENTER;
    dlgParams.x = 0;
    dlgParams.y = 0;

    WindowManager wm = (WindowManager) TimedOverlay.context.getSystemService(Context.WINDOW_SERVICE);
    wm.addView(TimedOverlay.view, dlgParams);

    i.handler = new Handler();
    i.handler.postDelayed(i.ticker, 1000);

  }
}
