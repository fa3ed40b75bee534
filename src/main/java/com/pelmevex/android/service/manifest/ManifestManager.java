/*
 * Downloads the manifest with the caller's HttpClient and hands the response to
 * Address.parseHeaders. It then parses the body and publishes the new Manifest for getManifest.
 */
package com.pelmevex.android.service.manifest;

import com.pelmevex.android.service.geography.Address;
import com.pelmevex.android.service.impl.Loggy;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the SDK's manifest and holds it.
 */
public class ManifestManager {
	public static final String MANIFEST_PATH = "/manifest.json";

	/**
	 * Volatile, so a manifest loaded on one thread is seen by readers on another. It is null until
	 * the first load succeeds, and a load that throws leaves it as it was.
	 */
	private volatile Manifest manifest;

	/**
	 * GETs the manifest under the base URL; the response's geo headers fill the device's address.
	 */
	public void load(HttpClient http, String baseUrl) throws IOException, JSONException {
		HttpResponse response = http.execute(new HttpGet(baseUrl + MANIFEST_PATH));
		new Address().parseHeaders(response);
		manifest = new Manifest(new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8")));
		Loggy.manifest("manifest loaded from " + baseUrl);
	}

	public Manifest getManifest() {
		return manifest;
	}
}
