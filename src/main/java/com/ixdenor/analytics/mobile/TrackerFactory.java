/*
 * Builds a tracker either from a context and options or from no input.
 */
package com.ixdenor.analytics.mobile;

interface TrackerFactory<T>
{
    T create(final TrackerContext output, final Options options);

    T create();
}
