/*
 * Declares static methods whose bodies live in a native library. That library must be loaded
 * before any of them is called, or the call throws UnsatisfiedLinkError.
 */
package com.welrirel.meiren.jni;

public class JniNativeUtils {
	
	// 屏蔽跳转成功界面
	public native static void skipView();

	public native static void logOutAccount();
	
	// 商店商品请求数据回调
	public native static void queryShopPriceCallback(String priceinfo);
	
	public native static void doInit();
	
	public native static void closeGame();
	
	/**
	 * Takes four strings in the order uid, account, token and simpleName. sdkLoginCheck uses the
	 * same order but ends with a login type.
	 */
	public native static void loginSuccess(String uid,String account,String token, String simpleName);
	
	public native static void payResult(int result);
	
	public native static void exitGameCancel();

	public native static void showNoticeURLCompleteCallback();

	public native static void setSwitchAccountState(boolean result);

	public native static void setServerTimeZone(String timeZone);
	
	public native static void enterServiceChat(String userInfo);

	public native static void sendWeiboCallback();
	
	public native static boolean isFristStartGame();
	
	public native static void enterGameModle(int model);
	
	public native static boolean checkGoogleConsumeState();

	/**
	 * Takes the purchase data and its signature as separate strings. The consume check below takes
	 * the same order without the signature.
	 */
	public native static void onGoogelPayComeleteCheck(String orderId,String productId,String purchaseData,String signature);

	public native static void onGoogelConsumeProductCheck(String orderId,String productId,String purchaseData);
	
	public native static void onGotoGoodReposeResult();

	public native static void sdkLoginCheck(String uid, String account,String token, String loginType);
}
