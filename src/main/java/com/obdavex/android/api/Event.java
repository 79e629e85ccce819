/*
 * Holds one analytics event (name, optional string map, integer timestamp) and converts it to and
 * from a JSONObject with fields "event", "time" and "data", the form DataStorage keeps on disk.
 */
package com.obdavex.android.api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
	static private final String KEY_KEY = "event";
	static private final String TIMESTAMP_KEY = "time";
	static private final String SEGMENTATION_KEY = "data";

	public String key;
	public Map<String, String> segmentation;
	public int timestamp;

	JSONObject toJSON() {
		final JSONObject object = new JSONObject();
		try {
			object.put(KEY_KEY, key);
			object.put(TIMESTAMP_KEY, timestamp);
			// A null map writes no "data" field at all.
			if (segmentation != null) {
				object.put(SEGMENTATION_KEY, new JSONObject(segmentation));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Rebuilds an event from toJSON output: a missing time becomes 0, null map values are dropped,
	 * and the result is null when parsing fails or the name is missing or empty, so callers must
	 * check for null.
	 */
	static Event formJSON(final JSONObject object) {
		Event event = new Event();
		try {
			if (!object.isNull(KEY_KEY)) {
				event.key = object.getString(KEY_KEY);
			}
			event.timestamp = object.optInt(TIMESTAMP_KEY);
			if (!object.isNull(SEGMENTATION_KEY)) {
				final JSONObject segmentationObject = object
						.getJSONObject(SEGMENTATION_KEY);
				final Map<String, String> segmentation = new HashMap<String, String>(
						segmentationObject.length());
				Iterator<String> nameItr = segmentationObject.keys();
				while (nameItr.hasNext()) {
					String key = nameItr.next();
					if (!segmentationObject.isNull(key)) {
						segmentation.put(key,
								segmentationObject.getString(key));
					}
				}
				event.segmentation = segmentation;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			event = null;
		}
		if (event == null || event.key == null || event.key.length() <= 0) {
			event = null;
		}
		return event;
	}
}
