/*
 * BaseTracker.buildEvent writes its name() into every event as the tracker field.
 */
package com.ixdenor.analytics.mobile;

/**
 * The kind of ad a tracker follows; it reaches the tracking page with each event.
 */
enum TrackerTag {
    DISPLAY,
    VIDEO
}
