/*
 * Drops the tracker's page tracker, then destroys and clears its web tracker if one is set.
 */
package com.ixdenor.analytics.mobile;

class TrackerCleanupTask implements Runnable {
    final BaseTracker tracker;

    TrackerCleanupTask(BaseTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.pageTracker = null;
        if (tracker.webTracker != null) {
            tracker.webTracker.destroy();
            tracker.webTracker = null;
        }
    }
}
