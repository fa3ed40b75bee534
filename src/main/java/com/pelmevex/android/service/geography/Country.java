/*
 * A country's ISO code, geoname id, name and other names, each empty until set.
 */
package com.pelmevex.android.service.geography;

import java.util.HashMap;
import java.util.Map;

public class Country {
	public String isoCode = "";
	public String geoNameId = "";
	public String name = "";
	public Map<String, String> names = new HashMap<String, String>();
}
