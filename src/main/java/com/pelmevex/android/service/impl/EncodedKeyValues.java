/*
 * Collects query items in the order their keys were first set. toURI appends them to the URL, each
 * key and value URL-encoded as UTF-8. setUrl must be called before toURI.
 */
package com.pelmevex.android.service.impl;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A URL and the query items that go with it, URL-encoded.
 */
public class EncodedKeyValues {
	private String url;
	private final Map<String, String> items = new LinkedHashMap<String, String>();

	public void setUrl(String url) {
		this.url = url;
	}

	public void setItem(String key, String value) {
		items.put(key, value);
	}

	public URI toURI() throws URISyntaxException, UnsupportedEncodingException {
		StringBuilder uri = new StringBuilder(url);
		char separator = url.contains("?") ? '&' : '?';
		for (Map.Entry<String, String> item : items.entrySet()) {
			uri.append(separator).append(URLEncoder.encode(item.getKey(), "UTF-8"))
					.append('=').append(URLEncoder.encode(item.getValue(), "UTF-8"));
			separator = '&';
		}
		return new URI(uri.toString());
	}
}
