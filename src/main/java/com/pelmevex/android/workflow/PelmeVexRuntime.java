/*
 * Holds what the workflows share: one HttpClient, the ManifestManager, the StorageManager and the
 * ads ready per zone. A workflow reports through WorkflowBase to adReady or adUnavailable, and the
 * listener is then told on the main thread. The app takes a ready ad with takeReadyAd. readyAds
 * has its own lock because adReady and takeReadyAd may run on different threads.
 */
package com.pelmevex.android.workflow;

import android.os.Handler;
import android.os.Looper;

import com.pelmevex.android.api.IAdEventsListener;
import com.pelmevex.android.service.manifest.ManifestManager;
import com.pelmevex.android.service.mdos.network.StorageManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * What the SDK's workflows run with: the manifest, the ad cache, HTTP, and the listener that is
 * told, on the main thread, which zones have an ad ready.
 */
public class PelmeVexRuntime {
	/**
	 * Plain HTTP only: Android's own org.apache.http.conn.ssl classes shadow the ones HttpClient's
	 * TLS socket factory needs.
	 */
	private final HttpClient http = HttpClientBuilder.create().useSystemProperties()
			.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
			.build();
	private final ManifestManager manifestManager = new ManifestManager();
	private final StorageManager storageManager = new StorageManager();
	private final Map<String, VastAdState> readyAds = new HashMap<String, VastAdState>();
	/**
	 * Bound to the main looper, so the runtime can be created on any thread and still post to the
	 * main thread.
	 */
	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private final IAdEventsListener listener;

	public PelmeVexRuntime(IAdEventsListener listener) {
		this.listener = listener;
	}

	public HttpClient getHttpClient() {
		return http;
	}

	public ManifestManager getManifestManager() {
		return manifestManager;
	}

	public StorageManager getStorageManager() {
		return storageManager;
	}

	/**
	 * GETs the URI with the given headers and returns the whole body.
	 */
	public InputStream doStreamGet(URI uri, Map<String, String> headers) throws IOException {
		HttpGet get = new HttpGet(uri);
		// headers must not be null. For a source whose getAdCallHeaders is null, pass an empty
		// map.
		for (Map.Entry<String, String> header : headers.entrySet()) {
			get.setHeader(header.getKey(), header.getValue());
		}
		// The whole body is read into memory, which also consumes the entity so the pooled
		// connection can be reused. The result is then served from a byte stream.
		return new ByteArrayInputStream(EntityUtils.toByteArray(http.execute(get).getEntity()));
	}

	void adReady(AdState state) {
		synchronized (readyAds) {
			// state must be a VastAdState, or the cast throws. A second ready ad for the same zone
			// replaces the first.
			readyAds.put(state.getZone(), (VastAdState) state);
		}
		// The ad is stored before the listener is told, so onAdReady can already take it.
		tellListener(state.getZone(), true);
	}

	/**
	 * Tells the listener, later on the main thread, that the zone has no ad.
	 */
	public void adUnavailable(String zone) {
		tellListener(zone, false);
	}

	/**
	 * The zone's ready ad, which is used up by taking it; null when there is none.
	 */
	public VastAdState takeReadyAd(String zone) {
		synchronized (readyAds) {
			// Removing the ad means a second take for the same zone returns null.
			return readyAds.remove(zone);
		}
	}

	private void tellListener(final String zone, final boolean ready) {
		// The listener call is posted rather than made directly, so it runs later on the main
		// thread whatever thread reported the outcome.
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				if (ready) {
					listener.onAdReady(zone);
				} else {
					listener.onAdUnavailable(zone);
				}
			}
		});
	}
}
