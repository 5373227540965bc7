/*
 * While AppService.running is set, turns the recorder's current stats into a notification title
 * and text.
 */
package com.nornezo.app;

import com.nornezo.capture.ScreenRecorder;
import com.nornezo.capture.StatsCallback;
import com.nornezo.capture.StreamStats;

import util.NetworkUtil;

public final class StatsListener implements StatsCallback {
    private AppService service;

    public StatsListener(AppService service) {
        this.service = service;
    }

    @Override
    public final void onStats() {
        if (AppService.running) {
            StreamStats stats = ScreenRecorder.getInstance().getStats();

            // Example: at 1280x720 the title starts with 1280x720, then the formatted bitrate and,
            // once uptime is positive, the formatted duration.
            String title = stats.resolution.width + "x" + stats.resolution.height;
            title += " " + NetworkUtil.formatBitrate(stats.bitrate);
            if (stats.uptime > 0) {
                title += "  " + NetworkUtil.formatDuration(stats.uptime);
            }
            // The text is sent/queued frames, such as 120/125, plus the formatted bytes once any
            // are sent and dropped/total frames once any frames are counted.
            String text = stats.framesSent + "/" + stats.framesQueued;
            if (stats.bytesSent > 0) {
                text += "  " + NetworkUtil.formatBytes(stats.bytesSent);
            }
            if (stats.totalFrames > 0) {
                text += "  " + stats.droppedFrames+"/" + stats.totalFrames;
            }
            AppService.updateNotification(service, title, text);
        }
    }
}
