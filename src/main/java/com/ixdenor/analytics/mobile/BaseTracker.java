/*
 * Shared core of the native trackers. A subclass sets context, adIds and the weak view or player,
 * then startTracking loads the inline tracking page into a hidden, JavaScript-enabled WebView.
 * dispatchEvent adds key, tag and ids to each event and either sends it to the page or queues it.
 * onTrackerReady flushes the queue in arrival order and links the PageTracker back to this
 * tracker. A completion, a stop or stopPolling ends the tracker, after which every event is
 * dropped.
 */
package com.ixdenor.analytics.mobile;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.ixdenor.analytics.mobile.base.exception.ExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the tracking page into a hidden WebView and hands it the tracker's events; events that
 * come before the page has loaded wait for it.
 */
abstract class BaseTracker<T> {
    static final String TRACKING_PAGE = "<html><body><script>var received = [];"
            + "function receive(event) { received.push(event); }</script></body></html>";

    final String key;
    final TrackerTag tag;
    final Options settings;
    Context context;
    Map<String, String> adIds = new HashMap<String, String>();
    WeakReference<View> adViewRef = new WeakReference<View>(null);
    WeakReference<T> playerRef = new WeakReference<T>(null);
    WebView webTracker;
    PageTracker pageTracker;
    boolean pageLoaded;
    final Handler handler = new Handler(Looper.getMainLooper());
    String[] eventNames = {"AdVideoFirstQuartile", "AdVideoMidpoint", "AdVideoThirdQuartile"};
    final Map<String, Integer> eventCounts = new HashMap<String, Integer>();
    private final List<JSONObject> waiting = new ArrayList<JSONObject>();
    private boolean ready;
    private boolean finished;

    BaseTracker(String competitionKey, TrackerTag tag, Options settings) {
        this.key = competitionKey;
        this.tag = tag;
        this.settings = settings;
    }

    /**
     * context must already be set, as the subclasses do in their constructors; with a null base
     * URL the page loads as about:blank.
     */
    protected void startTracking() {
        webTracker = new WebView(context);
        webTracker.getSettings().setJavaScriptEnabled(true);
        webTracker.setWebViewClient(new PageFinishedClient(this));
        webTracker.loadDataWithBaseURL(null, TRACKING_PAGE, "text/html", "UTF-8", null);
    }

    void onTrackerReady() {
        ready = true;
        pageTracker.tracker = this;
        // Queued events go out in the order they were dispatched and ahead of any later event,
        // since ready is already true.
        for (JSONObject event : waiting) {
            PageTracker.send(webTracker, event);
        }
        waiting.clear();
    }

    boolean isFinished() {
        return finished;
    }

    /**
     * Stops the page tracker and any polling, then cleans up.
     */
    void stopPolling() {
        finished = true;
        if (pageTracker != null) {
            pageTracker.stop();
        }
        // A null token removes every pending callback and message on this handler, so the cleanup
        // task posted next is the only one left.
        handler.removeCallbacksAndMessages(null);
        handler.post(new TrackerCleanupTask(this));
    }

    protected JSONObject buildEvent(Map<String, Object> event) {
        JSONObject built = new JSONObject();
        try {
            for (Map.Entry<String, Object> field : event.entrySet()) {
                built.put(field.getKey(), field.getValue());
            }
            // Put after the event's own fields, so an event field named key, tracker or adIds is
            // overwritten. Example: {type: AdVideoComplete} for placement-1 becomes {type:
            // AdVideoComplete, key: placement-1, tracker: VIDEO, adIds: {...}}.
            built.put("key", key);
            built.put("tracker", tag.name());
            built.put("adIds", new JSONObject(adIds));
        } catch (JSONException e) {
            ExceptionHandler.handleException(e);
        }
        return built;
    }

    /**
     * The device's media volume, from 0 to 1.
     */
    double getVolume() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The integer volumes are divided as doubles, so level 7 of 15 gives about 0.467 rather
        // than 0.
        return (double) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * A completion or stop event ends the tracking.
     */
    void dispatchEvent(Map<String, Object> event) {
        if (finished) {
            return;
        }
        JSONObject built = buildEvent(event);
        if (ready) {
            PageTracker.send(webTracker, built);
        } else {
            waiting.add(built);
        }
        Object type = event.get("type");
        // finished is set only after the event is sent or queued, so the ending event itself still
        // reaches the page.
        if ("AdVideoComplete".equals(type) || "AdStopped".equals(type)) {
            finished = true;
        }
    }
}
