/*
 * Holds a placement's settings until a player arrives, then builds a MediaPlayerVideoTracker for
 * that player and forwards player events to it.
 */
package com.ixdenor.analytics.mobile;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;

import java.util.Map;

class NativeVideoTrackerImpl implements NativeVideoTracker {
    final String placementId;
    final Context sharedState;
    final Options options;
    MediaPlayerVideoTracker tracker;

    NativeVideoTrackerImpl(String placementId, Context sharedState, Options options) {
        this.placementId = placementId;
        this.sharedState = sharedState;
        this.options = options;
    }

    @Override
    public boolean trackVideoAd(Map<String, String> adIds, MediaPlayer player, View view) {
        // With no player nothing is built, false is returned, and dispatchEvent goes on ignoring
        // events.
        if (player == null) {
            Log.e("NativeVideoTracker", "No player to track.");
            return false;
        }
        // Each successful call builds a new tracker and replaces the one that dispatchEvent feeds.
        tracker = new MediaPlayerVideoTracker(placementId, sharedState, options);
        tracker.track(adIds, player, view);
        return true;
    }

    @Override
    public void dispatchEvent(Map<String, Object> event) {
        if (tracker != null) {
            tracker.dispatchEvent(event);
        }
    }
}
