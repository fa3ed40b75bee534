/*
 * Common create() contract for a tracker of type T.
 */
package com.ixdenor.analytics.mobile;

import com.ixdenor.analytics.mobile.base.functional.Optional;

/**
 * Builds one tracker. Where its view is gone (or, in a container, no single WebView is found), a
 * provider builds either nothing or a tracker with a null view; each provider says which.
 */
interface TrackerProvider<T> {
    /**
     * get() on an empty result throws, so callers check isPresent first.
     */
    Optional<T> create();
}
