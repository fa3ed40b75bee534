/*
 * Intercepts navigations whose URL starts with a given prefix plus a colon and treats the rest of
 * the URL as a command. Each command goes to the CommandHandler, and a non-empty result script is
 * run in the same WebView through a javascript: URL. injectInit sets a flag on the page. Both
 * injectInit and command handling do nothing while the log level is OFF.
 */
package com.ixdenor.analytics.mobile;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdenor.analytics.mobile.base.exception.ExceptionHandler;

class JavaScriptWebViewClient extends WebViewClient {

    final private CommandHandler handler;
    final private String prefix;
    private final Options options;

    JavaScriptWebViewClient(String prefix, CommandHandler handler, Options options) {
        this.options = options;
        // With the prefix "abc" the match is on "abc:", so the URL "abc:ping" yields the command
        // "ping".
        this.prefix = prefix + ":";
        this.handler = handler;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Treat a missing URL as an empty one.
        url = url == null ? "" : url;

        try {
            // Only URLs starting with our prefix are messages for the bridge.
            boolean messagePending = url.startsWith(prefix);

            if (!messagePending) {
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                handleUrl(view, url);
                return true; // Message was intended for us regardless.
            }
        } catch (Exception e) {
            // The exception is passed to ExceptionHandler and the method returns false, which lets
            // the WebView load the URL.
            ExceptionHandler.handleException(e);
        }
        return false;
    }

    private void handleUrl(WebView view, String url) {
        if (options.getLogLevel() == LogLevel.OFF) {
            return;
        }

        final String command = url.substring(prefix.length());
        final CommandResult result = handler.handleCommand(command);
        if (!result.isEmpty()) {
            final String script = result.getScript();
            view.loadUrl("javascript:" + script);
        }
    }

    final void injectInit(WebView view) {
        try {
            if (options.getLogLevel() == LogLevel.OFF) {
                return;
            }

            // Sets the init flag on the page.
            final String script = "javascript:window.__zMoatInit__ = window.__zMoatInit__ || true";
            view.loadUrl(script);
        } catch (Exception ignored) {
        }
    }
}
