package com.welrirel.meiren;

import android.os.Environment;

public class FileUtils {

	/**
	 * The external storage directory when it is mounted, else Constants.SDCARD_PATH.
	 */
	public static String getSDPath() {
		// Only the mounted state counts; read-only or removed storage falls back to
		// Constants.SDCARD_PATH.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getPath();
		}
		return Constants.SDCARD_PATH;
	}

	/**
	 * Where the update APK is downloaded: <sd path>/.sharp/sharp.apk.
	 */
	public static String getDownloadUpdatePath() {
		// This builds the path only; it creates no directory.
		return getSDPath() + "/" + Constants.SHARP_PATH_NAME + "/" + Constants.DOWNLOAD_UPDATE_APK_NAME;
	}
}
