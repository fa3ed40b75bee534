/*
 * Gathers DownloadItem objects for StorageManager.fetch, which calls finish once after trying them
 * all.
 */
package com.pelmevex.android.workflow;

import java.util.ArrayList;
import java.util.List;

/**
 * Files that are downloaded together, and what follows when all of them, or not all, arrived.
 */
public class DownloadSet {
	private final Continuation success;
	private final Continuation failure;
	private final List<DownloadItem> items = new ArrayList<DownloadItem>();

	public DownloadSet(Continuation success, Continuation failure) {
		this.success = success;
		this.failure = failure;
	}

	public void add(DownloadItem item) {
		items.add(item);
	}

	public List<DownloadItem> getItems() {
		return items;
	}

	/**
	 * Runs exactly one of the two continuations on the calling thread: success when every item
	 * arrived, otherwise failure.
	 */
	public void finish(boolean allDownloaded) {
		(allDownloaded ? success : failure).proceed();
	}
}
