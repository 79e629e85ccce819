/*
 * Forwards account, role, login and lifecycle events to the FYData client. init() gathers the app
 * id and key from manifest meta-data, along with the channel id and version name, then starts the
 * client. doRecordEvent relies on isSended, which keeps a flag per key in the private preferences
 * file obdavex_event, so each segmentation key is sent at most once while that flag remains.
 * userLevel holds the highest level seen, so doUpdateRole reports only rises.
 */
package com.welrirel.meiren.fydata;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.obdavex.android.api.FYData;
import com.welrirel.meiren.MainActivity;
import com.welrirel.meiren.sdk.MrwsSDKTool;
import com.welrirel.meiren.sdk.SDKUtils;

import java.util.HashMap;
import java.util.Map;

public class FYDataCenterTool
{
  private static final String TAG = "FYDataCenterTool";

  public static int userLevel = 0;

  private static SharedPreferences sharedPre = null;

  public static String THIRD_SDK_EVENT = "ThirdSdkEvent";

  public static String BEGIN_INIT = "BeginInit";

  public static String BEGIN_AUTO_LOGIN = "BeginAutoLogin";

  public static String BEGIN_LOGIN = "BeginLogin";

  public static void init(Context context){
	  String appId = "";
	  String appKey = "";
	  String obdavexChannelId = "";
	  String gameVersion = "";
	  
	  // If any lookup throws, the values not yet set stay empty and the client is still started
	  // with them. A missing OBDAVEX_APP_KEY makes getString return null, which String.valueOf
	  // turns into the text "null".
	  try {
	    ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		// OBDAVEX_APP_ID is read as an int, so a missing key gives "0" rather than failing.
		appId = String.valueOf(appInfo.metaData.getInt("OBDAVEX_APP_ID"));
		appKey = String.valueOf(appInfo.metaData.getString("OBDAVEX_APP_KEY"));
		obdavexChannelId = SDKUtils.getInstance().getObdavexChannelId(context);
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		gameVersion = String.valueOf(info.versionName);
	    } catch (Exception e) {
	      e.printStackTrace();
       }

       FYData.getInstance().start(context, appId, appKey, obdavexChannelId, gameVersion);
       Log.i(TAG, " ****init***** appId:" + appId + " obdavexChannelId:" + obdavexChannelId + " gameVersion:" + gameVersion);
  }

  /**
   * Events are deduplicated by segmentation1 alone, not by event name. After ("A", "k", "v1") is
   * sent, a later ("B", "k", "v2") is dropped.
   */
  public static void doRecordEvent(String event, String segmentation1, String segmentation2){
    if (!isSended(segmentation1))
    {
      Map<String, String> segmentation = new HashMap<String, String>();
      segmentation.put(segmentation1, segmentation2);
      FYData.getInstance().doRecordEvent(event, segmentation);
      Log.i(TAG, " ****doRecordEvent***** event:" + event + " segmentation1:" + segmentation1 + " segmentation2:" + segmentation2);
    }
  }

  /**
   * Checking a key also marks it. The first call for a key stores 1 and returns false, and every
   * later call returns true. commit writes before returning, so the mark holds even if the app
   * stops right after. MainActivity.STATIC_ACTIVITY must already be set.
   */
  private static boolean isSended(String key) {
    boolean isSend = false;
    sharedPre = MainActivity.STATIC_ACTIVITY.getSharedPreferences("obdavex_event", Context.MODE_PRIVATE);
    if (sharedPre.getInt(key, 0) > 0)
    {
      isSend = true;
    } else {
      SharedPreferences.Editor editor = sharedPre.edit();
      editor.putInt(key, 1);
      editor.commit();
    }
    Log.i(TAG, " ****isSended***** isSend:" + isSend + " key:" + key);
    return isSend;
  }

  public static void doCreatUser(String accountId, String username){
	  FYData.getInstance().doCreatUser(accountId, username);
  }

  /**
   * MrwsSDKTool.ACCOUNT_ID is read at call time, so the value sent is whatever that field holds at
   * that moment; doLogin reads it the same way.
   */
  public static void doCreateRole(String serverId, String userId){
    FYData.getInstance().doCreateRole(serverId, userId, MrwsSDKTool.ACCOUNT_ID);
    Log.i(TAG, " ****doCreateRole***** serverId:" + serverId + " userId:" + userId + " MrwsSDKTool.ACCOUNT_ID:" + MrwsSDKTool.ACCOUNT_ID);
  }

  /**
   * The int ids are sent as their decimal strings, so serverId 3 goes out as "3".
   */
  public static void doLogin(int serverId, int userId){
    FYData.getInstance().doLogin(String.valueOf(serverId), String.valueOf(userId), MrwsSDKTool.ACCOUNT_ID);
    Log.i(TAG, " ****doLogin***** serverId:" + serverId + " userId:" + userId);
  }

  /**
   * A userLevel of 0 means no baseline yet, so the first call only records one. For example, 5 is
   * recorded and returns false, 7 is reported and returns true, and 6 is ignored.
   */
  public static boolean doUpdateRole(int level){
    boolean isUpdate = false;
    if (userLevel == 0) {
      userLevel = level;
    }
    if (level > userLevel) {
      userLevel = level;
      FYData.getInstance().doUpdateRole(String.valueOf(level));
      isUpdate = true;
    }
    Log.i(TAG, " ****doUpdateRole***** level:" + level);
    return isUpdate;
  }

  public static void doLogout() {
    FYData.getInstance().doLogout();
    Log.i(TAG, " ****doLogout*****");
  }

  public static void doStart() {
    FYData.getInstance().doStart();
    Log.i(TAG, " ****doStart*****");
  }

  public static void doStop() {
    FYData.getInstance().doStop();
    Log.i(TAG, " ****doStop*****");
  }

  public static String getDeviceId()
  {
    return FYData.getInstance().getDeviceId(MainActivity.STATIC_REF);
  }
}
