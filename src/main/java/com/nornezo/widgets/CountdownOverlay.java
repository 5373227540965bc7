/*
 * Shows a large bold countdown number in an overlay window centred on screen, and tells a listener
 * when it runs out. show removes any earlier countdown, then adds a new TextView and posts a
 * CountdownTicker on a fresh Handler. The ticker reads the static textView, secondsLeft and
 * listener, and the instance's handler and lastTickTime. Only the latest countdown is live,
 * because the view state is static and instance always points at the newest one.
 */
package com.nornezo.widgets;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

public final class CountdownOverlay {

  private static CountdownOverlay instance;

  private static Context context;
  private static int textSize;

  static TextView textView;
  static CountdownListener listener;
  static int secondsLeft;

  Handler handler;
  long lastTickTime;
  private Runnable ticker = new CountdownTicker(this);

  public static void show(Context ctx, CountdownListener listener, int seconds, int size) {

    // A countdown still running is taken off the window first.
    hide();
    context = ctx;
    CountdownOverlay.listener = listener;
    // The ticker shows 10 down to 1 and finishes after about ten seconds.
    secondsLeft = 10;
    textSize = 96;

    CountdownOverlay i = new CountdownOverlay();
    instance = i;

    textView = new TextView(context);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
    textView.setTextColor(0xFFFFAA00);
    textView.setTypeface(textView.getTypeface(), Typeface.BOLD);

    int layoutParamsType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;


    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    WindowManager.LayoutParams dlgParams =
      new WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        layoutParamsType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT
      );

    dlgParams.gravity = Gravity.CENTER;
    dlgParams.x = 0;
    dlgParams.y = 0;

    // Adding this window type needs the draw-over-other-apps permission.
    wm.addView(textView, dlgParams);

    i.lastTickTime = System.currentTimeMillis();
    // Handler() binds to the calling thread's Looper, so show must run on a thread that has one.
    // The first tick comes after 1 ms.
    i.handler = new Handler();
    i.handler.postDelayed(i.ticker, 1);
  }

  final void dismiss() {
    if (textView != null) {
      WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      wm.removeView(textView);
      textView = null;
      // With textView null and pending posts dropped, the ticker stops, and later dismiss or hide
      // calls do nothing.
      handler.removeCallbacksAndMessages(null);
    }
  }

  public static void hide() {
    if (instance != null) {
      instance.dismiss();
    }
  }
}
