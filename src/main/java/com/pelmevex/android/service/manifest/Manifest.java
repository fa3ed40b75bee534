/*
 * Parses the manifest JSON once, in the constructor: first the developer code, then every template
 * by id, then each zone's VastAdSource linked to its template. A missing required key or a value
 * of the wrong type throws JSONException, so a half-built Manifest is never returned. After
 * construction the maps are only read.
 */
package com.pelmevex.android.service.manifest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's manifest: {"developer": {"code"}, "templates": [{"id", "html", "assets": [...]}],
 * "zones": {ZONE: VAST ad source}}.
 */
public class Manifest {

	/**
	 * A developer of apps that show ads.
	 */
	public static class Developer {
		private final String code;

		Developer(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	private final Developer developer;
	private final Map<Long, Template> templates = new HashMap<Long, Template>();
	private final Map<String, VastAdSource> zones = new HashMap<String, VastAdSource>();

	public Manifest(JSONObject json) throws JSONException {
		developer = new Developer(json.getJSONObject("developer").getString("code"));
		JSONArray templateList = json.getJSONArray("templates");
		// Templates are read before zones so that every source can be linked to its template. A
		// later template with an id already seen replaces the earlier one.
		for (int i = 0; i < templateList.length(); i++) {
			Template template = new Template(templateList.getJSONObject(i));
			templates.put(template.getId(), template);
		}
		JSONObject zoneSources = json.getJSONObject("zones");
		for (Iterator<String> names = zoneSources.keys(); names.hasNext(); ) {
			String zone = names.next();
			VastAdSource source = new VastAdSource(zoneSources.getJSONObject(zone));
			source.setTemplate(templates.get(source.getTemplateId()));
			zones.put(zone, source);
		}
	}

	/**
	 * A file name made from a URL: every character other than a letter, a digit, '.', '-' or '_'
	 * becomes '_'.
	 */
	public static String createIdFromURL(String url) {
		return url.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	public Developer getDeveloper() {
		return developer;
	}

	/**
	 * Null when the manifest has no template of that id.
	 */
	public Template getTemplate(Long id) {
		return templates.get(id);
	}

	/**
	 * Null when the manifest has no such zone.
	 */
	public VastAdSource getAdSource(String zone) {
		return zones.get(zone);
	}
}
