package com.ixdenor.analytics.mobile;

import com.ixdenor.analytics.mobile.base.functional.Optional;

/**
 * Builds one tracker, or nothing when its view is gone.
 */
interface TrackerProvider<T> {
    Optional<T> create();
}
