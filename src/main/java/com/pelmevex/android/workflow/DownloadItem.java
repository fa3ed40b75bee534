/*
 * An immutable description of one download: the source URL, the target file path, and the size
 * StorageManager checks the written file against.
 */
package com.pelmevex.android.workflow;

/**
 * A file to download to a local path.
 */
public class DownloadItem {
	private final String url;
	private final String path;
	private final long expectedSize;

	/**
	 * @param expectedSize the size the file must have, or 0 when it is not known
	 */
	public DownloadItem(String url, String path, long expectedSize) {
		this.url = url;
		this.path = path;
		this.expectedSize = expectedSize;
	}

	public String getUrl() {
		return url;
	}

	public String getPath() {
		return path;
	}

	public long getExpectedSize() {
		return expectedSize;
	}
}
