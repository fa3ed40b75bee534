package com.ixdenor.analytics.mobile;

import android.media.MediaPlayer;
import android.view.View;

import java.util.Map;

/**
 * Tracks video ads that a MediaPlayer plays.
 */
public interface NativeVideoTracker {
    /**
     * Starts polling the player; the ids reach the tracking page with each event.
     */
    boolean trackVideoAd(Map<String, String> adIds, MediaPlayer player, View view);

    /**
     * Reports an event that the player itself gives, such as {"type": "AdVideoComplete"}.
     */
    void dispatchEvent(Map<String, Object> event);
}
