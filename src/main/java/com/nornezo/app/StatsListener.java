package com.nornezo.app;

import com.nornezo.capture.ScreenRecorder;
import com.nornezo.capture.StatsCallback;
import com.nornezo.capture.StreamStats;

import util.NetworkUtil;

/**
 * Builds two notification lines, for example "1280x720 <bitrate>  <uptime>" and "120/125  <bytes>
 * 3/500". A zero uptime, zero bytes sent or zero total frames leaves that part out.
 */
public final class StatsListener implements StatsCallback {
    private AppService service;

    public StatsListener(AppService service) {
        this.service = service;
    }

    @Override
    public final void onStats() {
        if (AppService.running) {
            StreamStats stats = ScreenRecorder.getInstance().getStats();

            String s0 = stats.resolution.width + "x" + stats.resolution.height;
            s0 += " " + NetworkUtil.formatBitrate(stats.bitrate);
            if (stats.uptime > 0) {
                s0 += "  " + NetworkUtil.formatDuration(stats.uptime);
            }
            String s1 = stats.framesSent + "/" + stats.framesQueued;
            if (stats.bytesSent > 0) {
                s1 += "  " + NetworkUtil.formatBytes(stats.bytesSent);
            }
            if (stats.totalFrames > 0) {
                s1 += "  " + stats.droppedFrames+"/" + stats.totalFrames;
            }
            AppService.updateNotification(service, s0, s1);
        }
    }
}
