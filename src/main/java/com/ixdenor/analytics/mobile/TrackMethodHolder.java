/*
 * Names NativeDisplayTracker as the tracker class, and when the class loads it looks up that
 * interface's public track(Map) method by reflection. If the lookup fails, the exception is
 * reported and the method slot stays an empty Optional.
 */
package com.ixdenor.analytics.mobile;

import com.ixdenor.analytics.mobile.base.functional.Optional;

import java.lang.reflect.Method;
import java.util.Map;

class TrackMethodHolder implements TrackerClassProvider<NativeDisplayTracker>
{
    private static final Optional<Method> trackMethod;

    static
    {
        // Starts empty so the final field is still assigned when getMethod throws.
        Optional<Method> result = Optional.empty();
        try
        {
            result = Optional.of(NativeDisplayTracker.class.getMethod("track", Map.class));
        }
        catch (NoSuchMethodException e)
        {
            com.ixdenor.analytics.mobile.base.exception.ExceptionReporter.report(e);
        }
        trackMethod = result;
    }

    @Override
    public Class<NativeDisplayTracker> getTrackerClass()
    {
        return NativeDisplayTracker.class;
    }

}
