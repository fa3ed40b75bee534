/*
 * initialize reports onStarted with a null zone; every other event names the zone it concerns.
 */
package com.pelmevex.android.api;

/**
 * The SDK's events, each for a zone, always on the main thread.
 */
public interface IAdEventsListener {
	void onStarted(String zone);

	void onAdReady(String zone);

	void onAdUnavailable(String zone);

	void onAdShown(String zone);

	void onAdRewardConfirmation(String zone);

	void onAdClosed(String zone);
}
