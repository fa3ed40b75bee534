/*
 * Two levels; Options falls back to INFO when none is given.
 */
package com.ixdenor.analytics.mobile;

/**
 * OFF stops the bridge from handling commands.
 */
public enum LogLevel {
    OFF,
    INFO
}
