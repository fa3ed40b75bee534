/*
 * Logs with the stack trace and never rethrows, so callers continue with whatever they had built.
 */
package com.ixdenor.analytics.mobile.base.exception;

import android.util.Log;

/**
 * Logs an exception that a tracker caught, so that the host app goes on.
 */
public class ExceptionHandler {

    public static void handleException(Exception e) {
        Log.e("AnalyticsException", "Caught exception", e);
    }
}
