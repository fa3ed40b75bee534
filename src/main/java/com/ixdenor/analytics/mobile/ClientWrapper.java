/*
 * Returns the outcome of the read together with the client, which may be absent, as one pair.
 */
package com.ixdenor.analytics.mobile;

import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdenor.analytics.mobile.base.functional.Optional;

/**
 * Reads back the WebViewClient that a WebView holds.
 */
interface ClientWrapper {
    Pair<WrapResult, Optional<WebViewClient>> wrap(WebView target);
}
