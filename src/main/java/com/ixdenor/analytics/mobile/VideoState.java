/*
 * Lists the playback states that VideoTracker moves an ad video through.
 */
package com.ixdenor.analytics.mobile;

public enum VideoState {
  UNINITIALIZED,
  PAUSED,
  PLAYING,
  STOPPED,
  COMPLETED
}
