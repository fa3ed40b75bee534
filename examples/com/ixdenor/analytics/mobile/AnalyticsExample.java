/*
 * Runs all three tracker kinds under Robolectric on one activity whose content is a FrameLayout,
 * and prints what each one produced. It sits in the library's own package so it can reach
 * package-private fields such as WebTracker.handler, NativeDisplayTrackerImpl.webTracker and
 * NativeVideoTrackerImpl.tracker. Every tracker comes from one TrackerHolder built with default
 * Options. The display banner also serves as the video ad's view.
 */
package com.ixdenor.analytics.mobile;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import helpers.Renderer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Tracks a web ad, a display ad and a video ad through TrackerHolder, playing the renderer's part
 * where Robolectric has none, and prints what reached each tracking page.
 * Run: mvn -q test -Dtest=AnalyticsExample
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        TrackerHolder holder = new TrackerHolder(activity, new Options());
        Map<String, String> adIds = new HashMap<String, String>();
        adIds.put("advertiser", "acme");

        System.out.println("== web ad");
        WebView webAd = new WebView(activity);
        webAd.getSettings().setJavaScriptEnabled(true);
        container.addView(webAd, 300, 250);
        // container is statically a FrameLayout, so the ViewGroup overload is chosen; it needs
        // exactly one WebView inside, and at this point webAd is the only child. get() throws
        // NoSuchElementException if the provider built nothing.
        WebAdTracker web = holder.createWebAdTracker(container).get();
        System.out.println("bridge installed: " + web.startTracking());
        // Calls the bridge's handler directly rather than from page script, so the printed script
        // carries webAd's current view state.
        System.out.println("answer to viewState: " + ((WebTracker) web).handler.handleCommand("viewState").getScript());

        System.out.println("== display ad");
        View banner = new View(activity);
        container.addView(banner, 320, 50);
        NativeDisplayTracker display = holder.createNativeDisplayTracker(banner, "display-1").get();
        display.track(adIds);
        WebView displayPage = Renderer.finishLoading(((NativeDisplayTrackerImpl) display).webTracker);
        System.out.println(shadowOf(displayPage).getLastLoadedUrl());
        display.stopTracking();

        System.out.println("== video ad");
        DataSource video = DataSource.toDataSource("ad.mp4");
        // Robolectric's MediaInfo gives the media a 7500 ms duration and no preparation delay, so
        // prepare() returns at once and playback completes once the main looper's clock passes
        // 7500 ms.
        ShadowMediaPlayer.addMediaInfo(video, new ShadowMediaPlayer.MediaInfo(7500, 0));
        final MediaPlayer player = new MediaPlayer();
        player.setDataSource("ad.mp4");
        player.prepare();
        final NativeVideoTracker videoTracker = holder.createNativeVideoTracker("placement-1").get();
        // The only source of AdVideoComplete; dispatchEvent ignores it unless trackVideoAd has
        // already built a tracker.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Map<String, Object> event = new HashMap<String, Object>();
                event.put("type", "AdVideoComplete");
                videoTracker.dispatchEvent(event);
            }
        });
        player.start();
        videoTracker.trackVideoAd(adIds, player, banner);
        WebView videoPage = Renderer.finishLoading(((NativeVideoTrackerImpl) videoTracker).tracker.webTracker);
        String last = null;
        // 161 steps of 50 ms advance the main looper by 8050 ms, past the 7500 ms duration. A URL
        // is printed only when it differs from the previous step and its type starts with Ad, so
        // viewState events are left out.
        for (int ms = 0; ms <= 8000; ms += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String url = shadowOf(videoPage).getLastLoadedUrl();
            if (url != null && !url.equals(last) && url.contains("\"type\":\"Ad")) {
                System.out.println(url);
            }
            last = url;
        }
    }
}
