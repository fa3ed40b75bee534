/*
 * A single step that DownloadSet runs when its downloads end.
 */
package com.pelmevex.android.workflow;

/**
 * What a workflow does next once a step has finished.
 */
public interface Continuation {
	void proceed();
}
