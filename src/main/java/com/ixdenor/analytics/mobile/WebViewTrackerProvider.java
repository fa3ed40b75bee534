/*
 * Creates a WebTracker for a WebView held by a weak reference, passing it both the owner's options
 * and this provider's options. It returns empty once the WebView has been garbage collected, so
 * callers must handle that case.
 */
package com.ixdenor.analytics.mobile;

import android.webkit.WebView;

import com.ixdenor.analytics.mobile.base.functional.Optional;

import java.lang.ref.WeakReference;

class WebViewTrackerProvider implements TrackerProvider<WebAdTracker> {

    final TrackerHolder owner;
    final WeakReference viewRef;
    final Options options;

    WebViewTrackerProvider(TrackerHolder owner, WeakReference viewRef, Options options) {
        this.owner = owner;
        this.viewRef = viewRef;
        this.options = options;
    }


    @Override
    public Optional<WebAdTracker> create() {
        WebView view = (WebView) viewRef.get();

        if (view == null) {
            return Optional.empty();
        } else {
            return Optional.of(new WebTracker(view, owner.options, this.options));
        }

    }

}
