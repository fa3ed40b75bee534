/*
 * Builds a display tracker on demand: each create call reads the view out of the weak reference at
 * that moment and passes it, the tracker id, the options and the owner's current shared state to a
 * new NativeDisplayTrackerImpl.
 */
package com.ixdenor.analytics.mobile;

import android.view.View;

import com.ixdenor.analytics.mobile.base.functional.Optional;

import java.lang.ref.WeakReference;

class DisplayTrackerFactory implements TrackerProvider<NativeDisplayTracker>
{
    final TrackerHolder owner;
    final WeakReference viewRef;
    final String trackerId;
    final Options options;

    DisplayTrackerFactory(final TrackerHolder owner,
                          final WeakReference viewRef,
                          final String trackerId,
                          final Options options
    )
    {
        this.owner = owner;
        this.viewRef = viewRef;
        this.trackerId = trackerId;
        this.options = options;
    }

    @Override
    public Optional<NativeDisplayTracker> create()
    {
        // WeakReference.get returns null once the view has been collected, and casting null
        // succeeds, so the tracker can receive a null view here.
        final View view = (View) this.viewRef.get();
        return Optional.of(new NativeDisplayTrackerImpl(view, this.trackerId,
                this.owner.sharedState,
                this.options));
    }
}
