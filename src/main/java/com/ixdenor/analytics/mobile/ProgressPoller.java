/*
 * Runs one polling step for a VideoTracker and reposts itself on the tracker's handler after
 * pollIntervalMs. Polling stops when the player reference is cleared, when the tracker is
 * finished, or when reportProgress returns false. An exception is sent to ExceptionHandler and the
 * step is not reposted.
 */
package com.ixdenor.analytics.mobile;

import com.ixdenor.analytics.mobile.base.exception.ExceptionHandler;

class ProgressPoller implements Runnable {

    final VideoTracker tracker;

    ProgressPoller(VideoTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        try {
            if (tracker.playerRef.get() == null || tracker.isFinished()) {
                tracker.stopPolling();
            } else {
                boolean ok = tracker.reportProgress();

                if (ok) {
                    tracker.handler.postDelayed(this, tracker.pollIntervalMs);

                } else {
                    // will stop.
                    tracker.stopPolling();
                }
            }
        } catch (Exception e) { ExceptionHandler.handleException(e); }
    }
}
