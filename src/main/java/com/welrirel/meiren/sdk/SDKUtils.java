/*
 * Picks the SDK adapter for the build's channel. getClassName maps Constants.SDK_CHANNEL_TAG to a
 * class name in this package. getInstance loads and instantiates that class once by reflection and
 * caches it, falling back to a plain MrwsSDKTool when that fails. isRightResPath checks, for the
 * channels that use obb resources, that a main obb path was found.
 */
package com.welrirel.meiren.sdk;

import com.welrirel.meiren.Constants;
import com.welrirel.meiren.MainActivity;

public class SDKUtils {
	/**
	 * Cached adapter; once set it stays for the life of the process.
	 */
	private static MrwsSDKTool instance = null;
	public static final String TAG_ZXHD = "zxhd";
	public static final String TAG_LONGTU = "longtugame";
	public static final String TAG_TENCENT = "tencentmsdk";
	public static final String TAG_QIHOO360 = "qihoo360";
	public static final String TAG_AOSHI = "aoshi";
	public static final String TAG_TW = "txwy";
	public static final String TAG_OBDAVEX_BASE = "feiyubase";
	public static final String TAG_YN = "txwyyn";
	public static final String TAG_ANYSDK = "anysdk";
	public static final String TAG_YINYOU = "yinyou";
	public static final String TAG_GAME_BEGIN = "gamebegin";
	public static final String TAG_HAN = "txwyhan";
	public static final String TAG_RHY = "txwyrhy";
	public static final String TAG_GOOGLE = "google";
	public static final String TAG_AOSHI_185SDK = "185sdk";
	public static final String TAG_AOSHI_QINGLIU = "qingliu";
	
	public static MrwsSDKTool getInstance() {
		if (instance == null) {
			try {
				Class<?> cls;
				// An unknown tag leaves only the "com.welrirel.meiren.sdk." prefix, so forName
				// fails and the fallback below is used.
				cls = Class.forName(getClassName());
				// The class needs an accessible no-argument constructor and must be MrwsSDKTool or
				// a subclass; otherwise the exception is caught and instance stays null.
				instance = (MrwsSDKTool) cls.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (instance == null) {
				instance = new MrwsSDKTool();
			}
		}
		return instance;
	}

	/**
	 * Tests the tag in order; e.g. "longtugame" yields "com.welrirel.meiren.sdk.LongtuSDKTool" and
	 * "zxhd" yields MrwsSDKTool itself. The tag must be non-null, since equals is called on it.
	 */
	private static String getClassName() {
		String clsName = "com.welrirel.meiren.sdk.";
		if (Constants.SDK_CHANNEL_TAG.equals(TAG_ZXHD)) {
			clsName += "MrwsSDKTool";
		} else if (Constants.SDK_CHANNEL_TAG.equals(TAG_LONGTU)) {
			clsName += "LongtuSDKTool";
		} else if (Constants.SDK_CHANNEL_TAG.equals(TAG_TENCENT)) {
			clsName += "TencentMSDKTool";
		} else if (Constants.SDK_CHANNEL_TAG.equals(TAG_QIHOO360)) {
			clsName += "QihooSdkTool";
		} else if (Constants.SDK_CHANNEL_TAG.equals(TAG_AOSHI)) {
			// The "aoshi" tag maps to ObdavexSDKTool.
			clsName += "ObdavexSDKTool";
		} else if (Constants.SDK_CHANNEL_TAG.equals(TAG_TW)) {
			clsName += "TwSDKTool";
		} else if (Constants.SDK_CHANNEL_TAG.equals(TAG_ANYSDK)) {
			clsName += "AnySDKTool";
		} else if (Constants.SDK_CHANNEL_TAG.equals(TAG_OBDAVEX_BASE)) {
			clsName += "ObdavexBaseSDKTool";
		} else if (Constants.SDK_CHANNEL_TAG.equals(TAG_YN)) {
			clsName += "YnSDKTool";
		}else if(Constants.SDK_CHANNEL_TAG.equals(TAG_YINYOU)){
			clsName += "YinYouSDKTool";
		}else if(Constants.SDK_CHANNEL_TAG.equals(TAG_GAME_BEGIN)){
			clsName += "GameBeginSDKTool";
		}else if(Constants.SDK_CHANNEL_TAG.equals(TAG_HAN)){
			clsName += "HanSDKTool";
		}else if(Constants.SDK_CHANNEL_TAG.equals(TAG_RHY)){
			clsName += "RHYSDKTool";
		}else if(Constants.SDK_CHANNEL_TAG.equals(TAG_GOOGLE)){
			clsName += "GoogleSDKTool";
		}else if (Constants.SDK_CHANNEL_TAG.equals(TAG_AOSHI_185SDK)) {
		    clsName += "Aoshi185SDKTool";
		}else if (Constants.SDK_CHANNEL_TAG.equals(TAG_AOSHI_QINGLIU)) {
            clsName += "QingliuSDKTool";
        }
		return clsName;
	}

	/**
	 * 使用obb资源的渠道，检查主obb资源路径是否存在
	 */
	public static boolean isRightResPath() {
		boolean isright = true;
		// Only txwy, txwyyn, txwyhan and gamebegin with isUseObb set are checked, and they fail
		// only when MainActivity.getMainObb() gives an empty path; every other case returns true.
		if ((Constants.SDK_CHANNEL_TAG.equals(TAG_TW) || Constants.SDK_CHANNEL_TAG.equals(TAG_YN) || Constants.SDK_CHANNEL_TAG
				.equals(TAG_HAN)|| Constants.SDK_CHANNEL_TAG.equals(TAG_GAME_BEGIN))   && Constants.isUseObb) {
			if (MainActivity.getMainObb().equals(""))
				isright = false;
		}
		return isright;
	}

}
