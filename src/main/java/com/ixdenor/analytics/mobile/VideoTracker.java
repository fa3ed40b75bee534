package com.ixdenor.analytics.mobile;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Polls the player every pollIntervalMs and turns state changes into start, pause, resume,
 * quartile and completion events.
 */
abstract class VideoTracker<PlayerOrIMAAd> extends BaseTracker<PlayerOrIMAAd> {

    protected VideoState state;
    protected int pollIntervalMs = 200; // 200 ms
    private int errorCount;
    /**
     * Stays -1 until a poll reports a positive play head.
     */
    private int maxPlayHead = -1;
    private int duration = -1;

    public VideoTracker(String competitionKey, TrackerTag tag, Options settings) {
        super(competitionKey, tag, settings);

        errorCount = 0;
        state = VideoState.UNINITIALIZED;
    }

    protected abstract Integer getPlayHead(); // returns the player's playhead in milliseconds.

    protected abstract boolean isPlaying(); // returns true if the player is playing

    /**
     * returns the duration of the video in milliseconds.
     */
    protected abstract Integer getDuration();

    @Override
    protected JSONObject buildEvent(Map<String, Object> event) {
        // Example: duration 30000 and max play head 29800 give 200, under 250, so the completion
        // stands; 29700 gives 300 and the event becomes AdStopped.
        final int deltaBetweenMaxPlayHeadAndDuration = duration - maxPlayHead;

        if (event.get("type").equals("AdVideoComplete")) {
            if (deltaBetweenMaxPlayHeadAndDuration >= 250) {
                state = VideoState.STOPPED;
                event.put("type", "AdStopped");
            } else {
                state = VideoState.COMPLETED;
            }
        }

        if (!event.containsKey("playHead")) {
            Integer playHead;
            // Fall back to the furthest play head seen if the player can't report one.
            try {
                playHead = getPlayHead();
            } catch (Exception ignored) {
                playHead = maxPlayHead;
            }
            event.put("playHead", playHead);
        }

        return super.buildEvent(event);
    }

    @Override
    protected void startTracking() {
        super.startTracking();

        // Start polling for video updates.
        ProgressPoller poller = new ProgressPoller(this);
        // The first poll runs one interval after tracking starts, not at once.
        handler.postDelayed(poller, pollIntervalMs);
    }

    protected boolean reportProgress() {
        if (playerRef.get() == null || isFinished()) {
            return false;
        }

        try {

            int playHead = getPlayHead();

            if (playHead <= 0) {
                // Video started but play head is not yet incremented, try again later.
                return true;
            }

            int duration = getDuration();
            boolean isPlaying = isPlaying();
            double quartileLength = duration / 4.0;
            double volume = getVolume();

            final Map<String, Object> event = new HashMap<String, Object>();

            if (playHead > maxPlayHead) {
                maxPlayHead = playHead;
            }

            // Duration is stored once, from the first poll that gets past the play head check.
            if (this.duration < 0) {
                this.duration = duration;
            }

            if (isPlaying) {
                if (state == VideoState.UNINITIALIZED) {
                    // We haven't yet issued the start call.
                    event.put("type", "AdVideoStart");
                    state = VideoState.PLAYING;
                } else if (state == VideoState.PAUSED) {
                    // We've already issued the start call, and it seems like we
                    // were paused at some point.
                    event.put("type", "AdPlaying");
                    state = VideoState.PLAYING;
                } else {
                    // Example: duration 20000 gives quarters of 5000; play head 12000 gives
                    // floor(2.4) - 1 = 1. Only 0 to 2 pick a name; before the first quarter the
                    // value is -1 and nothing is sent.
                    int quartile = (int) Math.floor(playHead / quartileLength) - 1;

                    if (quartile > -1 && quartile < 3) {
                        String eventName = eventNames[quartile];
                        if (!eventCounts.containsKey(eventName)) {
                            // It's the right time to issue a quartile event, and
                            // we haven't issued it before.
                            event.put("type", eventName);
                            eventCounts.put(eventName, 1);
                        }
                    }
                }
            } else {
                if (state != VideoState.PAUSED) {
                    // The player is not playing and no pause has been reported yet.
                    event.put("type", "AdPaused");
                    state = VideoState.PAUSED;
                }
            }

            if (event.containsKey("type")) {
                event.put("adVolume", volume);
                event.put("playHead", playHead);
                dispatchEvent(event);
            }

            return true;
        } catch (Exception e) {
            // Polling goes on through the first four failures (count 0 to 3) and stops on the
            // fifth.
            return errorCount++ <= 3;
        }
    }

}
