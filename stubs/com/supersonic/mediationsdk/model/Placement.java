// Stand-in for the mediation SDK that loads the adapter (no registry serves it): the placement handed to listeners.
package com.supersonic.mediationsdk.model;

public class Placement {

    private final String placementName;

    public Placement(String placementName) {
        this.placementName = placementName;
    }

    public String getPlacementName() {
        return placementName;
    }
}
