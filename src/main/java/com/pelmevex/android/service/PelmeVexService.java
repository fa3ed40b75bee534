/*
 * Holds the SDK's state in static fields. start fills the session, app, device, screen and bundle
 * values from an Activity, and the setters fill the rest as they become known. Macros reads all of
 * this through the getters to fill ad call text. Any value read before it is set is null, except
 * latitude and longitude, which read 0.0 until set.
 */
package com.pelmevex.android.service;

import android.app.Activity;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's state, filled when the SDK starts and read by its trackers and workflows.
 */
public class PelmeVexService {

	private static String sessionId;
	private static String appId;
	private static String deviceId;
	private static String screenSize;
	private static String appBundle;
	private static String externalIp;
	/**
	 * getKeywords hands out this live map, and setKeywords replaces it with the caller's map
	 * rather than copying into it.
	 */
	private static Map<String, String> keywords = new HashMap<String, String>();
	private static double latitude;
	private static double longitude;
	private static boolean mbcdBool;

	/**
	 * Starts a new session for this app on this device.
	 */
	public static void start(Activity activity, String appId) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		PelmeVexService.appId = appId;
		// Each call draws a new random UUID, so every start begins a new session.
		sessionId = UUID.randomUUID().toString();
		deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Width then height in pixels, for example 1080x1920.
		screenSize = metrics.widthPixels + "x" + metrics.heightPixels;
		appBundle = activity.getPackageName();
	}

	public static String getSessionId() {
		return sessionId;
	}

	public static String getAppId() {
		return appId;
	}

	public static String getDeviceId() {
		return deviceId;
	}

	public static String getScreenSize() {
		return screenSize;
	}

	public static String getAppBundle() {
		return appBundle;
	}

	/**
	 * The address the ad server saw this device at.
	 */
	public static String getIPAddress() {
		return externalIp;
	}

	public static void setExternalIp(String ip) {
		externalIp = ip;
	}

	public static Map<String, String> getKeywords() {
		return keywords;
	}

	public static void setKeywords(Map<String, String> keywords) {
		PelmeVexService.keywords = keywords;
	}

	public static double getLatitude() {
		return latitude;
	}

	public static void setLatitude(double latitude) {
		PelmeVexService.latitude = latitude;
	}

	public static double getLongitude() {
		return longitude;
	}

	public static void setLongitude(double longitude) {
		PelmeVexService.longitude = longitude;
	}

	/**
	 * Set while the app gives the device's coordinates itself; the ad server's are then not taken.
	 */
	public static boolean isMbcdBool() {
		return mbcdBool;
	}

	public static void setMbcdBool(boolean mbcdBool) {
		PelmeVexService.mbcdBool = mbcdBool;
	}
}
