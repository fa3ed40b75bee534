package com.ixdenor.analytics.mobile;

/**
 * Where a TrackerFactory builds its tracker.
 */
interface TrackerContext {
}
