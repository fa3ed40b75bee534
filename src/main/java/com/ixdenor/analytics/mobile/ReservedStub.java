package com.ixdenor.analytics.mobile;

/**
 * Declares no fields or methods, so instances carry no state.
 */
class ReservedStub {
}
