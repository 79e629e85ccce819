package com.obdavex.android.api;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The install's device id: made once from ANDROID_ID (random where that is missing) and kept in
 * DataStorage, so every later factory gives the same id.
 */
public class DeviceUuidFactory {
	private final UUID uuid;

	public DeviceUuidFactory(Context context) {
		// The class lock stops two factories made at once on a fresh install from each storing a
		// different id; the second one reads what the first stored.
		synchronized (DeviceUuidFactory.class) {
			DataStorage storage = new DataStorage(context);
			String id = storage.getStorage(DataStorage.FY_STORAGE_APP_DEVICE_ID, null);
			if (id != null) {
				uuid = UUID.fromString(id);
			} else {
				String androidId = DeviceInfo.getAndroidID(context);
				// Hashing ANDROID_ID gives the same id again whenever storage is cleared but
				// ANDROID_ID is unchanged; only an empty ANDROID_ID gives a new random id.
				uuid = (androidId == null || androidId.length() == 0) ? UUID.randomUUID()
						: UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
				storage.setStorage(DataStorage.FY_STORAGE_APP_DEVICE_ID, uuid.toString());
			}
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}

	public String getDeviceUUID() {
		return uuid.toString();
	}
}
