/*
 * Static helpers with no instances: a connectivity check, a fade-in, one shared progress dialog,
 * toasts, and US-locale text formats for bitrate, duration and byte counts. The progress dialog is
 * the only state, so showProgress and hideProgress work as a pair, and calling hideProgress with
 * nothing shown does nothing.
 */
package util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Toast;

import java.util.Locale;

/**
 * Network check, view and dialog helpers, and the stats formats of the notification.
 */
public final class NetworkUtil {
    /**
     * The dialog currently open, or null; it is static, so every caller shares it.
     */
    private static ProgressDialog progress;

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }

    // Shows the view and fades it in from clear over ms milliseconds.
    public static void fadeIn(View view, int ms) {
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(ms);
    }

    // One progress dialog at a time: a new one replaces the one shown.
    public static void showProgress(Activity activity, String text) {
        // Dismissing first keeps at most one dialog open and leaves none unreachable once the
        // field is overwritten.
        hideProgress();
        // The empty title and the true (indeterminate) flag give a spinner with only the text.
        progress = ProgressDialog.show(activity, "", text, true);
    }

    public static void hideProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    public static void showToast(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    // 800 -> "800 bps", 1500000 -> "1.50 Mbps"
    public static String formatBitrate(long bitsPerSecond) {
        // Decimal units: 999999 is 999.999 kbps, which %.1f rounds up to "1000.0 kbps".
        if (bitsPerSecond >= 1000000) return String.format(Locale.US, "%.2f Mbps", bitsPerSecond / 1e6);
        if (bitsPerSecond >= 1000) return String.format(Locale.US, "%.1f kbps", bitsPerSecond / 1e3);
        return bitsPerSecond + " bps";
    }

    // 3725 seconds -> "1:02:05", 65 -> "1:05"
    public static String formatDuration(long seconds) {
        // Hours never wrap and minutes show without an hour field below an hour: 90000 gives
        // "25:00:00", 59 gives "0:59".
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    // 512 -> "512 B", 2048 -> "2.0 KB", 3145728 -> "3.0 MB"
    public static String formatBytes(long bytes) {
        // Binary units, where 1 << 20 is 1048576: 1048575 bytes stays below that and prints
        // "1024.0 KB".
        if (bytes >= 1 << 20) return String.format(Locale.US, "%.1f MB", bytes / (double) (1 << 20));
        if (bytes >= 1 << 10) return String.format(Locale.US, "%.1f KB", bytes / (double) (1 << 10));
        return bytes + " B";
    }
}
