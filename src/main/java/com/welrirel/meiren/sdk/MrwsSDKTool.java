/*
 * Default channel SDK adapter, and the type every channel class must extend, since SDKUtils casts
 * the loaded class to it. Most methods are empty hooks or return fixed answers. The methods with
 * bodies report events to FYDataCenterTool and pass login, logout and payment results to the
 * native game through JniNativeUtils, queued on the Cocos2dx GL thread. The static ACCOUNT_ID and
 * SERVER_ID keep the logged-in account and server for the process.
 */
package com.welrirel.meiren.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Message;
import android.util.Log;

import com.welrirel.meiren.Constants;
import com.welrirel.meiren.MainActivity;
import com.welrirel.meiren.fydata.FYDataCenterTool;
import com.welrirel.meiren.jni.JniNativeUtils;
import com.welrirel.meiren.jni.ZxhdPayInfo;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class MrwsSDKTool {
	public static String TAG = "MrwsSDKTool";

	/**
	 * Reads the integer GAME_ID meta-data through MainActivity.STATIC_REF; a missing key gives "0"
	 * because Bundle.getInt defaults to 0, and any exception, such as absent meta-data, leaves "".
	 */
	public String getGameId() {
		String gameId = "";
		try {
			ApplicationInfo appInfo = MainActivity.STATIC_REF.getPackageManager().getApplicationInfo(
					MainActivity.STATIC_REF.getPackageName(), PackageManager.GET_META_DATA);
			gameId = String.valueOf(appInfo.metaData.getInt("GAME_ID"));
			Log.i(TAG, "=== gameId=" + gameId);

		} catch (Exception e) {
			Log.e(TAG, "error", e);
		}
		return gameId;
	}
	
	/** 获取广欢渠道标识 */
	public String getGuangHuanQuDaoTag() {
		String QuDaoTag = "";
		try {
			ApplicationInfo appInfo = MainActivity.STATIC_REF.getPackageManager().getApplicationInfo(
					MainActivity.STATIC_REF.getPackageName(), PackageManager.GET_META_DATA);
			// A missing key gives "".
			QuDaoTag = appInfo.metaData.getString("GH_GAME_ID", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "QuDaoTag:"+QuDaoTag);
		return QuDaoTag;
	}

	/** 获取飞语渠道号 */
	public String getObdavexChannelId(Context context) {
		String channel_id = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Only NameNotFoundException is caught here, so a null metaData bundle raises out of
			// this method; a missing key gives "0".
			channel_id = String.valueOf(appInfo.metaData.getInt("OBDAVEX_CHANNEL_ID"));
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

		return channel_id;
	}

	/**
	 * Records the start of third-party SDK setup as a data-center event.
	 */
	public void init() {
		FYDataCenterTool.doRecordEvent(FYDataCenterTool.THIRD_SDK_EVENT, FYDataCenterTool.BEGIN_INIT, "1");
	}

	public void showLoginView() {

	}

	/**
	 * Delegates to showLoginView, which is empty in this class.
	 */
	public void loginWithLocalInfo() {
		showLoginView();
	}

	/**
	 * Values of sendtype in updateRoleInfo.
	 */
	public static int UPDATE_INFO = 0; // 角色更新信息
	public static int LOGIN_SUCESS = 1; // 登录成功
	public static int CREATE_ROLE = 2; // 创建角色

	public static String ACCOUNT_ID = "";
	public static String SERVER_ID = "";

	/**
	 * 上报角色信息
	 * 
	 * @param sendtype
	 *            0角色更新，1角色登录，2角色创建
	 * @param playerid
	 *            角色ID
	 * @param rolename
	 *            玩家昵称
	 * @param rolelevel
	 *            玩家等级
	 * @param viplevel
	 *            Vip等级
	 * @param serverid
	 *            服务器ID
	 * @param laborunion
	 *            公会
	 * @param servername
	 *            服务器名字
	 */
	public void updateRoleInfo(int sendtype, int playerid, String rolename, int rolelevel, int viplevel, int serverid,
			String laborunion, String servername) {

		// Only types 0 and 1 act; CREATE_ROLE and any other value do nothing. A login stores
		// serverid as text, e.g. 1001 becomes "1001".
		if (sendtype == UPDATE_INFO) {// 角色更新
			FYDataCenterTool.doUpdateRole(rolelevel);
		} else if (sendtype == LOGIN_SUCESS) {// 角色登录
			FYDataCenterTool.doLogin(serverid, playerid);
			SERVER_ID = String.valueOf(serverid);
		}
	}

	public void doPay(String productId, String productName, String productDesc, int price, int coinNum, int buyNum, String currency, int rate,
			String extension, String notifyUri, String OrderNo, String roleId, String roleLevel, String roleName, String serverId,
			String serverName, String userId, String userName, String vipLevel) {

	}

	public void doPay(ZxhdPayInfo payInfo) {

	}

	public void queryPayItem() {

	}

	/**
	 * 是否使用第三方支付
	 */
	public boolean isCanPayThird() {
		return false;
	}

	public void doPayThird() {

	}

	public void setServerID(int serverId) {

	}

	public void gotoGm(String userId) {
		return;
	}

	public void gotoGm(String userId, String urlData) {
		return;
	}

	public boolean isUseSDKExit() {
		return false;
	}

	public void exitGameBySDK() {

	}

	/**
	 * The logout event is recorded and the activity finished before System.exit(0) ends the
	 * process, so nothing after this call runs.
	 */
	public void exitGame() {
		FYDataCenterTool.doLogout();
		MainActivity.STATIC_ACTIVITY.finish();
		System.exit(0);
	}

	public void exitGameCancel() {

		// queueEvent runs the native callback on the GL thread rather than on the caller's thread.
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				JniNativeUtils.exitGameCancel();
			}
		});

	}

	/**
	 * 用户中心
	 */
	public void showUserCenter(String serverId, String roleName) {
	}

	public void showWindowManager(boolean isShow) {
	}

	public void logout() {
	}

	public void doSwitchAccount() {

	}

	public void stopWaiting() {
	}

	public void uploadScore(String userLevel, String areanRank) {

	}

	public boolean isHaveGM() {

		return false;
	}

	/**
	 * Returns true for every request in this default.
	 */
	public boolean isSuperActivityResult(int requestCode, int resultCode, Intent data) {
		return true;
	}

	/** 是否查询台服所有道具的价格 */
	public boolean isQueryShopPrice() {
		return false;
	}

	/**
	 * 查询所有台服道具的价格
	 * 
	 * @param shopIdList
	 */
	public void queryTwShopPrice(String shopIdList) {
	}

	/** 领取新手卡奖励 */
	public void receiveFreshCard(String serverId, String userName) {
	}

	public String getWeChatAppId() {
		/** 微信登录Id */
		return "YOUR_WECHAT_APP_ID";
	}

	public boolean ftpUpload(String url, String port, String username, String password, String remotePath, String fileNamePath,
			String fileName) {
		return false;
	}

	public void setCreateRoleTime(String createRoleTime) {

	}

	public boolean isUseVoice() {
		return true;
	}

	public void sdkLoginCheckCallback(boolean isSuccess) {
	}

	public void updateOnlinFinish() {
	}

	public void gameLoadingFinish() {
	}

	public void payFinishNotify() {
	}

	public void chooseServerAction(int ServerId, String strUserId, String strUserName, String strUserLv, String strUserGold,
			String strUserGem) {
	}

	public void switchLanguage(int languageType) {
	}

	public void sdkTrackEvent(String eventName, String eventKey, String eventValue) {
	}

	public void googlePayCheckResult(int result) {

	}

	public void finishRegistration() {

	}

	public void finishGuide(int userId) {

	}

	public void onGotoGoodRepose() {

	}

    public String getJpushRegisId() {
        return "";
    }

	public void receiveMapStar() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	public void onPause() {

	}

	public void onResume() {

	}

	public void onNewIntent(Intent newIntent) {

	}

	public void onStop() {

	}

	public void onDestroy() {

	}

	public void onRestart() {

	}

	public void onBackPressed() {

	}

	public void onStart() {

	}

	public void receiveSDKCallback(Message message) {

	}

	/**
	 * ACCOUNT_ID is set on the caller's thread at once, while the native login runs later on the
	 * GL thread; the parameters are final so the Runnable can capture them.
	 */
	public void loginSuccessCallback(final String UID, final String Token, final String gameid, final String Channelid) {
		ACCOUNT_ID = UID;
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				JniNativeUtils.loginSuccess(UID, Token, gameid, Channelid);
			}
		});
		FYDataCenterTool.doCreatUser(UID, "");
	}

	public void payResultCallback(final int state) {
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				JniNativeUtils.payResult(state);
			}
		});
	}

	public static final int PAY_SUCCESS = 0;
	public static final int PAY_FAILED = 1;
	public static final int PAY_CANCLEL = 2;

	/**
	 * showLoginView runs on the GL thread after the native logout.
	 */
	public void logOutAccountCallback() {
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				JniNativeUtils.logOutAccount();
				showLoginView();
			}
		});
	}

	/**
	 * Outside an in-game switch, the native switch-account state is set true, the logout callback
	 * runs after 500 ms and the state is reset after 1000 ms, so the flag spans the logout. An
	 * in-game switch logs out at once. Either way the in-game flag is cleared at the end.
	 */
	public void logoutSuccess() {

		if (!Constants.isInGameSwitchAccount) {
			JniNativeUtils.setSwitchAccountState(true);
			// Both delayed tasks run on the thread of MainActivity.handler, not on the GL thread.
			MainActivity.handler.postDelayed(new Runnable() {
				public void run() {
					JniNativeUtils.setSwitchAccountState(false);
				}
			}, 1000);
			MainActivity.handler.postDelayed(new Runnable() {
				public void run() {
					logOutAccountCallback();
				}
			}, 500);

		} else {
			logOutAccountCallback();
		}
		Constants.isInGameSwitchAccount = false;
	}
}
