/*
 * Maps the SDK's macro names to values read from PelmeVexService and replaces them in text. The
 * table is rebuilt on every get and findAndReplace, so it always shows the current state.
 */
package com.pelmevex.android.trackers;

import com.pelmevex.android.service.PelmeVexService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * The SDK's macros, such as %APPID%, and their values from the SDK's state.
 */
public class Macros {
	private static final Macros instance = new Macros();
	private static final Random random = new Random();

	public static Macros getInstance() {
		return instance;
	}

	public static String random() {
		// A non-negative number below Integer.MAX_VALUE, as text.
		return String.valueOf(random.nextInt(Integer.MAX_VALUE));
	}

	private Map<String, String> values() {
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put("%APPID%", PelmeVexService.getAppId());
		values.put("%SESSIONID%", PelmeVexService.getSessionId());
		values.put("%DEVICEID%", PelmeVexService.getDeviceId());
		values.put("%SCREEN%", PelmeVexService.getScreenSize());
		values.put("%BUNDLE%", PelmeVexService.getAppBundle());
		values.put("%IP%", PelmeVexService.getIPAddress());
		values.put("%LAT%", String.valueOf(PelmeVexService.getLatitude()));
		values.put("%LONG%", String.valueOf(PelmeVexService.getLongitude()));
		return values;
	}

	/**
	 * The macro's value, or null when there is no such macro.
	 */
	public String get(String macro) {
		return values().get(macro);
	}

	/**
	 * The text with each macro that it holds replaced by its value.
	 */
	public String findAndReplace(String text) {
		if (text == null) {
			return null;
		}
		for (Map.Entry<String, String> macro : values().entrySet()) {
			// Replacement is plain text, applied in table order, and a null value becomes "null".
			// For example, "id=%APPID%&ip=%IP%" with app id a1 and no IP set gives
			// "id=a1&ip=null". Macros outside this table, such as %ZONE% and %SITE%, are left as
			// they are.
			text = text.replace(macro.getKey(), String.valueOf(macro.getValue()));
		}
		return text;
	}
}
