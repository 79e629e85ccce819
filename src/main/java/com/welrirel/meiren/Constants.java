/*
 * Shared constants and switches for the update flow: the SD card path, the hidden folder and file
 * name of the update APK, a notification id, the channel tag and app-wide flags.
 */
package com.welrirel.meiren;

public class Constants {
	//sdcard 目录
	public static final String SDCARD_PATH = "/mnt/sdcard/";
	
	//升级apk下载路径
	public static final String SHARP_PATH_NAME = ".sharp";
		
	//更新apk名称
	public final static String DOWNLOAD_UPDATE_APK_NAME = "sharp.apk";
	public static boolean isInGameSwitchAccount = false;
	
	//是否使用obb 资源
	public static boolean isUseObb = false;
	
	//微信APP ID(wx传值)
	public static final String WECHAT_APP_ID = "WECHAT_APP_ID_PLACEHOLDER";
	
	//yuyinAppId
	public static final String YUYIN_APPID = "YUYIN_APP_ID_PLACEHOLDER";
	
	//通知栏id(随便一个别重复即可)
	public static final int APK_DOWNLOAD_NOTICFICTION_ID = 123321;
	
	public static String SDK_CHANNEL_TAG = "google";
}
