// Stand-in for the mediation SDK that loads the adapter (no registry serves it): the members the adapter calls.
package com.supersonic.mediationsdk.utils;

/**
 * Counts the videos shown against the session's cap and tells when availability changes.
 */
public class RewardedVideoHelper {

    private int maxVideos = Integer.MAX_VALUE;
    private int currentVideo;
    private boolean available;
    private String placementName;

    public void reset() {
        currentVideo = 0;
        available = false;
        placementName = null;
    }

    public void setMaxVideo(int maxVideos) {
        this.maxVideos = maxVideos;
    }

    /**
     * An ad is available only while the cap is not reached.
     */
    public boolean isVideoAvailable() {
        return available && currentVideo < maxVideos;
    }

    /**
     * @return true when the availability seen by the host changed.
     */
    public boolean setVideoAvailability(boolean available) {
        boolean before = isVideoAvailable();
        this.available = available;
        return before != isVideoAvailable();
    }

    /**
     * @return true when this video reached the cap.
     */
    public boolean increaseCurrentVideo() {
        currentVideo++;
        return currentVideo == maxVideos;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    public String getPlacementName() {
        return placementName;
    }
}
