/*
 * Adapts a MediaPlayer to VideoTracker by reading play head, playing state and duration straight
 * from the live player.
 */
package com.ixdenor.analytics.mobile;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Follows an Android MediaPlayer.
 */
class MediaPlayerVideoTracker extends VideoTracker<MediaPlayer> {

    MediaPlayerVideoTracker(String placementId, Context context, Options options) {
        super(placementId, TrackerTag.VIDEO, options);
        this.context = context;
    }

    /**
     * Stores the ids and weak references before startTracking, which needs the context the
     * constructor already set.
     */
    void track(Map<String, String> adIds, MediaPlayer player, View view) {
        this.adIds = adIds;
        playerRef = new WeakReference<MediaPlayer>(player);
        adViewRef = new WeakReference<View>(view);
        startTracking();
    }

    @Override
    protected Integer getPlayHead() {
        // Reads the player through its weak reference on each call, so the tracker never keeps the
        // player alive.
        return playerRef.get().getCurrentPosition();
    }

    @Override
    protected boolean isPlaying() {
        return playerRef.get().isPlaying();
    }

    @Override
    protected Integer getDuration() {
        return playerRef.get().getDuration();
    }
}
