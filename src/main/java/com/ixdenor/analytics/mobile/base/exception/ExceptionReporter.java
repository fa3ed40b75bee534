/*
 * Forwards to ExceptionHandler and adds no handling of its own.
 */
package com.ixdenor.analytics.mobile.base.exception;

/**
 * Reports an exception raised while the library sets itself up.
 */
public class ExceptionReporter {

    public static void report(Exception e) {
        ExceptionHandler.handleException(e);
    }
}
