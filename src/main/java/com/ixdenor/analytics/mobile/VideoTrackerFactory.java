package com.ixdenor.analytics.mobile;

import com.ixdenor.analytics.mobile.base.functional.Optional;

/**
 * Each create() call builds a new tracker that shares the owner's sharedState.
 */
class VideoTrackerFactory implements TrackerProvider<NativeVideoTracker>
{
    final TrackerHolder owner;
    final String placementId;
    final Options metadata;

    VideoTrackerFactory(final TrackerHolder owner,
                        final String placementId,
                        final Options metadata)
    {
        this.owner = owner;
        this.placementId = placementId;
        this.metadata = metadata;
    }

    @Override
    public Optional<NativeVideoTracker> create()
    {
        // Always returns a present Optional; placementId and metadata pass through unchecked.
        return Optional.of(new NativeVideoTrackerImpl(
                this.placementId,
                this.owner.sharedState,
                this.metadata));
    }
}
