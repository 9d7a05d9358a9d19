// Stand-in for Google Analytics v3's MapBuilder: builds the field map of one hit.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> map = new HashMap<String, String>();

	/**
	 * An event hit; null label or value are left out.
	 */
	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder();
		// Plain key names are used here; the real MapBuilder uses Fields keys such as "&t".
		builder.set("hitType", "event");
		builder.set("eventCategory", category);
		builder.set("eventAction", action);
		builder.set("eventLabel", label);
		builder.set("eventValue", value != null ? value.toString() : null);
		return builder;
	}

	public MapBuilder set(String key, String value) {
		if (value != null) {
			map.put(key, value);
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
