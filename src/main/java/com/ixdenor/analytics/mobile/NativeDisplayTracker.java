/*
 * Public contract for display ads; NativeDisplayTrackerImpl implements it and TrackerHolder
 * returns it in an Optional.
 */
package com.ixdenor.analytics.mobile;

import java.util.Map;

/**
 * Tracks a natively drawn display ad.
 */
public interface NativeDisplayTracker {
    /**
     * Starts tracking the ad's view; the ids reach the tracking page with each event.
     */
    void track(Map<String, String> adIds);

    void stopTracking();
}
