/*
 * Runs a live stream session as a foreground service driven by start and stop intents. start() and
 * stop() send actions to onStartCommand. On start it posts the foreground notification, shows a
 * countdown and a pull-to-stop hint overlay, hooks a StatsListener to ScreenRecorder and connects
 * it, and, when camera recording is on, adds a floating icon and opens the camera at 640x480. The
 * static running flag is shared by these paths: it gates notification updates and makes a stop
 * without a prior start do nothing.
 */
package com.nornezo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.nornezo.App;
import com.nornezo.camera.CameraManager2;
import com.nornezo.capture.CameraEngine;
import com.nornezo.capture.FrameListener;
import com.nornezo.capture.ScreenRecorder;
import com.nornezo.widgets.CountdownListener;
import com.nornezo.widgets.CountdownOverlay;
import com.nornezo.widgets.FadeOverlay;
import com.nornezo.widgets.TimedOverlay;

import nornezo.live.screen.stream.social.R;

public class AppService extends Service {
    /**
     * One id serves both startForeground and later notify calls, so status updates replace the
     * foreground notification instead of adding new ones.
     */
    static int notificationId = 2445;
    /**
     * Set true only at the end of a handled start and false at the beginning of a stop; read by
     * updateNotification and by the stop branch.
     */
    static boolean running = false;
    private static String startAction = "nornezo.hdlivescreenstream.begin.service";
    private static String stopAction = "nornezo.hdlivescreenstream.cease.service";
    Handler handler;
    ImageView overlayView;
    WindowManager windowManager;
    private FrameListener cameraListener = new PreviewFrameListener(this);
    private String channelId = "lstw_notichid";
    private String channelName = "lstw notichname";
    private CountdownListener overlayListener = new CaptureErrorCallback(this);

    /**
     * Both start and stop go through startService with an action, so the work always happens in
     * onStartCommand of the single service instance.
     */
    public static void start() {
        Intent intent = new Intent(App.instance, AppService.class);
        intent.setAction(startAction);
        App.instance.startService(intent);
    }

    public static void stop() {
        Intent intent = new Intent(App.instance, AppService.class);
        intent.setAction(stopAction);
        App.instance.startService(intent);
    }

