/*
 * Immutable settings; the no-argument constructor picks LogLevel.INFO.
 */
package com.ixdenor.analytics.mobile;

/**
 * Settings for the library's trackers.
 */
public class Options {

    private final LogLevel logLevel;

    public Options() {
        this(LogLevel.INFO);
    }

    public Options(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }
}
