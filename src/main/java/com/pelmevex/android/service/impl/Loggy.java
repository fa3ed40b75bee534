/*
 * Routes the SDK's messages to Android's log under a fixed tag for each part: tracker, manifest,
 * service and workflow. Messages go out at debug level, or at error level with the throwable for
 * the overloads that take one.
 */
package com.pelmevex.android.service.impl;

import android.util.Log;

/**
 * The SDK's log, one tag per part.
 */
public class Loggy {

	public static void tracker(String message) {
		Log.d("PelmeVexTracker", message);
	}

	public static void tracker(String message, Throwable e) {
		Log.e("PelmeVexTracker", message, e);
	}

	public static void manifest(String message) {
		Log.d("PelmeVexManifest", message);
	}

	public static void service(String message, Throwable e) {
		Log.e("PelmeVexService", message, e);
	}

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}

	public static void workflow(String message) {
		Log.d("PelmeVexWorkflow", message);
	}
}
