/*
 * Combines two WebViewClients so that one WebView serves both the page's own client and the
 * bridge's.
 */
package com.ixdenor.analytics.mobile;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands shouldOverrideUrlLoading (in its String and request forms), onPageStarted and
 * onPageFinished to the WebView's existing client and to the bridge's; the bridge's client sees
 * URLs first and may consume them.
 */
class DelegatingWebViewClient extends WebViewClient {
    final WebViewClient existing;
    final WebViewClient bridge;

    DelegatingWebViewClient(WebViewClient existing, WebViewClient bridge) {
        this.existing = existing;
        this.bridge = bridge;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // || short-circuits: when the bridge returns true, the existing client is never asked and
        // the URL counts as handled.
        return bridge.shouldOverrideUrlLoading(view, url) || existing.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The bridge gets the URL as a string through the older overload, while the existing
        // client gets the full request.
        return bridge.shouldOverrideUrlLoading(view, request.getUrl().toString())
                || existing.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Page lifecycle calls go to the existing client first, then to the bridge, and neither
        // can stop the other.
        existing.onPageStarted(view, url, favicon);
        bridge.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        existing.onPageFinished(view, url);
        bridge.onPageFinished(view, url);
    }
}
