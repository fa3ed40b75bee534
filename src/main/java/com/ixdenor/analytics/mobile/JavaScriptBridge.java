/*
 * Installs a JavaScript bridge on a WebView by giving it a WebViewClient that intercepts prefixed
 * URLs. JavaScript must already be enabled in the WebView. ReflectiveClientWrapper then reads the
 * WebView's current client. If a client is present, it is kept behind a DelegatingWebViewClient
 * together with the bridge client; otherwise the bridge client is set directly.
 */
package com.ixdenor.analytics.mobile;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdenor.analytics.mobile.base.functional.Optional;

class JavaScriptBridge implements BridgeInjector {

    final private ClientWrapper wrapper;
    private final Options options;

    JavaScriptBridge(Context context, Options options) {
        this.options = options;
        wrapper = new ReflectiveClientWrapper(context);
    }

    @Override
    public boolean injectBridge(final String prefix, WebView target, CommandHandler handler) {

        if (!target.getSettings().getJavaScriptEnabled()) {
            Log.e("JavaScriptBridge", "JavaScript is not enabled in the given WebView.");
            return false;
        }

        final Pair<WrapResult, Optional<WebViewClient>> wrapResult = wrapper.wrap(target);
        final WrapResult result = wrapResult.first;
        final Optional<WebViewClient> client = wrapResult.second;

        // On FAIL the WebView's client is left unchanged and false is returned.
        if (result == WrapResult.FAIL) {
            Log.e("JavaScriptBridge", "Could not wrap existing WebViewClient transparently.");
            return false;
        }

        final JavaScriptWebViewClient bridgeClient = new JavaScriptWebViewClient(prefix, handler, this.options);

        // The init script is loaded before the new client is set on the WebView.
        bridgeClient.injectInit(target);

        if (client.isPresent()) {
            final WebViewClient existingClient = client.get();
            target.setWebViewClient(new DelegatingWebViewClient(existingClient, bridgeClient));
        } else {
            target.setWebViewClient(bridgeClient);
        }
        return true;
    }
}
