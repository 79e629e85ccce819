/*
 * Reads device and app details used as request parameters: identifiers, MAC address, OS version,
 * model, screen size and app version. Several readers catch any Throwable, print it, log when
 * FYData's logging flag is on, and return a fallback (null for identifiers, "" for resolution).
 * getDeviceID and getMacAddress check the needed permission first and return null without it.
 * TelephonyManager and the UUID factory are cached in static fields on first use.
 */
package com.obdavex.android.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class DeviceInfo {
	/**
	 * Filled from the first context passed to getDeviceID and reused after that.
	 */
	private static TelephonyManager tm;
	private static DeviceUuidFactory deviceUuidFactory;

	private static void telephonyManager(Context context) {
		tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	// /////////////
	// Device IDs
	public static String getDeviceID(Context context) {
		String deviceID = null;
		try {
			if (checkPermission(context, "android.permission.READ_PHONE_STATE")) {
				if (tm == null) {
					telephonyManager(context);
				}
				// Stays null when the permission is missing or the call throws.
				deviceID = tm.getDeviceId();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			if (FYData.getInstance().isLoggingEnabled()) {
				Log.i(FYData.TAG, "DeviceID cannot be determined");
			}
		}
		return deviceID;
	}

	public static String getAndroidID(Context context) {
		return android.provider.Settings.Secure.getString(
				context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
	}

	public static String getMacAddress(Context context) {
		String mac = null;
		String regex = "^([0-9A-F]{2}:){5}([0-9A-F]{2})$";
		Pattern pattern = Pattern.compile(regex);
		try {
			if (checkPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
				WifiManager wifimanager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				// With Wi-Fi off, null is returned without asking for connection info.
				if (wifimanager.isWifiEnabled()) {
					WifiInfo wifiinfo = wifimanager.getConnectionInfo();
					if (wifiinfo != null) {
						mac = wifiinfo.getMacAddress();
					}
					if (mac != null) {
						// Upper-cased and trimmed, then accepted only as six colon-separated hex
						// pairs that are not all zeros; anything else ends as null.
						mac = mac.toUpperCase().trim();
						if (!"00:00:00:00:00:00".equals(mac)
								&& pattern.matcher(mac).matches()) {
							return mac;
						}
						mac = null;
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			if (FYData.getInstance().isLoggingEnabled()) {
				Log.i(FYData.TAG, "MAC Address cannot be determined");
			}
		}
		return mac;
	}

	public static String getDeviceUUID(Context context) {
		if (deviceUuidFactory == null)
			deviceUuidFactory = new DeviceUuidFactory(context);
		return deviceUuidFactory.getDeviceUUID();
	}

	// /////////////
	// Device Info
	public static String getOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {
		// Manufacturer and model joined by "-".
		return android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL;
	}

	public static String getResolution(Context context) {
		// /获得当前屏幕宽高
		String resolution = "";
		try {
			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			// Width and height in pixels joined by "*"; stays "" if the display cannot be read.
			resolution = dm.widthPixels + "*" + dm.heightPixels;
		} catch (Throwable t) {
			t.printStackTrace();
			if (FYData.getInstance().isLoggingEnabled()) {
				Log.i(FYData.TAG, "Device resolution cannot be determined");
			}
		}
		return resolution;
	}

	public static String getAppVersion(Context context) {
		String app_version = "";
		try {
			PackageInfo info;
			info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// versionName of this app's own package; "" when the package lookup fails.
			app_version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			if (FYData.getInstance().isLoggingEnabled()) {
				Log.i(FYData.TAG, "No app version found");
			}
		}

		return app_version;
	}

	// //////////////
	// Permissions
	public static boolean checkPermission(final Context context,
			final String permission) {
		// Passes if either the calling process or this app holds the permission.
		final int result = context.checkCallingOrSelfPermission(permission);
		return result == PackageManager.PERMISSION_GRANTED;
	}
}
