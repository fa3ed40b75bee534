/*
 * Web ad tracker: startTracking injects a JavaScript bridge into the ad's WebView, with a command
 * handler that answers viewState with that WebView's state.
 */
package com.ixdenor.analytics.mobile;

import android.util.Log;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Answers the ad page's commands about the WebView that shows it.
 */
class WebTracker implements WebAdTracker {
    static final String BRIDGE_PREFIX = "ixdenor";
    static final String VIEW_STATE_COMMAND = "viewState";

    final WebView webView;
    final Options settings;
    final Options options;
    final CommandHandler handler = new CommandHandler() {
        @Override
        public CommandResult handleCommand(String command) {
            // Any other command, null included, gets an empty result, meaning there is no script
            // to run.
            if (!VIEW_STATE_COMMAND.equals(command)) {
                return CommandResult.empty();
            }
            // The state map becomes a JSON literal passed to the page's view-state function, such
            // as ({"shown":true,"x":0,...}).
            return new CommandResult("window.ixdenorViewState(" + new JSONObject(PageTracker.viewState(webView)) + ")");
        }
    };

    WebTracker(WebView webView, Options settings, Options options) {
        this.webView = webView;
        this.settings = settings;
        this.options = options;
    }

    @Override
    public boolean startTracking() {
        if (webView == null) {
            Log.e("WebAdTracker", "No WebView to track.");
            return false;
        }
        return new JavaScriptBridge(webView.getContext(), options).injectBridge(BRIDGE_PREFIX, webView, handler);
    }
}