    /**
     * Builds a black vertical panel with a 48dip bold title over 24dip bold text, both centred by
     * one shared LayoutParams, and hands it to TimedOverlay with the value 5.
     */
    static void showMessage(AppService service, String title, String text) {
        LinearLayout layout = new LinearLayout(service);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.BLACK);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        TextView titleView = new TextView(service);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48.0F);
        titleView.setTextColor(-22016);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        titleView.setText(title);
        titleView.setLayoutParams(layoutParams);
        layout.addView(titleView);
        TextView textView = new TextView(service);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24.0F);
        textView.setTextColor(-22016);
        textView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        textView.setText(text);
        textView.setLayoutParams(layoutParams);
        layout.addView(textView);
        TimedOverlay.show(service, layout, 5);
    }

    /**
     * Posts only while running is true, so a stats callback that arrives after stop cannot bring
     * back the notification that stopForeground removed.
     */
    static void updateNotification(AppService service, String title, String text) {
        if (running) {
            ((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE)).notify(notificationId, service.buildNotification(title, text));
        }
    }

    /**
     * Builds the streaming notification: title and text go into a RemoteViews layout whose stop
     * button opens MainActivity with the extra action=stop_stream.
     */
    final Notification buildNotification(String title, String text) {
        Intent stopIntent = new Intent(this, MainActivity.class);
        stopIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        stopIntent.putExtra("action", "stop_stream");
        // Request code 0 with FLAG_UPDATE_CURRENT means every rebuild reuses the same
        // PendingIntent and refreshes its extras rather than creating a second one.
        PendingIntent stopPendingIntent = PendingIntent.getActivity(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews customView = new RemoteViews(getPackageName(), R.layout.notice_layout);
        customView.setTextViewText(R.id.title, title);
        customView.setTextViewText(R.id.text, text);
        customView.setOnClickPendingIntent(R.id.notice_stop, stopPendingIntent);
        // Channels exist only from API 26. The channel is registered on every build with sound,
        // lights and vibration off, and its id must match the one given to the builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, channelId)
				.setTicker("1111111")
				.setContentTitle("222222222")
				.setContent(customView)
				.setSmallIcon(R.drawable.notification_bar_64)
				.build();
    }

    /**
     * Adds a square floating icon window, sized by App.getIconSize(96), near the bottom-left
     * corner. FloatingTouchListener receives the same params object so that it can move the
     * window.
     */
    private void showOverlay() {
        int size = App.getIconSize(96);
        this.overlayView = new ImageView(this);
        this.windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = this.windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // TYPE_APPLICATION_OVERLAY on API 26+, TYPE_PHONE before
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = 22;
        // With top-left gravity, y counts down from the top. For a display 1920 pixels tall, y is
        // 1898, which places the icon near the bottom edge.
        params.y = (point.y - 22);
        try {
            this.overlayView.setOnTouchListener(new FloatingTouchListener(this, params));
        } catch (Exception e) {
        }
        this.windowManager.addView(this.overlayView, params);
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A rotation changes the screen geometry, so the recorder is told through updateDisplay. The
     * camera is rotated only if an engine is already active.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ScreenRecorder.getInstance().updateDisplay();
        if (CameraEngine.isActive()) {
            CameraEngine.getInstance().updateRotation();
        }
    }

    public void onCreate() {
        super.onCreate();
        this.handler = new Handler(Looper.getMainLooper());
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting the sticky service. With no action to act
        // on, it is ignored.
        if (intent == null) {
            return START_STICKY;
        } else if (intent.getAction().equals(startAction)) {
            // Posting the foreground notification first puts the service in the foreground before
            // any overlay or capture starts.
            startForeground(notificationId, buildNotification("Starting", ""));
            CountdownOverlay.show(this, this.overlayListener, 10, 96);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            TextView arrowView = new TextView(this);
            arrowView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48.0F);
            arrowView.setTextColor(-22016);
            arrowView.setTypeface(arrowView.getTypeface(), Typeface.BOLD);
            arrowView.setText("↑");
            arrowView.setLayoutParams(layoutParams);
            layout.addView(arrowView);
            TextView hintView = new TextView(this);
            hintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24.0F);
            hintView.setTextColor(-22016);
            hintView.setTypeface(arrowView.getTypeface(), Typeface.BOLD);
            hintView.setText("Pull the bar to stop.");
            hintView.setLayoutParams(layoutParams);
            layout.addView(hintView);
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params.x = 0;
            params.y = 0;
            FadeOverlay.show(this, layout, params, 9);
            ScreenRecorder.getInstance().setListener(new StatsListener(this));
            ScreenRecorder.getInstance().connect();
            if (App.isCameraRecording()) {
                showOverlay();
                // Release followed by getInstance drops any engine left from an earlier session.
                // The 640x480 size is set before the listener is attached and the camera opened.
                CameraEngine.release();
                CameraEngine.getInstance();
                CameraManager2.configure(new String[]{"640x480"});
                CameraEngine.getInstance().attachListener(this.cameraListener);
                CameraEngine.getInstance().openCamera();
            }
            // running becomes true only after every start step, so updateNotification ignores
            // calls made during setup.
            running = true;
            return START_STICKY;
        } else if (!intent.getAction().equals(stopAction)) {
            return START_STICKY;
        } else if (!running) {
            return START_STICKY;
        } else {
            running = false;
            ScreenRecorder.getInstance().setListener(null);
            CountdownOverlay.hide();
            FadeOverlay.hide();
            // The floating icon exists only in camera mode, so it is removed inside the camera
            // branch. overlayView is nulled so a later stop does not try to remove it twice.
            if (CameraEngine.isActive()) {
                CameraEngine.getInstance().closeCamera();
                CameraEngine.getInstance().detachListener();
                if (this.overlayView != null) {
                    this.windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    this.windowManager.removeView(this.overlayView);
                    this.overlayView = null;
                }
            }
            // stopForeground(true) also removes the notification, and stopSelf ends the service.
            stopForeground(true);
            stopSelf();
            return START_STICKY;
        }
    }

    /**
     * Stops the screen recorder on any broadcast it receives, without checking the intent's
     * action.
     */
    public static class stopStreamListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ScreenRecorder.getInstance().stop();
        }
    }
}
