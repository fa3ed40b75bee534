/*
 * Tests the Supersonic mediation adapter for PelmeVex with the test class itself as the
 * rewarded-video and interstitial listener. Every callback appends a short label to events, and
 * tests compare that list with the expected sequence. Each test gets the adapter with a JSON
 * config whose rewardedVideo part holds the app id, the local AdServer's base URL and a zone, then
 * inits an ad type and waits for events. Renderer.callShownAd drives the shown ad's page with
 * events such as complete and close. tearDown releases the adapter, and the last lifecycle test
 * shows that getInstance then builds a new one.
 */
package com.supersonic.adapters.pelmevex;

import android.app.Activity;
import android.os.Environment;
import android.webkit.WebView;

import com.pelmevex.android.service.PelmeVexService;
import com.supersonic.mediationsdk.AbstractAdapter;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.InterstitialManagerListener;
import com.supersonic.mediationsdk.sdk.RewardedVideoManagerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adserver.AdServer;
import helpers.Renderer;
import helpers.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PelmeVexAdapterTest implements RewardedVideoManagerListener, InterstitialManagerListener {
    /**
     * Filled in call order by the listener callbacks at the end of the class.
     */
    private final List<String> events = new ArrayList<>();
    private AdServer server;
    private Activity activity;
    /**
     * Set by adapter(); the invalid-config test nulls it after releasing it itself, so tearDown
     * doesn't release a second time.
     */
    private PelmeVexAdapter adapter;

    @Before
    public void setUp() throws Exception {
        server = new AdServer(new File("stubs/adserver/content"), 0);
        server.becomeProxy();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        if (adapter != null) {
            adapter.release(activity);
        }
        server.close();
    }

    /**
     * rewardedVideo is spliced in as raw JSON members, so the caller must pass valid key-value
     * text; the interstitial part holds only a zone.
     */
    private PelmeVexAdapter adapter(String rewardedVideo, String interstitialZone) {
        adapter = PelmeVexAdapter.getInstance("PelmeVex", "{\"rewardedVideo\": {" + rewardedVideo + "},"
                + " \"interstitial\": {\"zone\": \"" + interstitialZone + "\"}}");
        adapter.setRewardedVideoListener(this);
        adapter.setInterstitialListener(this);
        return adapter;
    }

    private String settings(String more) {
        // Returns members without braces, so more must start with a comma, as in ",
        // \"maxAdsPerSession\": 1".
        return "\"appId\": \"app-1\", \"baseUrl\": \"" + server.baseUrl() + "\", \"zone\": \"rv-zone\"" + more;
    }

    /**
     * The assert after the wait turns a timeout into a failure that lists the events seen so far.
     */
    private void waitFor(String event) throws InterruptedException {
        Wait.until(() -> events.contains(event));
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    private PelmeVexAdapter readyRewardedVideo(String more) throws InterruptedException {
        adapter(settings(more), "is-zone").initRewardedVideo(activity, "key", "user");
        waitFor("available true");
        return adapter;
    }

    @Test
    public void rewardedVideoShowsRewardsClosesAndLoadsTheNext() throws Exception {
        readyRewardedVideo("");
        // Init alone leads to an ad for rv-zone, so availability turns true without a separate
        // load call.
        assertEquals(Arrays.asList("rv init", "available true"), events);

        events.clear();
        // Showing drops availability before opening; complete yields the reward for the placement,
        // close reports closed, and the next ad loads so availability comes back.
        adapter.showRewardedVideo("Home");
        Renderer.callShownAd("complete");
        Renderer.callShownAd("close");
        waitFor("available true");
        assertEquals(Arrays.asList("available false", "opened", "rewarded Home", "closed", "available true"), events);
    }

    @Test
    public void theSessionCapEndsAvailability() throws Exception {
        readyRewardedVideo(", \"maxAdsPerSession\": 1");
        adapter.showRewardedVideo("Home");
        Renderer.callShownAd("close");
        // Eighty settles give a next load time to finish; with the cap of one reached, no
        // availability is reported again and the list ends at closed.
        for (int i = 0; i < 80; i++) {
            Wait.settle(); // the next ad loads meanwhile
        }
        assertFalse(adapter.isRewardedVideoAvailable());
        assertEquals(Arrays.asList("rv init", "available true", "available false", "opened", "closed"), events);
    }

    @Test
    public void interstitialLoadsShowsAndCloses() throws Exception {
        adapter(settings(""), "is-zone").initInterstitial(activity, "key", "user");
        waitFor("is init");
        adapter.loadInterstitial();
        waitFor("is ready");
        assertTrue(adapter.isInterstitialReady());

        adapter.showInterstitial("Level");
        // The ad stops counting as ready as soon as it is shown.
        assertFalse(adapter.isInterstitialReady());
        Renderer.callShownAd("close");
        assertEquals(Arrays.asList("is init", "is ready", "is open", "is shown", "is closed"), events);
    }

    @Test
    public void aZoneWithoutAnAdFailsToLoad() throws Exception {
        adapter(settings(""), "no-such-zone").initInterstitial(activity, "key", "user");
        waitFor("is init");
        adapter.loadInterstitial();
        waitFor("is load failed");
        assertFalse(adapter.isInterstitialReady());
    }

    @Test
    public void aRepeatedReadyEventIsReportedOnce() throws Exception {
        adapter(settings(""), "is-zone").initInterstitial(activity, "key", "user");
        waitFor("is init");
        adapter.loadInterstitial();
        waitFor("is ready");
        // Calling onAdReady again directly for the same zone must not repeat the is ready event.
        adapter.onAdReady("is-zone");
        assertEquals(1, events.stream().filter("is ready"::equals).count());
    }

    @Test
    public void showingWithNoReadyAdOpensNothing() throws Exception {
        adapter(settings(""), "is-zone").initInterstitial(activity, "key", "user");
        waitFor("is init");
        // Showing before any load reports a load failure instead of opening.
        adapter.showInterstitial("Level");
        waitFor("is load failed");
        assertFalse(events.contains("is open"));
    }

    @Test
    public void aSecondAdTypeInitsAtOnceOnceTheSdkHasStarted() throws Exception {
        readyRewardedVideo("");
        adapter.initInterstitial(activity, "key", "user");
        // The rewarded-video init has already started the SDK, so interstitial init reports
        // success within the call, with no wait.
        assertEquals("is init", events.get(events.size() - 1));
    }

    @Test
    public void anInvalidConfigFailsInitAndStartsNothing() throws Exception {
        // Missing appId, empty baseUrl, a non-numeric cap and a zero cap.
        String[] invalid = {
                "\"baseUrl\": \"" + server.baseUrl() + "\", \"zone\": \"rv-zone\"",
                "\"appId\": \"app-1\", \"baseUrl\": \"\", \"zone\": \"rv-zone\"",
                settings(", \"maxAdsPerSession\": \"many\""),
                settings(", \"maxAdsPerSession\": 0"),
        };
        for (String rewardedVideo : invalid) {
            events.clear();
            adapter(rewardedVideo, "is-zone").initRewardedVideo(activity, "key", "user");
            adapter.initInterstitial(activity, "key", "user");
            for (int i = 0; i < 8; i++) {
                Wait.settle(); // a start would report meanwhile
            }
            // Exactly two events, both failures, and nothing from a start.
            assertEquals(rewardedVideo, 2, events.size());
            assertTrue(rewardedVideo, events.get(0).startsWith("rv init failed"));
            assertTrue(rewardedVideo, events.get(1).startsWith("is init failed"));
            adapter.release(activity);
        }
        // Already released inside the loop, so tearDown must skip it.
        adapter = null;
    }

    @Test
    public void lifecycleReachesTheSdkAndReleaseBuildsANewAdapter() throws Exception {
        readyRewardedVideo("");
        adapter.showRewardedVideo("Home");
        // Returns the shown WebView so the test can check that the adapter's onPause and onResume
        // reach it.
        WebView shown = Renderer.callShownAd(null);
        adapter.onPause(activity);
        assertTrue(shadowOf(shown).wasOnPauseCalled());
        adapter.onResume(activity);
        assertTrue(shadowOf(shown).wasOnResumeCalled());

        PelmeVexAdapter released = adapter;
        adapter.release(activity);
        // A released adapter is not reused: getInstance then yields a different object.
        assertNotSame(released, adapter(settings(""), "is-zone"));
    }

    @Test
    public void startSetsTheServiceStateFromTheManifestsHeaders() throws Exception {
        // Zeroed so the latitude asserted below can only come from the manifest response.
        PelmeVexService.setLatitude(0);
        PelmeVexService.setLongitude(0);
        readyRewardedVideo("");
        assertEquals("app-1", PelmeVexService.getAppId());
        assertEquals(activity.getPackageName(), PelmeVexService.getAppBundle());
        assertTrue(PelmeVexService.getScreenSize().matches("\\d+x\\d+"));
        // These values come from the stub server's response when the manifest is loaded.
        assertEquals("198.51.100.23", PelmeVexService.getIPAddress());
        assertEquals(52.52, PelmeVexService.getLatitude(), 1e-9);
    }

    @Test
    public void showingReportsShownRewardAndClosesOnTheBackKey() throws Exception {
        readyRewardedVideo("");
        events.clear();
        adapter.showRewardedVideo("Home");
        Wait.settle();
        assertTrue(events.contains("opened"));
        Renderer.callShownAd("complete");
        // The back key on the ad's dialog closes it just as the page's close event does.
        ShadowDialog.getLatestDialog().onBackPressed();
        Wait.settle();
        // Only the first four events are compared, because the next ad's availability may already
        // have been reported after them.
        assertEquals(Arrays.asList("available false", "opened", "rewarded Home", "closed"), events.subList(0, 4));
    }

    /**
     * Each callback records a label, and the rewarded label adds the placement name so tests see
     * which placement was rewarded.
     */
    @Override
    public void onRewardedVideoInitSuccess(AbstractAdapter adapter) {
        events.add("rv init");
    }

    @Override
    public void onRewardedVideoInitFail(SupersonicError error, AbstractAdapter adapter) {
        // Init-failure labels end with the error text, so tests match them with startsWith.
        events.add("rv init failed " + error);
    }

    @Override
    public void onVideoAvailabilityChanged(boolean available, AbstractAdapter adapter) {
        events.add("available " + available);
    }

    @Override
    public void onRewardedVideoAdOpened(AbstractAdapter adapter) {
        events.add("opened");
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement, AbstractAdapter adapter) {
        events.add("rewarded " + placement.getPlacementName());
    }

    @Override
    public void onRewardedVideoAdClosed(AbstractAdapter adapter) {
        events.add("closed");
    }

    @Override
    public void onInterstitialInitSuccess(AbstractAdapter adapter) {
        events.add("is init");
    }

    @Override
    public void onInterstitialInitFail(SupersonicError error, AbstractAdapter adapter) {
        events.add("is init failed " + error);
    }

    @Override
    public void onInterstitialReady(AbstractAdapter adapter) {
        events.add("is ready");
    }

    @Override
    public void onInterstitialLoadFailed(SupersonicError error, AbstractAdapter adapter) {
        events.add("is load failed");
    }

    @Override
    public void onInterstitialOpen(AbstractAdapter adapter) {
        events.add("is open");
    }

    @Override
    public void onInterstitialShowSuccess(AbstractAdapter adapter) {
        events.add("is shown");
    }

    @Override
    public void onInterstitialClose(AbstractAdapter adapter) {
        events.add("is closed");
    }
}
