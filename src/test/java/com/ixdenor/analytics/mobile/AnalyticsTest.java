/*
 * Robolectric tests of the tracking classes. They cover finding an ad's WebView, the JavaScript
 * bridge that takes prefixed URLs and answers through a CommandHandler, and display and video
 * trackers that send events to their own tracking page. They also cover VideoTracker's progress
 * polling. Events reach a page as a loaded javascript:receive(...) URL, which lastEvent reads
 * back. The main looper runs only when a test idles it.
 */
package com.ixdenor.analytics.mobile;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import helpers.Renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric, so views, WebViews and MediaPlayer work through shadows on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private Activity activity;
    private FrameLayout container;
    private TrackerHolder holder;
    /**
     * Ad ids sent with every event; the tests check that advertiser acme comes back in the page's
     * events.
     */
    private final Map<String, String> adIds = new HashMap<>();
    /**
     * Answers any command with a script that names it, so the loaded URL
     * javascript:answer('viewState') shows which command reached the handler.
     */
    private final CommandHandler handler = command -> new CommandResult("answer('" + command + "')");

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        holder = new TrackerHolder(activity, new Options());
        adIds.put("advertiser", "acme");
    }

    private WebView webView(boolean javaScript) {
        WebView webView = new WebView(activity);
        // The bridge refuses pages without JavaScript, so most tests turn it on.
        webView.getSettings().setJavaScriptEnabled(javaScript);
        return webView;
    }

    private static JSONObject lastEvent(WebView page) throws Exception {
        String url = shadowOf(page).getLastLoadedUrl();
        // Fails with the URL as its message when the last load was not a receive call.
        assertTrue(url, url.startsWith("javascript:receive(") && url.endsWith(")"));
        // Strips the prefix and the closing parenthesis: javascript:receive({"type":"AdEarly"})
        // gives {"type":"AdEarly"}.
        return new JSONObject(url.substring("javascript:receive(".length(), url.length() - 1));
    }

    private static Map<String, Object> event(String type) {
        Map<String, Object> event = new HashMap<>();
        // Only the type is set; the trackers add the ad ids and their tracker tag, as the later
        // asserts show.
        event.put("type", type);
        return event;
    }

    @Test
    public void aWebAdTrackerKeepsTheClientAndAnswersTheViewState() throws Exception {
        WebView ad = webView(true);
        WebViewClient existing = new WebViewClient();
        ad.setWebViewClient(existing);
        container.addView(ad, 300, 250);
        // Runs the work posted so far on the main looper before the tracker looks at the view.
        shadowOf(Looper.getMainLooper()).idle();

        WebAdTracker tracker = holder.createWebAdTracker(container).get();
        // Under Robolectric the client sits in the WebView's shadow, so the bridge refuses to wrap it.
        assertFalse(tracker.startTracking());
        // The app's own client must still be the WebView's client after the refused start.
        assertSame(existing, shadowOf(ad).getWebViewClient());

        String script = ((WebTracker) tracker).handler.handleCommand("viewState").getScript();
        // The answer is a call to window.ixdenorViewState with the view's state as JSON, shown
        // first and then x.
        assertTrue(script, script.startsWith("window.ixdenorViewState({\"shown\":true,\"x\":0,"));
        ad.setVisibility(View.INVISIBLE);
        // Hiding the view turns shown to false in the next answer.
        assertTrue(((WebTracker) tracker).handler.handleCommand("viewState").getScript().contains("\"shown\":false"));
        // A command the handler does not know gives an empty result.
        assertTrue(((WebTracker) tracker).handler.handleCommand("other").isEmpty());
        // A layout with no WebView gives a tracker that cannot start.
        assertFalse(holder.createWebAdTracker(new FrameLayout(activity)).get().startTracking());
    }

    @Test
    public void theFinderTakesOnlyASingleWebView() {
        RecursiveWebViewFinder finder = new RecursiveWebViewFinder();
        assertFalse(finder.findWebView(new FrameLayout(activity)).isPresent());

        LinearLayout nested = new LinearLayout(activity);
        WebView inner = webView(true);
        nested.addView(new View(activity));
        nested.addView(inner);
        container.addView(nested);
        // The search goes into nested groups and passes over views that are not WebViews.
        assertSame(inner, finder.findWebView(container).get());

        container.addView(webView(true));
        // A second WebView anywhere in the tree means none is returned.
        assertFalse(finder.findWebView(container).isPresent());
        assertSame(inner, finder.findWebView(inner).get());

        FrameLayout threeGroups = new FrameLayout(activity);
        for (int i = 0; i < 3; i++) {
            LinearLayout group = new LinearLayout(activity);
            group.addView(webView(true));
            threeGroups.addView(group);
        }
        // Three WebViews in three separate groups still count as more than one.
        assertFalse(finder.findWebView(threeGroups).isPresent());
    }

    @Test
    public void theBridgeNeedsJavaScript() {
        // Cleared so that the first log under the bridge's tag is the one this call writes.
        ShadowLog.clear();
        WebView ad = webView(false);
        assertFalse(new JavaScriptBridge(activity, new Options()).injectBridge("ixdenor", ad, null));
        assertTrue(ShadowLog.getLogsForTag("JavaScriptBridge").get(0).msg.contains("JavaScript is not enabled"));
        assertNull(shadowOf(ad).getLastLoadedUrl());
    }

    @Test
    public void theBridgeConsumesItsPrefixFirstAndIsSilentWhenLoggingIsOff() {
        WebView page = webView(true);
        JavaScriptWebViewClient bridge = new JavaScriptWebViewClient("ixdenor", handler, new Options());
        final List<String> seen = new ArrayList<>();
        WebViewClient existing = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                seen.add(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                seen.add("finished " + url);
            }
        };
        DelegatingWebViewClient both = new DelegatingWebViewClient(existing, bridge);

        // The bridge takes the prefixed URL and loads the handler's answer into the page; the URL
        // never reaches the app's client.
        assertTrue(both.shouldOverrideUrlLoading(page, "ixdenor:viewState"));
        assertEquals("javascript:answer('viewState')", shadowOf(page).getLastLoadedUrl());
        assertFalse(both.shouldOverrideUrlLoading(page, "https://example.org/"));
        both.onPageFinished(page, "https://example.org/");
        // Only the ordinary URL reached the app's client, followed by the forwarded page-finished
        // call.
        assertEquals(List.of("https://example.org/", "finished https://example.org/"), seen);

        WebView silent = webView(true);
        JavaScriptWebViewClient off = new JavaScriptWebViewClient("ixdenor", handler, new Options(LogLevel.OFF));
        assertTrue(off.shouldOverrideUrlLoading(silent, "ixdenor:viewState"));
        // With LogLevel.OFF the prefixed URL is still taken, but no answer is loaded into the
        // page.
        assertNull(shadowOf(silent).getLastLoadedUrl());
    }

    /**
     * A main-frame GET with a gesture and no headers; only the URL differs between calls.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }

    @Test
    public void theAppClientKeepsTheLinksItTakesInTheRequestForm() {
        WebView page = webView(true);
        WebViewClient app = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Takes only app: links, and through the request form of the callback rather than
                // the string form.
                return "app".equals(request.getUrl().getScheme());
            }
        };
        DelegatingWebViewClient both = new DelegatingWebViewClient(app, new JavaScriptWebViewClient("ixdenor", handler, new Options()));

        // The app's client keeps its app: link, so the pair returns true.
        assertTrue(both.shouldOverrideUrlLoading(page, request("app://basket/add?sku=77")));
        // The bridge also handles the request form of an ixdenor: URL.
        assertTrue(both.shouldOverrideUrlLoading(page, request("ixdenor:viewState")));
        assertEquals("javascript:answer('viewState')", shadowOf(page).getLastLoadedUrl());
        assertFalse(both.shouldOverrideUrlLoading(page, request("https://example.org/")));
    }

    @Test
    public void aDisplayTrackerReportsOnceThePageHasLoadedAndCleansUp() throws Exception {
        View banner = new View(activity);
        container.addView(banner, 320, 50);
        NativeDisplayTrackerImpl tracker = (NativeDisplayTrackerImpl) holder.createNativeDisplayTracker(banner, "d-1").get();
        tracker.track(adIds);
        WebView page = tracker.webTracker;
        // track loads TRACKING_PAGE into the tracker's own WebView with loadDataWithBaseURL.
        assertEquals(BaseTracker.TRACKING_PAGE, shadowOf(page).getLastLoadDataWithBaseURL().data);
        tracker.dispatchEvent(event("AdEarly"));
        shadowOf(Looper.getMainLooper()).idle();
        // An event sent before the page has loaded is held back: nothing reaches the page, even
        // after the main looper idles.
        assertNull(shadowOf(page).getLastLoadedUrl());

        Renderer.finishLoading(page);
        // Once loading finishes, the last event delivered is the view state. It carries the key,
        // the view's height of 50, the ad ids and the DISPLAY tag.
        JSONObject state = lastEvent(page);
        assertEquals("viewState", state.getString("type"));
        assertEquals("d-1", state.getString("key"));
        assertEquals(50, state.getInt("height"));
        assertEquals("acme", state.getJSONObject("adIds").getString("advertiser"));
        assertEquals("DISPLAY", state.getString("tracker"));

        tracker.stopTracking();
        // Two seconds of main-looper time let delayed work run; after that the page is destroyed
        // and the field is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(page).wasDestroyCalled());
        assertNull(tracker.webTracker);
    }

    @Test
    public void eventsBeforeThePageLoadsWaitForIt() throws Exception {
        NativeDisplayTrackerImpl tracker = (NativeDisplayTrackerImpl) holder.createNativeDisplayTracker(null, "d-2").get();
        tracker.track(adIds);
        tracker.dispatchEvent(event("AdEarly"));
        // Ends the load by calling the page client's onPageFinished directly.
        shadowOf(tracker.webTracker).getWebViewClient().onPageFinished(tracker.webTracker, "about:blank");
        // The held event is delivered after the load, with the ad ids and the DISPLAY tag added.
        JSONObject early = lastEvent(tracker.webTracker);
        assertEquals("AdEarly", early.getString("type"));
        assertEquals("acme", early.getJSONObject("adIds").getString("advertiser"));
        assertEquals("DISPLAY", early.getString("tracker"));
    }

    @Test
    public void aVideoIsFollowedFromStartToCompletion() throws Exception {
        // The shadow player for ad.mp4 reports a 7500 ms duration and prepares without delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("ad.mp4"), new ShadowMediaPlayer.MediaInfo(7500, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("ad.mp4");
        player.prepare();
        NativeVideoTracker video = holder.createNativeVideoTracker("p-1").get();
        player.setOnCompletionListener(mp -> video.dispatchEvent(event("AdVideoComplete")));
        player.start();
        assertTrue(video.trackVideoAd(adIds, player, container));
        WebView page = Renderer.finishLoading(((NativeVideoTrackerImpl) video).tracker.webTracker);

        List<String> types = new ArrayList<>();
        // 161 steps of 50 ms reach 8050 ms, past the 7500 ms end, so completion fires. The
        // quartiles fall at 1875, 3750 and 5625 ms.
        for (int ms = 0; ms <= 8000; ms += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String type = lastEvent(page).getString("type");
            // Records each new event type once, skipping view states and repeats of the last type,
            // so the list shows the distinct events in order.
            if (!type.equals("viewState") && (types.isEmpty() || !types.get(types.size() - 1).equals(type))) {
                types.add(type);
            }
        }
        assertEquals(List.of("AdVideoStart", "AdVideoFirstQuartile", "AdVideoMidpoint", "AdVideoThirdQuartile",
                "AdVideoComplete"), types);
        assertTrue(shadowOf(page).wasDestroyCalled());
    }

    /**
     * A player whose play head, duration and failures the test sets.
     */
    static class SetPlayer extends VideoTracker<Object> {
        int playHead;
        int duration = 20000;
        boolean playing = true;
        /**
         * When set, every play-head read throws it, like a failed player.
         */
        RuntimeException failure;
        /**
         * Holds events as buildEvent makes them, instead of sending them to a page.
         */
        final List<JSONObject> sent = new ArrayList<>();

        SetPlayer() {
            super("v", TrackerTag.VIDEO, new Options());
            // VideoTracker's fields are filled by hand: the application as context, and a
            // reference to this object as the player, so the tracker has a player to poll.
            context = org.robolectric.RuntimeEnvironment.getApplication();
            playerRef = new java.lang.ref.WeakReference<Object>(this);
        }

        @Override
        protected Integer getPlayHead() {
            if (failure != null) {
                throw failure;
            }
            return playHead;
        }

        @Override
        protected boolean isPlaying() {
            return playing;
        }

        @Override
        protected Integer getDuration() {
            return duration;
        }

        @Override
        void dispatchEvent(Map<String, Object> event) {
            sent.add(buildEvent(event));
        }

        /**
         * Moves the play head and polls once. Returns the type of the first event that poll built,
         * or null when it built none.
         */
        String at(int playHead) throws Exception {
            this.playHead = playHead;
            int before = sent.size();
            reportProgress();
            return sent.size() == before ? null : sent.get(before).getString("type");
        }
    }

    @Test
    public void quartilesStartAtTheirBoundariesAndPausesAreReported() throws Exception {
        SetPlayer player = new SetPlayer();
        // No event at 0 ms; the first movement, to 100 ms, gives AdVideoStart.
        assertNull(player.at(0));
        assertEquals("AdVideoStart", player.at(100));
        assertNull(player.at(4999));
        // The first quartile of a 20000 ms ad fires exactly at 5000 ms and not at 4999 ms.
        assertEquals("AdVideoFirstQuartile", player.at(5000));
        assertNull(player.at(6000));
        player.playing = false;
        // A poll while not playing reports the pause, and the next poll while playing reports the
        // resume.
        assertEquals("AdPaused", player.at(6100));
        player.playing = true;
        assertEquals("AdPlaying", player.at(6200));
        assertEquals("AdVideoMidpoint", player.at(10000));
        assertEquals("AdVideoThirdQuartile", player.at(15000));
        // 19999 ms gives no event, because completion does not come from polling.
        assertNull(player.at(19999));
    }

    @Test
    public void completionWithin250MsOfTheEndCompletesElseStops() throws Exception {
        SetPlayer near = new SetPlayer();
        near.at(100);
        // 19751 ms is 249 ms before the 20000 ms end, inside the 250 ms window, so the complete
        // event stands.
        near.at(19751);
        // dispatchEvent here only records buildEvent's result, so the type in sent is whatever
        // buildEvent made of the event.
        near.dispatchEvent(event("AdVideoComplete"));
        assertEquals("AdVideoComplete", near.sent.get(near.sent.size() - 1).getString("type"));
        assertEquals(VideoState.COMPLETED, near.state);

        SetPlayer early = new SetPlayer();
        early.at(100);
        // 19750 ms is exactly 250 ms from the end, outside the window, so buildEvent turns the
        // complete event into AdStopped.
        early.at(19750);
        early.dispatchEvent(event("AdVideoComplete"));
        assertEquals("AdStopped", early.sent.get(early.sent.size() - 1).getString("type"));
        assertEquals(VideoState.STOPPED, early.state);
    }

    @Test
    public void pollingGoesOnThroughFourErrorsAndStopsOnTheFifth() {
        SetPlayer player = new SetPlayer();
        player.failure = new IllegalStateException("player released");
        for (int i = 0; i < 4; i++) {
            // Four failing polls in a row still ask for polling to go on.
            assertTrue(player.reportProgress());
        }
        // The fifth failure in a row ends the polling.
        assertFalse(player.reportProgress());
    }
}
