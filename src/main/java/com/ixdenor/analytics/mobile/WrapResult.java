/*
 * Outcome half of ClientWrapper.wrap's result pair.
 */
package com.ixdenor.analytics.mobile;

enum WrapResult {
    OKAY,
    FAIL
}
