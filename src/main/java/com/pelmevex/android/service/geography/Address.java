/*
 * Holds one geolocation lookup result (IP address, continent, country, city, state or province,
 * postal code and coordinates) and fills it from either a JSON reply or the headers of an HTTP
 * response. read walks properties, then Address, then one object per level, using helpers that
 * turn missing keys into empty strings and copy name maps. parseHeaders reads the same fields from
 * named headers and also pushes the client IP, and possibly the coordinates, into
 * PelmeVexService's static state.
 */
package com.pelmevex.android.service.geography;

import android.util.Log;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;

import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Address {

	public String ipAddress = "";
	/**
	 * The nested objects are created up front so read and parseHeaders can assign into them
	 * without null checks; they are reused, never replaced.
	 */
	public Continent continent = new Continent();
	public Country country = new Country();
	public City city = new City();
	public StateProvince stateProvince = new StateProvince();
	public Location location = new Location();

	/**
	 * Only read sets this; parseHeaders leaves it as it was.
	 */
	public String postalCode = "";

	/**
	 * An absent level or block leaves its fields untouched, while a missing key inside a present
	 * block sets that field to an empty string. A key that is present but not a JSON object makes
	 * getJSONObject throw, and fields set before that keep their new values.
	 */
	public void read(JSONObject obj) throws JSONException {
		if (obj.has("properties")) {
			JSONObject props = obj.getJSONObject("properties");
			if (props.has("IpAddress")) {
				ipAddress = props.getString("IpAddress");
			}
			if (props.has("Address")) {
				JSONObject address = props.getJSONObject("Address");
				if (address.has("Continent")) {
					JSONObject continentJSON = address.getJSONObject("Continent");
					continent.isoCode = readString(continentJSON, "IsoCode");
					continent.geoNameId = readString(continentJSON, "GeoNameId");
					continent.name = readString(continentJSON, "Name");

					// readMap adds to the existing map without clearing it, so names from an
					// earlier call survive unless the same key is sent again.
					readMap(continentJSON, "names", continent.names);
				}
				if (address.has("Country")) {
					JSONObject countryJSON = address.getJSONObject("Country");
					country.isoCode = readString(countryJSON, "IsoCode");
					country.geoNameId = readString(countryJSON, "GeoNameId");
					country.name = readString(countryJSON, "Name");

					readMap(countryJSON, "names", country.names);
				}
				if (address.has("City")) {
					JSONObject cityJSON = address.getJSONObject("City");
					city.geoNameId = readString(cityJSON, "GeoNameId");
					city.name = readString(cityJSON, "Name");

					readMap(cityJSON, "names", city.names);
				}
				if (address.has("StateProvince")) {
					JSONObject stateProvinceJSON = address.getJSONObject("StateProvince");
					stateProvince.geoNameId = readString(stateProvinceJSON, "GeoNameId");
					stateProvince.name = readString(stateProvinceJSON, "Name");
					stateProvince.isoCode = readString(stateProvinceJSON, "IsoCode");

					readMap(stateProvinceJSON, "names", stateProvince.names);
				}
				if (address.has("Postal")) {
					JSONObject postalJSON = address.getJSONObject("Postal");
					postalCode = readString(postalJSON, "Code");
				}
				if (address.has("Location")) {
					JSONObject locationJSON = address.getJSONObject("Location");
					location.longitude = readString(locationJSON, "Longitude");
					location.latitude = readString(locationJSON, "Latitude");
					location.metroCode = readString(locationJSON, "MetroCode");
					location.timeZone = readString(locationJSON, "TimeZone");
				}
			}
		}
	}

	private String readString(JSONObject object, String key) throws JSONException {
		if (object.has(key)) {
			return object.getString(key);
		} else {
			return "";
		}
	}

	/**
	 * Copies every key of the nested object under key into map as strings; an absent key or an
	 * empty object (names() returns null) adds nothing.
	 */
	private void readMap(JSONObject object, String key, Map<String, String> map) throws JSONException {
		if (object.has(key)) {
			JSONObject names = object.getJSONObject(key);
			JSONArray namesArray = names.names();
			if (namesArray != null) {
				for (int i = 0; i < namesArray.length(); i++) {
					String k = namesArray.getString(i);
					String v = names.getString(k);
					map.put(k, v);
				}
			}
		}
	}

	private String readHeader(Header header) {
		if (header != null) {
			return header.getValue();
		}
		return "";
	}

	/**
	 * Unlike read, sets every field it covers, to an empty string when the header is missing, so a
	 * response without these headers blanks earlier values; postalCode and the name maps are not
	 * touched. getLastHeader picks the last copy when a header is repeated.
	 */
	public void parseHeaders(HttpResponse response) {
		Header latitude = response.getLastHeader("MBX-Lat");
		Header longitude = response.getLastHeader("MBX-Long");
		Header externalIp = response.getLastHeader("MBX-ClientIp");

		Header MBX_Continent_Name = response.getLastHeader("MBX-Continent-Name");
		Header MBX_Continent_IsoCode = response.getLastHeader("MBX-Continent-IsoCode");
		Header MBX_Continent_GeoNameId = response.getLastHeader("MBX-Continent-GeoNameId");

		Header MBX_Country_Name = response.getLastHeader("MBX-Country-Name");
		Header MBX_Country_IsoCode = response.getLastHeader("MBX-Country-IsoCode");
		Header MBX_Country_GeoNameId = response.getLastHeader("MBX-Country-GeoNameId");

		Header MBX_City_Name = response.getLastHeader("MBX-City-Name");
		Header MBX_City_GeoNameId = response.getLastHeader("MBX-City-GeoNameId");

		Header MBX_StateProvince_Name = response.getLastHeader("MBX-StateProvince-Name");
		Header MBX_StateProvince_IsoCode = response.getLastHeader("MBX-StateProvince-IsoCode");
		Header MBX_StateProvince_GeoNameId = response.getLastHeader("MBX-StateProvince-GeoNameId");

		Header MBX_MetroCode = response.getLastHeader("MBX-MetroCode");
		Header MBX_TimeZone = response.getLastHeader("MBX-TimeZone");

		// Only take coordinates from the headers when none are set yet
		if (PelmeVexService.getLatitude() < 1e-05 && latitude != null && !PelmeVexService.isMbcdBool()) {
			// Reached when the stored latitude is below 1e-05 and isMbcdBool() is false: a stored
			// 0.0 with a header of 52.5 becomes 52.5, while a stored 48.1 is kept. A non-numeric
			// header makes Double.valueOf throw NumberFormatException, leaving parseHeaders before
			// any field below is set.
			Loggy.manifest("setting latitude from manifest " + latitude.getValue());
			PelmeVexService.setLatitude(Double.valueOf(latitude.getValue()));
		}

		// Same rule applied to longitude on its own, so one coordinate can come from a header
		// while the other keeps its stored value.
		if (PelmeVexService.getLongitude() < 1e-05 && longitude != null && !PelmeVexService.isMbcdBool()) {
			Loggy.manifest("setting longitude from manifest " + longitude.getValue());
			PelmeVexService.setLongitude(Double.valueOf(longitude.getValue()));
		}

		if (externalIp != null) {
			PelmeVexService.setExternalIp(externalIp.getValue());
		}

		ipAddress = readHeader(externalIp);

		continent.isoCode = readHeader(MBX_Continent_IsoCode);
		continent.geoNameId = readHeader(MBX_Continent_GeoNameId);
		continent.name = readHeader(MBX_Continent_Name);

		country.isoCode = readHeader(MBX_Country_IsoCode);
		country.geoNameId = readHeader(MBX_Country_GeoNameId);
		country.name = readHeader(MBX_Country_Name);

		city.geoNameId = readHeader(MBX_City_GeoNameId);
		city.name = readHeader(MBX_City_Name);

		stateProvince.geoNameId = readHeader(MBX_StateProvince_GeoNameId);
		stateProvince.name = readHeader(MBX_StateProvince_Name);
		stateProvince.isoCode = readHeader(MBX_StateProvince_IsoCode);

		location.longitude = readHeader(longitude);
		location.latitude = readHeader(latitude);
		location.metroCode = readHeader(MBX_MetroCode);
		location.timeZone = readHeader(MBX_TimeZone);
		
		Log.d("Address", continent.isoCode + " " + continent.geoNameId + " " + continent.name);
	}

}
