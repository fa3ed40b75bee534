/*
 * One template entry of the manifest. The id and html keys are required. A missing or non-array
 * assets key gives an empty list, and the asset list is handed out live.
 */
package com.pelmevex.android.service.manifest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad page: where its HTML is, and the assets it uses.
 */
public class Template {
	private final long id;
	private final String html;
	private final List<String> assets = new ArrayList<String>();

	Template(JSONObject json) throws JSONException {
		id = json.getLong("id");
		html = json.getString("html");
		JSONArray list = json.optJSONArray("assets");
		for (int i = 0; list != null && i < list.length(); i++) {
			assets.add(list.getString(i));
		}
	}

	public long getId() {
		return id;
	}

	/**
	 * The URL of the template's HTML.
	 */
	public String getHtml() {
		return html;
	}

	public List<String> getAssets() {
		return assets;
	}
}
