/*
 * Turns an ad's outcome into one runtime call: adReady on success, or adUnavailable with a log
 * line on failure. finish lets only the first report for each AdState through. For example,
 * workflowFailed followed by workflowSucceeded leaves the listener hearing only that the zone is
 * unavailable.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.Loggy;

/**
 * Reports each ad's outcome to the runtime, once.
 */
public abstract class WorkflowBase {
	private final String type;

	protected WorkflowBase(String type) {
		this.type = type;
	}

	public void workflowSucceeded(AdState state, PelmeVexRuntime rt) {
		if (finish(state)) {
			rt.adReady(state);
		}
	}

	public void workflowFailed(AdState state, PelmeVexRuntime rt) {
		if (finish(state)) {
			Loggy.workflow(type + " workflow failed for zone " + state.getZone());
			rt.adUnavailable(state.getZone());
		}
	}

	public void workflowHardFailure(AdState state, PelmeVexRuntime rt, int code, String message) {
		if (finish(state)) {
			Loggy.workflow(type + " workflow hard failure " + code + " for zone " + state.getZone() + ": " + message);
			rt.adUnavailable(state.getZone());
		}
	}

	private static boolean finish(AdState state) {
		// The lock on the state makes the check and the set one step, so two threads reporting at
		// once cannot both pass.
		synchronized (state) {
			boolean first = !state.finished;
			state.finished = true;
			return first;
		}
	}
}
