/*
 * A location's coordinates, metro code and time zone, kept as strings that start empty.
 */
package com.pelmevex.android.service.geography;

public class Location {
	public String longitude = "";
	public String latitude = "";
	public String metroCode = "";
	public String timeZone = "";
}
