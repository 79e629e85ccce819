/*
 * Keeps SDK state in one private SharedPreferences file: a queue of request strings, a list of
 * events as JSON, and last-seen markers for activity, user creation and role creation. Each list
 * is stored as one string joined with "==@==" and is read, edited and rewritten whole on every
 * change. Mutating list methods are synchronized on the instance, while plain reads are not. Every
 * write uses commit, which saves to disk before returning.
 */
package com.obdavex.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataStorage {
	private static final String FY_STORAGE_PREFERENCES = "FY_STORAGE_PREFERENCES";
	private static final String FY_STORAGE_EVENTS = "FY_STORAGE_EVENTS";

	public static final String FY_STORAGE_APP_DEVICE_ID = "FY_STORAGE_APP_DEVICE_ID";
	private static final String FY_STORAGE_APP_ACTIVITY = "FY_STORAGE_APP_ACTIVITY";
	private static final String FY_STORAGE_APP_CREATE_USER = "FY_STORAGE_APP_CREATE_USER";
	private static final String FY_STORAGE_APP_CREATE_ROLE = "FY_STORAGE_APP_CREATE_ROLE";

	private static final String FY_STORAGE_CONNECTIONS = "FY_STORAGE_CONNECTIONS";
	private static final String DELIMITER = "==@==";
	private final SharedPreferences preferences;

	public DataStorage(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Valid context is required");
		}
		preferences = context.getSharedPreferences(FY_STORAGE_PREFERENCES,
				Context.MODE_PRIVATE);
	}

	/**
	 * Generic key-value write; getStorage returns defValue when the key is absent.
	 */
	public void setStorage(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public String getStorage(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public String[] connections() {
		final String joinConnectionStr = preferences.getString(
				FY_STORAGE_CONNECTIONS, "");
		// An empty string maps to an empty array, since splitting "" would give one empty element.
		return joinConnectionStr.length() == 0 ? new String[0]
				: joinConnectionStr.split(DELIMITER);
	}

	public Boolean isEmptyConnections() {
		final String joinConnectionStr = preferences.getString(
				FY_STORAGE_CONNECTIONS, "");
		return joinConnectionStr.length() == 0 ? true : false;
	}

	/**
	 * Null and empty strings are ignored; anything else goes to the end, and duplicates are kept.
	 */
	public synchronized void addConnection(final String connection) {
		if (connection == null || connection.length() <= 0)
			return;
		final List<String> connections = new ArrayList<String>(
				Arrays.asList(connections()));
		connections.add(connection);
		preferences.edit()
				.putString(FY_STORAGE_CONNECTIONS,
						join(connections, DELIMITER)).commit();
	}

	public synchronized void removeConnection(final String connection) {

		if (connection == null || connection.length() <= 0)
			return;
		final List<String> connections = new ArrayList<String>(
				Arrays.asList(connections()));
		// List.remove drops only the first equal entry, and storage is rewritten only when one was
		// found.
		if (connections.remove(connection)) {
			preferences.edit()
					.putString(FY_STORAGE_CONNECTIONS,
							join(connections, DELIMITER)).commit();
		}
	}

	public String[] events() {
		final String eventsStr = preferences.getString(FY_STORAGE_EVENTS, "");
		return eventsStr.length() == 0 ? new String[0] : eventsStr
				.split(DELIMITER);
	}

	public synchronized void addEvent(String event,
			final Map<String, String> segmentation, int timestamp) {
		Event e = new Event();
		e.key = event;
		e.segmentation = segmentation;
		e.timestamp = timestamp;
		// eventsList returns the events sorted, so after this write the stored list is in
		// timestamp order with the new event last.
		List<Event> events = eventsList();
		events.add(e);
		preferences.edit()
				.putString(FY_STORAGE_EVENTS, joinEvents(events, DELIMITER))
				.commit();
	}

	public synchronized void removeEvents(Collection<Event> events) {
		if (events == null || events.size() <= 0)
			return;
		final List<Event> currentEvents = eventsList();
		// The stored list is rewritten only if removeAll changed it.
		if (currentEvents.removeAll(events)) {
			preferences
					.edit()
					.putString(FY_STORAGE_EVENTS,
							joinEvents(currentEvents, DELIMITER)).commit();
		}
	}

	public synchronized void removeEvents() {
		preferences.edit().remove(FY_STORAGE_EVENTS).commit();
	}

	public List<Event> eventsList() {
		String[] array = events();
		final List<Event> events = new ArrayList<Event>(array.length);
		for (String eventStr : array) {
			try {
				JSONObject obj = new JSONObject(eventStr);
				// Entries that fail to parse or have no name are skipped here, so they are lost on
				// the next rewrite.
				Event event = Event.formJSON(obj);
				if (event != null)
					events.add(event);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Ascending timestamp, oldest first.
		Collections.sort(events, new Comparator<Event>() {
			public int compare(final Event left, final Event right) {
				return left.timestamp - right.timestamp;
			}
		});
		return events;
	}
	
	public Boolean isActivity(String key){
		// Test-and-set: stores the key and returns false when it differs from the stored value,
		// otherwise returns true. Only one key is kept, so keys X, Y, X give false three times.
		// The next two methods follow the same rule.
		if(!preferences.getString(FY_STORAGE_APP_ACTIVITY, "").equals(key)){
			preferences.edit().putString(FY_STORAGE_APP_ACTIVITY, key).commit();
			return false;
		}
		return true;
	}
	
	public Boolean isCreateAccount(String key){
		if(!preferences.getString(FY_STORAGE_APP_CREATE_USER, "").equals(key)){
			preferences.edit().putString(FY_STORAGE_APP_CREATE_USER, key).commit();
			return false;
		}
		return true;
	}
	
	public Boolean isCreateRole(String key){
		if(!preferences.getString(FY_STORAGE_APP_CREATE_ROLE, "").equals(key)){
			preferences.edit().putString(FY_STORAGE_APP_CREATE_ROLE, key).commit();
			return false;
		}
		return true;
	}
	
	/**
	 * The delimiter goes only between pieces, so ["a","b","c"] becomes "a==@==b==@==c" and an
	 * empty collection becomes "".
	 */
	static String join(final Collection<String> pieces, final String delimiter) {
		final StringBuilder buffer = new StringBuilder();
		int i = 0;
		for (final String piece : pieces) {
			buffer.append(piece);

			i++;
			if (i < pieces.size()) {
				buffer.append(delimiter);
			}
		}

		return buffer.toString();
	}

	/**
	 * Serializes each event with toJSON and joins the texts the same way as the connection queue.
	 */
	static String joinEvents(final Collection<Event> pieces,
			final String delimiter) {
		List<String> eventStrs = new ArrayList<String>();
		for (Event event : pieces) {
			eventStrs.add(event.toJSON().toString());
		}
		return join(eventStrs, delimiter);
	}
}
