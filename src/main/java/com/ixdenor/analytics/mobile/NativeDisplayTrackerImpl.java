package com.ixdenor.analytics.mobile;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Display tracker on BaseTracker with the DISPLAY tag, following one ad view.
 */
class NativeDisplayTrackerImpl extends BaseTracker<View> implements NativeDisplayTracker {

    NativeDisplayTrackerImpl(View view, String trackerId, Context sharedState, Options options) {
        super(trackerId, TrackerTag.DISPLAY, options);
        // Set here because startTracking builds its WebView in this context; the view is held
        // weakly.
        context = sharedState;
        adViewRef = new WeakReference<View>(view);
    }

    @Override
    public void track(Map<String, String> adIds) {
        this.adIds = adIds;
        startTracking();
    }

    @Override
    public void stopTracking() {
        stopPolling();
    }
}
