/*
 * Generic interface that exposes a Class object for T.
 */
package com.ixdenor.analytics.mobile;

interface TrackerClassProvider<T> {
    Class<T> getTrackerClass();
}
