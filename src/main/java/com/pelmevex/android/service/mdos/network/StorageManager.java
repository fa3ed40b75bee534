/*
 * Gives the cache folder on external storage. fetch downloads a DownloadSet's items on a
 * background thread, then ends the set through its success or failure continuation.
 */
package com.pelmevex.android.service.mdos.network;

import android.os.Environment;

import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.workflow.DownloadItem;
import com.pelmevex.android.workflow.DownloadSet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The ad cache on external storage.
 */
public class StorageManager {
	private static final String NO_STORAGE = "";

	/**
	 * The cache folder, or "" when there is no SD card.
	 */
	public String baseDir() {
		if (!Utils.isSdCardPresent()) {
			return NO_STORAGE;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), "pelmevex/cache");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * Downloads every item on a thread of its own, then finishes the set.
	 */
	public void fetch(final DownloadSet set) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The non-short-circuit &= still tries every item after one fails. An empty set
				// counts as all downloaded, so it succeeds.
				boolean all = true;
				for (DownloadItem item : set.getItems()) {
					all &= download(item);
				}
				// This runs on the download thread, so the continuation does too.
				set.finish(all);
			}
		}, "pelmevex-downloads").start();
	}

	private static boolean download(DownloadItem item) {
		File file = new File(item.getPath());
		try (InputStream in = new URL(item.getUrl()).openStream()) {
			// An existing file is overwritten. The parent folder must already exist, because a
			// missing one makes the copy throw and the item fail.
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// An expected size of 0 skips the check. Otherwise, for example, 1000 bytes written
			// against 1024 expected fails the item and leaves the file in place.
			return item.getExpectedSize() == 0 || file.length() == item.getExpectedSize();
		} catch (IOException e) {
			Loggy.service("download failed: " + item.getUrl(), e);
			return false;
		}
	}
}
