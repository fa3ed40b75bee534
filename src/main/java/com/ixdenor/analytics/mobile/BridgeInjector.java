package com.ixdenor.analytics.mobile;

import android.webkit.WebView;

/**
 * Installs a command bridge into a WebView; returns false when it cannot.
 */
interface BridgeInjector {
    /**
     * Inject a WebViewClient bridge in order to get callbacks on key WebView events from JavaScript.
     *
     * @param bridgeIdentifier An identifier for this bridge.
     * @param target           The target WebView.
     * @param handler          A handler for callback events.
     * @return Whether or not registration was successful.
     */
    public boolean injectBridge(final String bridgeIdentifier, final WebView target, final CommandHandler handler);
}
