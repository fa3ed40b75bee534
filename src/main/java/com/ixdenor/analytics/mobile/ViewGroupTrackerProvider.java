/*
 * Creates a WebTracker for an ad container that is held by a weak reference, finding the WebView
 * inside it through the owner's finder. An empty result is returned only when the container has
 * been garbage collected.
 */
package com.ixdenor.analytics.mobile;

import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixdenor.analytics.mobile.base.functional.Optional;

import java.lang.ref.WeakReference;

class ViewGroupTrackerProvider implements TrackerProvider<WebAdTracker> {

    final TrackerHolder owner;
    final WeakReference viewRef;
    final Options options;

    ViewGroupTrackerProvider(TrackerHolder owner, WeakReference viewRef, Options options) {
        this.owner = owner;
        this.viewRef = viewRef;
        this.options = options;
    }

    @Override
    public Optional<WebAdTracker> create() {
        ViewGroup adContainer = (ViewGroup) viewRef.get();

        if (adContainer == null) {
            return Optional.empty();
        } else {
            final Optional<WebView> result = owner.finder.findWebView(adContainer);
            if (!result.isPresent()) {
                Log.e("WebAdTracker", "WebView not found inside of ad container.");
            }
            // When no WebView is found, an error is logged and the tracker is still created, with
            // a null WebView.
            return Optional.of(new WebTracker(result.orElse(null), owner.options, options));
        }

    }
}
