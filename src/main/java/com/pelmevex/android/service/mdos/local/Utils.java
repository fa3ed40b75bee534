/*
 * Reports whether external storage is mounted with read and write access.
 */
package com.pelmevex.android.service.mdos.local;

import android.os.Environment;

public class Utils {

	public static boolean isSdCardPresent() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
