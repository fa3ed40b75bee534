package com.ixdenor.analytics.mobile;

/**
 * Tracks an ad that a WebView renders.
 */
public interface WebAdTracker {
    /**
     * Installs the command bridge on the ad's WebView; false when it could not be installed.
     */
    boolean startTracking();
}
