/*
 * Public entry point. Each create call builds a new provider or factory from this holder, a weak
 * reference to the view and the options, and returns what that builds as an Optional.
 */
package com.ixdenor.analytics.mobile;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixdenor.analytics.mobile.base.functional.Optional;

import java.lang.ref.WeakReference;

/**
 * The library's start: builds a tracker for an ad, holding the ad's view weakly.
 */
public class TrackerHolder {
    /**
     * The application context, in which trackers build their tracking pages.
     */
    final Context sharedState;
    final WebViewFinder finder = new RecursiveWebViewFinder();
    final Options options;

    public TrackerHolder(Context context, Options options) {
        // Uses the application context, so trackers built here never hold the Context that was
        // passed in.
        this.sharedState = context.getApplicationContext();
        this.options = options;
    }

    public Optional<WebAdTracker> createWebAdTracker(WebView webView) {
        // WebView is itself a ViewGroup, so a WebView passed through a ViewGroup-typed variable
        // picks the container overload below.
        return new WebViewTrackerProvider(this, new WeakReference<WebView>(webView), options).create();
    }

    /**
     * For a container in which exactly one WebView is found.
     */
    public Optional<WebAdTracker> createWebAdTracker(ViewGroup adContainer) {
        return new ViewGroupTrackerProvider(this, new WeakReference<ViewGroup>(adContainer), options).create();
    }

    public Optional<NativeDisplayTracker> createNativeDisplayTracker(View view, String trackerId) {
        return new DisplayTrackerFactory(this, new WeakReference<View>(view), trackerId, options).create();
    }

    public Optional<NativeVideoTracker> createNativeVideoTracker(String placementId) {
        return new VideoTrackerFactory(this, placementId, options).create();
    }
}
