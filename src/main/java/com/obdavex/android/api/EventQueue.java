/*
 * Buffers analytics events in a DataStorage and hands them out in batches. recordEvent stamps each
 * event with the current timestamp and stores it, size counts what is stored, and events returns
 * the stored list and clears the storage in one step.
 */
package com.obdavex.android.api;

import java.util.List;
import java.util.Map;

public class EventQueue {

    private final DataStorage storage;

    public EventQueue(final DataStorage eventStorage) {
        this.storage = eventStorage;
    }

    public int size() {
        return this.storage.events().length;
    }

    public List<Event> events() {
        // Read and removal hold the storage's lock, so an event added meanwhile is not lost.
        synchronized (storage) {
            List<Event> eventList = storage.eventsList();
            storage.removeEvents();
            return eventList;
        }
    }

    public void recordEvent(String key, Map<String, String> segmentation) {
        int timestamp = Integer.valueOf(FYUtils.getCurrentTimestamp());
        this.storage.addEvent(key, segmentation, timestamp);
    }
}
