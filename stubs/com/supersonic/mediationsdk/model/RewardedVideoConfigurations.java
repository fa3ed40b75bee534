// Stand-in for the mediation SDK that loads the adapter (no registry serves it): the host's rewarded-video placements.
package com.supersonic.mediationsdk.model;

public class RewardedVideoConfigurations {

    /**
     * The placement the host shows under this name; null without a name.
     */
    public Placement getRewardedVideoPlacement(String placementName) {
        return placementName == null ? null : new Placement(placementName);
    }
}
