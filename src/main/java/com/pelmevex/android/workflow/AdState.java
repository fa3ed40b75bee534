/*
 * The base state of one ad in a workflow. It holds the zone, the source as an Object that
 * subclasses cast, and the ad's own macros, seeded with %ZONE% and extended by subclasses.
 */
package com.pelmevex.android.workflow;

import java.util.HashMap;
import java.util.Map;

/**
 * One ad as a workflow loads it: its zone, its source, and the macros it answers.
 */
public class AdState {
	private final String zone;
	private final Object adSource;
	protected final Map<String, String> macros = new HashMap<String, String>();
	/**
	 * Set only by WorkflowBase.finish, under a lock on this object, so that each ad's outcome is
	 * reported once.
	 */
	boolean finished;

	public AdState(String zone, Object adSource) {
		this.zone = zone;
		this.adSource = adSource;
		macros.put("%ZONE%", zone);
	}

	public String getZone() {
		return zone;
	}

	public Object getAdSource() {
		return adSource;
	}

	/**
	 * The value of one of this ad's macros, or null when it has none of that name.
	 */
	public String get(String macro) {
		return macros.get(macro);
	}
}
