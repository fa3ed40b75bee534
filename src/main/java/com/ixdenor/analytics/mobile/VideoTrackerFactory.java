/*
 * Builds a video tracker for one placement. Each create call makes a new NativeVideoTrackerImpl
 * from the placement id, the options and the owner's shared state as it is at the time of that
 * call.
 */
package com.ixdenor.analytics.mobile;

import com.ixdenor.analytics.mobile.base.functional.Optional;

class VideoTrackerFactory implements TrackerProvider<NativeVideoTracker>
{
    /**
     * The owner is kept rather than its sharedState, so create reads the state at call time
     * instead of the time of construction.
     */
    final TrackerHolder owner;
    final String placementId;
    final Options options;

    VideoTrackerFactory(final TrackerHolder owner,
                        final String placementId,
                        final Options options)
    {
        this.owner = owner;
        this.placementId = placementId;
        this.options = options;
    }

    @Override
    public Optional<NativeVideoTracker> create()
    {
        // Always returns a present Optional; placementId and options pass through unchecked.
        return Optional.of(new NativeVideoTrackerImpl(
                this.placementId,
                this.owner.sharedState,
                this.options));
    }
}
