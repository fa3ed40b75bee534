package com.ixdenor.analytics.mobile;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixdenor.analytics.mobile.base.functional.Optional;

/**
 * Locates the WebView an ad container holds, if there is one.
 */
interface WebViewFinder {
    /**
     * Finds a WebView inside a ViewGroup (recursively).
     *
     * @param adContainer ViewGroup that may directly or indirectly contain a WebView.
     * @return The WebView if found, otherwise an empty optional.
     */
    Optional<WebView> findWebView(ViewGroup adContainer);
}
