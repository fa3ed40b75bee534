/*
 * Builds tracking URLs from session, app and device values held by PelmeVexService and sends them
 * as HTTP GETs on one background looper thread. The static initializer starts that thread, which
 * creates the shared Handler and wakes anyone waiting on monitor; trackURL waits for it, then
 * posts each request to it, so requests run one at a time in posting order. Attribution reuses the
 * same monitor and dispatcher for its POSTs.
 */
package com.pelmevex.android.service.impl;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.pelmevex.android.service.PelmeVexService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.TimeZone;

public class AppTrak {

	static final Object monitor = new Object();

	static Thread looperThread;

	/**
	 * Set once on the looper thread; the Handler binds to that thread's Looper because it is
	 * constructed after Looper.prepare there.
	 */
	static Handler dispatcher = null;

	static {
		looperThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				synchronized (monitor) {
					dispatcher = new Handler();
					monitor.notifyAll();
				}
				Looper.loop();
			}
		});
		// Daemon so the endless Looper.loop does not keep the process from exiting.
		looperThread.setDaemon(true);
		looperThread.setPriority(Thread.MIN_PRIORITY);
		looperThread.start();

	}

	public static String createURL(String event) {
		return createURL(event, "true");
	}

	/**
	 * Only the OS release and device model pass through URLEncode; event, eval and the service
	 * values are inserted as given, so they must already be URL-safe.
	 */
	public static String createURL(String event, String eval) {
		String url = "http://tracker.example/apptrak"
				+ "?eses="
				+ PelmeVexService.getSessionId()
				+ "&mbpp="
				+ PelmeVexService.getAppId()
				+ "&eact="
				+ event
				+ "&eval="
				+ eval
				+ "&ecmd5="
				+ PelmeVexService.getDeviceId()
				+ "&ecmd6="
				+ "1.8.0"
				+ "&ecmd7=" + URLEncode(Build.VERSION.RELEASE) + "|" + URLEncode(Build.MODEL)
				+ "&ecmd3=" + "Android" + "&ecmd2="
				+ getUtcTimeMilliseconds() + "&format=json";
		return url;
	}

	/**
	 * Same pattern; zone, orderId, adId, creativeId and productType are also inserted unencoded.
	 */
	public static String createMetricsUrl(String event, String eval, String zone, String orderId, String adId, String creativeId, String productType) {
		String url = "http://tracker.example/apptrak";

		url += "?";
		url += "eses=" + PelmeVexService.getSessionId() + "&";
		url += "mbpp=" + PelmeVexService.getAppId() + "&";
		url += "mbzn=" + zone + "&";
		url += "euui=" + orderId + "&";
		url += "mbai=" + adId + "&";
		url += "mbci=" + creativeId + "&";
		url += "eact=" + event + "&";
		url += "eval=" + eval + "&";
		url += "ecmd2=" + getUtcTimeMilliseconds() + "&";
		url += "ecmd3=Android&";
		url += "ecmd4=" + productType + "&";
		url += "ecmd5=" + PelmeVexService.getDeviceId() + "&";
		url += "ecmd6=1.8.0&";
		url += "ecmd7=" + URLEncode(Build.VERSION.RELEASE) + "|" + URLEncode(Build.MODEL) + "&";
		url += "ecmd9=" + PelmeVexService.getScreenSize() + "&";
		url += "ehos=" + PelmeVexService.getAppBundle() + "&";
		url += "format=json";

		return url;
	}

	public static long getUtcTimeMilliseconds() {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		return c.getTimeInMillis();
	}

	public static void trackURL(final String uri) {

		// Waits once, up to 5000 ms, for the looper thread to create the Handler; an interrupt or
		// a still-null dispatcher drops the URL without sending.
		synchronized (monitor) {
			if (dispatcher == null) {
				Loggy.tracker("dispatcher thread has not been setup yet! we will wait at most 5000 millis");
				try {
					monitor.wait(5000L);
				} catch (InterruptedException e) {
					Loggy.tracker("we were interrupted while waiting for dispatcher to become ready");
					return;
				}
			}
			if (dispatcher == null) {
				Loggy.tracker("dispatcher thread has not been setup after waiting 5000 millis. cannot send app track event");
				return;
			}
		}

		dispatcher.post(new Runnable() {
			@Override
			public void run() {
				Loggy.tracker("Calling URL: " + uri);

				HttpURLConnection urlConnection = null;
				URL url;

				try {
					url = new URL(uri);
				} catch (MalformedURLException e) {
					Loggy.tracker("Failed to parse URL: " + uri, e);
					return;
				}

				try {
					int retval;

					urlConnection = (HttpURLConnection) url.openConnection();

					urlConnection.setConnectTimeout(240000);
					urlConnection.setReadTimeout(240000);
					urlConnection.setRequestProperty("User-Agent", "");

					// Reading the response code is what sends the request; the body is never read.
					// Each request can hold the shared thread up to 240 s connecting plus 240 s
					// reading.
					retval = urlConnection.getResponseCode();
					Loggy.tracker("HTTP Response Code: " + retval);
				} catch (IOException e) {
					Loggy.tracker("Failed to complete tracker for " + uri, e);
				} finally {
					urlConnection.disconnect();
				}

			}
		});
	}

	/**
	 * Strips & and = before encoding, so "A=B&C" becomes "ABC" and a space becomes "+"; if UTF-8
	 * were unsupported, the stripped value would be returned unencoded.
	 */
	public static String URLEncode(String value) {
		value = value.replace("&", "");
		value = value.replace("=", "");
		try {
			value = URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {

		}
		return value;
	}

}
