/*
 * Wraps the map that VastAdSource reads for one extraParams entry; the map is kept as given and
 * handed out unchanged.
 */
package com.pelmevex.android.service.manifest;

import java.util.Map;

/**
 * Further ad call parameters; their values may hold macros.
 */
public class AdCallParams {
	private final Map<String, String> params;

	AdCallParams(Map<String, String> params) {
		this.params = params;
	}

	public Map<String, String> getParams() {
		return params;
	}
}
