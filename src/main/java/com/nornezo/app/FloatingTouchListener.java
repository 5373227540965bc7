/*
 * Lets the user drag a floating overlay window and tap it to toggle the camera. A press records
 * the window's start position and the raw touch point. Each move shifts the shared layout params
 * by the finger's offset and pushes them to the service's WindowManager. A release that never
 * moved far enough opens the camera session if it is closed, or closes it if it is open.
 */
package com.nornezo.app;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.nornezo.capture.CameraEngine;

final class FloatingTouchListener implements View.OnTouchListener {
    private AppService service;

    private WindowManager.LayoutParams params;
    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;

    /**
     * Set once any move strays more than 3 pixels on either axis, and reset on each press, so one
     * drag cannot end as a tap.
     */
    private boolean moved;

    FloatingTouchListener(AppService service, WindowManager.LayoutParams params) {
        this.service = service;
        this.params = params;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                moved = false;

                initialX = params.x;
                initialY = params.y;
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    // toggle camera
                    if (CameraEngine.getInstance().isSessionOpen()) {
                        CameraEngine.getInstance().closeCamera();
                    } else {
                        CameraEngine.getInstance().openCamera();
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getRawX() - initialTouchX);
                int dy = (int) (event.getRawY() - initialTouchY);
                // Example: a drift of dx=2, dy=1 still repositions the window but still counts as
                // a tap; dx=5 marks it as a drag.
                if (Math.abs(dx) > 3 || Math.abs(dy) > 3) {
                    moved = true;
                }

                params.x = initialX + dx;
                params.y = initialY + dy;
                // Top-left gravity makes x and y offsets from the screen's top-left corner, which
                // matches the raw-coordinate deltas added above.
                params.gravity = Gravity.LEFT | Gravity.TOP;
                service.windowManager.updateViewLayout(view, params);
                break;
        }

        return false;
    }
}
