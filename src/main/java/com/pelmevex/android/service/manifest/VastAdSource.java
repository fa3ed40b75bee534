/*
 * Reads one zone's ad source from the manifest JSON in the package-private constructor; Manifest
 * then sets its template. adCallUri and templateId are required and throw JSONException when
 * missing, while every other key has its own default. The maps and the template are handed out as
 * stored.
 */
package com.pelmevex.android.service.manifest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a zone's VAST ad comes from: {"adCallUri", "templateId", "sourceType", "requestArgs",
 * "headers", "extraParams": {NAME: {...}}, "payload"}; "payload" is the VAST of a "mediation"
 * source.
 */
public class VastAdSource {
	private final String adCallUri;
	private final Long templateId;
	private final String sourceType;
	private final String payload;
	private final Map<String, String> adCallHeaders;
	private final Map<String, String> adCallRequestArgs;
	private final Map<String, AdCallParams> extraAdCallParams = new HashMap<String, AdCallParams>();
	private Template template;

	VastAdSource(JSONObject json) throws JSONException {
		adCallUri = json.getString("adCallUri");
		templateId = json.getLong("templateId");
		// A source with no sourceType counts as vast.
		sourceType = json.optString("sourceType", "vast");
		payload = json.has("payload") ? json.getString("payload") : null;
		// Absent headers give null, but absent requestArgs give an empty map, so only the headers
		// need a null check.
		adCallHeaders = json.has("headers") ? readMap(json.getJSONObject("headers")) : null;
		adCallRequestArgs = readMap(json.optJSONObject("requestArgs"));
		Map<String, String> extra = readMap(json.optJSONObject("extraParams"));
		for (Map.Entry<String, String> params : extra.entrySet()) {
			// Each extraParams value is read as a string and then parsed again as a JSON object of
			// its own, so a value that is not an object's JSON text throws JSONException.
			extraAdCallParams.put(params.getKey(), new AdCallParams(readMap(new JSONObject(params.getValue()))));
		}
	}

	/**
	 * A null object, which optJSONObject gives for a missing key, yields an empty map. Each value
	 * is read with getString.
	 */
	private static Map<String, String> readMap(JSONObject json) throws JSONException {
		Map<String, String> map = new HashMap<String, String>();
		if (json != null) {
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				map.put(key, json.getString(key));
			}
		}
		return map;
	}

	public String getAdCallUri() {
		return adCallUri;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public String getSourceType() {
		return sourceType;
	}

	/**
	 * A new stream over the inline VAST, or null when the source has none.
	 */
	public InputStream getPayload() {
		// Each call returns a fresh stream over the UTF-8 bytes, so the payload can be read more
		// than once.
		return payload == null ? null : new ByteArrayInputStream(payload.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Null when the source names no headers.
	 */
	public Map<String, String> getAdCallHeaders() {
		return adCallHeaders;
	}

	public Map<String, String> getAdCallRequestArgs() {
		return adCallRequestArgs;
	}

	public Map<String, AdCallParams> getExtraAdCallParams() {
		return extraAdCallParams;
	}

	/**
	 * The template the ad is shown in; null when the manifest has none of this source's id.
	 */
	public Template getTemplate() {
		return template;
	}

	void setTemplate(Template template) {
		this.template = template;
	}
}
