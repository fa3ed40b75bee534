/*
 * Acts as the mediation layer for the adapter under Robolectric. It builds the adapter from a JSON
 * configuration that points at a local AdServer, registers itself for both rewarded video and
 * interstitial callbacks, and drives each format from init to close. Every callback prints its
 * name, and onVideoAvailabilityChanged also records the flag that the test's checks read. At the
 * end it prints every request the server recorded, then releases the adapter and closes the
 * server.
 */
package com.pelmevex.examples;

import android.app.Activity;
import android.os.Environment;

import com.supersonic.adapters.pelmevex.PelmeVexAdapter;
import com.supersonic.mediationsdk.AbstractAdapter;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.InterstitialManagerListener;
import com.supersonic.mediationsdk.sdk.RewardedVideoManagerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import adserver.AdServer;
import helpers.Renderer;
import helpers.Wait;

/**
 * Does the mediation SDK's part: loads the adapter against the stand-in ad server, then runs a
 * rewarded video and an interstitial, printing each callback and what the server recorded.
 * Run: mvn -q test -Dtest=MediationExample
 */
@RunWith(RobolectricTestRunner.class)
public class MediationExample implements RewardedVideoManagerListener, InterstitialManagerListener {
    /**
     * Written only by onVideoAvailabilityChanged and read by the Wait.until checks; it is the only
     * state the callbacks keep.
     */
    private boolean available;

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(new File("stubs/adserver/content"), 0);
        server.becomeProxy();
        // Sets the state that Environment.getExternalStorageState returns under Robolectric to
        // mounted, before the adapter starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The rewarded video block carries the app id, the server's base URL and its zone, while
        // the interstitial block carries only a zone. The base URL is read from the running
        // server, so the adapter's requests go to it.
        PelmeVexAdapter adapter = PelmeVexAdapter.getInstance("PelmeVex", "{"
                + "\"rewardedVideo\": {\"appId\": \"app-1\", \"baseUrl\": \"" + server.baseUrl() + "\", \"zone\": \"rv-zone\"},"
                + "\"interstitial\": {\"zone\": \"is-zone\"}}");
        adapter.setRewardedVideoListener(this);
        adapter.setInterstitialListener(this);

        System.out.println("== rewarded video");
        adapter.initRewardedVideo(activity, "app-key", "user-1");
        // The check can only become true after the adapter has called
        // onVideoAvailabilityChanged(true) following init.
        Wait.until(() -> available);
        adapter.showRewardedVideo("DefaultRewardedVideo");
        Wait.settle();
        // complete and close match the methods that the SDK's show() exposes to the page, which
        // report the reward confirmation and dismiss the dialog.
        Renderer.callShownAd("complete");
        Renderer.callShownAd("close");
        // available changes only through onVideoAvailabilityChanged, so this check depends on the
        // last value the adapter reported after the close.
        Wait.until(() -> available);

        System.out.println("== interstitial");
        adapter.initInterstitial(activity, "app-key", "user-1");
        Wait.settle();
        adapter.loadInterstitial();
        // Readiness is read from the adapter itself, since this listener keeps no flag for
        // onInterstitialReady.
        Wait.until(adapter::isInterstitialReady);
        adapter.showInterstitial("DefaultInterstitial");
        Wait.settle();
        Renderer.callShownAd("close");

        System.out.println("== requests the server recorded: " + server.getRequests().size());
        for (AdServer.Request request : server.getRequests()) {
            System.out.println(request);
        }
        adapter.release(activity);
        server.close();
    }

    @Override
    public void onRewardedVideoInitSuccess(AbstractAdapter adapter) {
        System.out.println("onRewardedVideoInitSuccess");
    }

    @Override
    public void onRewardedVideoInitFail(SupersonicError error, AbstractAdapter adapter) {
        System.out.println("onRewardedVideoInitFail " + error);
    }

    @Override
    public void onVideoAvailabilityChanged(boolean available, AbstractAdapter adapter) {
        System.out.println("onVideoAvailabilityChanged " + available);
        this.available = available;
    }

    @Override
    public void onRewardedVideoAdOpened(AbstractAdapter adapter) {
        System.out.println("onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement, AbstractAdapter adapter) {
        System.out.println("onRewardedVideoAdRewarded " + placement.getPlacementName());
    }

    @Override
    public void onRewardedVideoAdClosed(AbstractAdapter adapter) {
        System.out.println("onRewardedVideoAdClosed");
    }

    @Override
    public void onInterstitialInitSuccess(AbstractAdapter adapter) {
        System.out.println("onInterstitialInitSuccess");
    }

    @Override
    public void onInterstitialInitFail(SupersonicError error, AbstractAdapter adapter) {
        System.out.println("onInterstitialInitFail " + error);
    }

    @Override
    public void onInterstitialReady(AbstractAdapter adapter) {
        System.out.println("onInterstitialReady");
    }

    @Override
    public void onInterstitialLoadFailed(SupersonicError error, AbstractAdapter adapter) {
        System.out.println("onInterstitialLoadFailed " + error);
    }

    @Override
    public void onInterstitialOpen(AbstractAdapter adapter) {
        System.out.println("onInterstitialOpen");
    }

    @Override
    public void onInterstitialShowSuccess(AbstractAdapter adapter) {
        System.out.println("onInterstitialShowSuccess");
    }

    @Override
    public void onInterstitialClose(AbstractAdapter adapter) {
        System.out.println("onInterstitialClose");
    }
}
