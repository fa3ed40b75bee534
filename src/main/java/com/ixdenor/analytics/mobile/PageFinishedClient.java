/*
 * Starts page tracking the first time a page finishes loading in the WebView. On that call it
 * marks the tracker as loaded, builds and starts a PageTracker over the ad view, and notifies the
 * tracker that it is ready. The flag is set before this work, so a failure is not retried, and
 * later calls do nothing.
 */
package com.ixdenor.analytics.mobile;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdenor.analytics.mobile.base.exception.ExceptionHandler;

class PageFinishedClient extends WebViewClient {

    final BaseTracker tracker;

    PageFinishedClient(BaseTracker tracker) {
        super();
        this.tracker = tracker;
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        if (!tracker.pageLoaded) {
            try {
                tracker.pageLoaded = true;
                tracker.pageTracker = new PageTracker((View) tracker.adViewRef.get(), tracker.webTracker, tracker.settings, tracker.key);
                tracker.pageTracker.start();
                tracker.onTrackerReady();
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    }


}
