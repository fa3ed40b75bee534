/*
 * Builds the script tag that gives an ad page window.pelmevex, whose calls go to the Java
 * interface added under INTERFACE_NAME. One shared instance serves the SDK.
 */
package com.pelmevex.android.service.scripting;

/**
 * The script that ad pages call the SDK through.
 */
public class ScriptManager {
	/**
	 * The name under which the SDK's JavaScript interface is added to the ad's WebView.
	 */
	public static final String INTERFACE_NAME = "PelmeVexSDK";

	private static final ScriptManager instance = new ScriptManager();

	public static ScriptManager getInstance() {
		return instance;
	}

	/**
	 * A script that gives the page pelmevex.complete() (the ad was watched to its end) and
	 * pelmevex.close(); with debug on, each call is also logged to the console.
	 */
	public String emit(boolean debug) {
		String log = debug ? "console.log('pelmevex.' + name);" : "";
		// Each call first checks that the interface exists, so the page runs without error in a
		// WebView that lacks it. With debug on, for example, complete logs pelmevex.complete to
		// the console.
		return "<script>window.pelmevex = (function () {"
				+ "function call(name) { " + log + "if (window." + INTERFACE_NAME + ") { window." + INTERFACE_NAME + "[name](); } }"
				+ "return { complete: function () { call('complete'); }, close: function () { call('close'); } };"
				+ "})();</script>";
	}
}
