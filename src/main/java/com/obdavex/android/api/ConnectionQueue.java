/*
 * Turns app calls such as activity, login, logout, user and role creation, role updates and events
 * into signed request strings, appends them to persistent DataStorage, and starts a background
 * sender. The setters must supply the required fields first, and most public calls check them
 * through checkInternalState. sid, pid and uid are session state: login sets them, logout clears
 * them, and resume, logout and updateRole send nothing while any is null. Each enqueue ends with
 * tick.
 */
package com.obdavex.android.api;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ConnectionQueue {
	private Context context;
	private String appKey;
	private String deviceId;
	private DataStorage storage;
	private String appId;
	private String appHost;
	private String channelId;
	private String sid;
	private String pid;
	private String uid;
	private String gameVersion;

	public void setStorage(DataStorage storage) {
		this.storage = storage;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppHost(String appHost) {
		this.appHost = appHost;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setGameVersion(String gameVersion) {
		this.gameVersion = gameVersion;
	}

	private Future<?> connectionProcessorFuture;
	private ExecutorService executor;

	/**
	 * Throws for the first null among context, appKey, storage and appHost, in that order; appId,
	 * deviceId, channelId and gameVersion are not checked.
	 */
	public void checkInternalState() {
		if (context == null) {
			throw new IllegalArgumentException("context has not been set");
		}
		if (appKey == null) {
			throw new IllegalArgumentException("appKey has not been set");
		}
		if (storage == null) {
			throw new IllegalArgumentException("storage has not been set");
		}
		if (appHost == null) {
			throw new IllegalArgumentException("appHost has not been set");
		}
	}

	public void activity() {
		checkInternalState();
		// DataStorage remembers only the last key, so an activity request is queued once per
		// change of OS release or gameVersion; tick still runs when nothing was queued.
		String activityKey = DeviceInfo.getOSVersion() + "_" + gameVersion;
		if (!storage.isActivity(activityKey)) {

			Map<String, String> params = new HashMap<String, String>();
			params.put("screen", DeviceInfo.getResolution(context));
			params.put("osv", DeviceInfo.getOSVersion());
			params.put("gv", gameVersion);
			params.put("hd", DeviceInfo.getDeviceModel());
			params.put("mac", DeviceInfo.getMacAddress(context));
			params.put("idfa", DeviceInfo.getAndroidID(context));
			storage.addConnection(generateURL("activity", params));
		}

		tick();
	}

	public void login(String sid, String pid, String uid) {
		checkInternalState();
		// Stored before sending, so later resume, logout and updateRole reuse these ids.
		this.sid = sid;
		this.pid = pid;
		this.uid = uid;
		Map<String, String> params = new HashMap<String, String>();
		params.put("logout", "0");
		params.put("sid", sid);
		params.put("pid", pid);
		params.put("uid", uid);
		storage.addConnection(generateURL("login", params));
		tick();
	}

	public void resume() {
		if (sid != null && pid != null && uid != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("logout", "0");
			params.put("sid", sid);
			params.put("pid", pid);
			params.put("uid", uid);
			// Same request as login, plus shortlogin=1, built from the ids kept by an earlier
			// login.
			params.put("shortlogin", "1");
			storage.addConnection(generateURL("login", params));
			tick();
		}
	}

	public void logout() {
		checkInternalState();
		if (sid != null && pid != null && uid != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("logout", "1");
			params.put("sid", sid);
			params.put("pid", pid);
			params.put("uid", uid);
			storage.addConnection(generateURL("login", params));
			// The request is already queued before the ids are cleared; afterwards resume and
			// updateRole do nothing until the next login.
			tick();
			uid = null;
			pid = null;
			sid = null;
		}
	}

	public void createUser(String uid, String username) {
		checkInternalState();
		// Only the last uid is remembered, so creating A, B, then A again queues three requests,
		// while A twice in a row queues one.
		if(!storage.isCreateAccount(uid)){			
			Map<String, String> params = new HashMap<String, String>();
			params.put("uid", uid);
			params.put("username", username);
			
			storage.addConnection(generateURL("user", params));
			tick();
		}
	}

	public void createRole(String sid, String pid, String uid) {
		checkInternalState();
		// Keyed by pid alone, with the same last-value rule as createUser.
		if(!storage.isCreateRole(pid)){
			Map<String, String> params = new HashMap<String, String>();
			params.put("sid", sid);
			params.put("pid", pid);
			params.put("pname", "");
			params.put("uid", uid);
			params.put("update", "0");
			params.put("level", "0");
			storage.addConnection(generateURL("player", params));
			tick();
		}
	}

	public void updateRole(String level) {
		checkInternalState();
		if (sid != null && pid != null && uid != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("sid", sid);
			params.put("pid", pid);
			params.put("pname", "");
			params.put("uid", uid);
			params.put("update", "1");
			params.put("level", level);
			storage.addConnection(generateURL("player", params));
			tick();
		}
	}

	public void recordEvents(final List<Event> events) {
		// Null ids become empty strings and stay that way in the fields, so afterwards resume,
		// logout and updateRole no longer skip on them.
		if (sid == null)
			sid = "";
		if (pid == null)
			pid = "";
		if (uid == null)
			uid = "";

		for (final Event event : events) {
			String keys = "";
			String values = "";
			final Map<String, String> segmentation = event.segmentation;
			if (segmentation != null && segmentation.size() > 0) {
				// Builds both comma lists in one pass over the keys, so position n in keys matches
				// position n in values; {a=1, b=2} gives "a,b" and "1,2" in map order, with no
				// trailing comma.
				int i = 0;
				Iterator<String> itr = segmentation.keySet().iterator();
				while (itr.hasNext()) {
					String key = itr.next();
					if (i == segmentation.size() - 1) {
						keys += key;
						values += segmentation.get(key);

					} else {
						keys += key + ",";
						values += segmentation.get(key) + ",";
					}
					i++;
				}
			}

			Map<String, String> params = new HashMap<String, String>();
			params.put("events", event.key);
			params.put("keys", keys);
			params.put("values", values);
			params.put("times", String.valueOf(event.timestamp));
			params.put("sid", sid);
			params.put("pid", pid);
			params.put("uid", uid);
			storage.addConnection(generateURL("event", params));
		}

		tick();
	}

	private String generateURL(String endpoint, Map<String, String> params) {
		// Common fields are added to the caller's map before signing, so the signature covers them
		// along with the endpoint fields.
		params.put("time", FYUtils.getCurrentTimestamp());
		params.put("app_id", appId);
		params.put("did", deviceId);
		params.put("channel_id", channelId);

		String sign = FYUtils.generateSign(params, appKey);
		params.put("sign", sign);
		StringBuffer buf = new StringBuffer();

		Set<String> keySet = params.keySet();
		Iterator<String> iter = keySet.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = params.get(key);
			// Null values, such as an unset channelId, are left out of the query string although
			// the map given to generateSign still held them.
			if (value != null) {
				try {
					// URLEncoder turns '@' into %40, so a stored request cannot contain the
					// storage delimiter "==@==".
					buf.append(key + "=" + URLEncoder.encode(value, "UTF-8")
							+ "&");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		// Pairs follow HashMap order and each ends with "&", giving a result shaped like
		// "login?uid=7&sign=...&".
		return endpoint + "?" + buf.toString();
	}

	public void ensureExecutor() {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
	}

	/**
	 * Starts a sender only when entries are queued and no earlier sender is still running; the
	 * single-thread executor runs at most one ConnectionProcessor at a time. Throws
	 * NullPointerException if storage was never set.
	 */
	public void tick() {
		if (!storage.isEmptyConnections()
				&& (connectionProcessorFuture == null || connectionProcessorFuture
						.isDone())) {
			ensureExecutor();
			final ConnectionProcessor connectionProcessor = new ConnectionProcessor(
					appHost, storage);
			connectionProcessorFuture = executor.submit(connectionProcessor);
		}
	}
}
