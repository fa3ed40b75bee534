/*
 * Loads the ad page of a VAST source. setAdSourceProperties must give the source first, and that
 * source's template must be set, because both getAd and getUrl start from the template's HTML URL.
 */
package com.pelmevex.android.service.impl;

import com.pelmevex.android.service.manifest.VastAdSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * The page a VAST ad source's ads are shown in.
 */
public class VastAdProvider {
	private VastAdSource source;

	public void setAdSourceProperties(VastAdSource source) {
		this.source = source;
	}

	/**
	 * Fetches the HTML of the source's template.
	 *
	 * @param headers request headers, or null for none
	 * @param charset the page's character set, or null for UTF-8
	 */
	public String getAd(Map<String, String> headers, String charset) throws IOException {
		URLConnection connection = new URL(source.getTemplate().getHtml()).openConnection();
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		try (InputStream in = connection.getInputStream()) {
			// The whole body is read into memory before it is decoded, and the stream is closed
			// even when reading throws.
			return new String(in.readAllBytes(), charset == null ? "UTF-8" : charset);
		}
	}

	/**
	 * The URL the developer's ad for the zone is shown under, beside its template.
	 */
	public String getUrl(String code, String zone) {
		return URI.create(source.getTemplate().getHtml()).resolve(code + "/" + zone).toString();
	}
}
