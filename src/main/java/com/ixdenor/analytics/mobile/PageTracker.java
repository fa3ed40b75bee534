/*
 * Self-rescheduling main-thread runnable. start posts it; each run sends one viewState event built
 * by the linked tracker and posts itself again after REPORT_INTERVAL_MS; stop removes the pending
 * run. WebTracker and BaseTracker also use viewState and send on their own.
 */
package com.ixdenor.analytics.mobile;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reports the ad view's state to the tracking page every second, as an event that its tracker
 * builds.
 */
class PageTracker implements Runnable {
    static final int REPORT_INTERVAL_MS = 1000;

    final View adView;
    final WebView page;
    final Options options;
    final String key;
    /**
     * Set once the page has loaded, before the first report.
     */
    BaseTracker<?> tracker;
    private final Handler handler = new Handler(Looper.getMainLooper());

    PageTracker(View adView, WebView page, Options options, String key) {
        this.adView = adView;
        this.page = page;
        this.options = options;
        this.key = key;
    }

    void start() {
        handler.post(this);
    }

    void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        Map<String, Object> state = viewState(adView);
        state.put("type", "viewState");
        // tracker must be set before the first run, since buildEvent adds its key, tag and ids.
        send(page, tracker.buildEvent(state));
        handler.postDelayed(this, REPORT_INTERVAL_MS);
    }

    /**
     * Whether the view is shown, and its rectangle on screen.
     */
    static Map<String, Object> viewState(View view) {
        Map<String, Object> state = new LinkedHashMap<String, Object>();
        int[] location = new int[2];
        if (view != null) {
            // A null view leaves location at {0, 0}, so the result is shown false with all four
            // numbers zero.
            view.getLocationOnScreen(location);
        }
        state.put("shown", view != null && view.isShown());
        state.put("x", location[0]);
        state.put("y", location[1]);
        state.put("width", view == null ? 0 : view.getWidth());
        state.put("height", view == null ? 0 : view.getHeight());
        return state;
    }

    /**
     * Hands an event to the tracking page's receive function.
     */
    static void send(WebView page, JSONObject event) {
        // The JSONObject's text becomes a literal argument, e.g.
        // javascript:receive({"type":"viewState",...}), which the page's receive function pushes
        // onto received.
        page.loadUrl("javascript:receive(" + event + ")");
    }
}
