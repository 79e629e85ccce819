/*
 * Each call becomes one string, the method name followed by its arguments as Arrays.toString
 * formats them (for example loginSuccess[u1, acc, tok, name]), appended in call order to the
 * static CALLS list, which nothing in this class clears; isFristStartGame and
 * checkGoogleConsumeState always return false here.
 */
package com.welrirel.meiren.nativeside;

import android.util.Log;

import com.welrirel.meiren.jni.JniNativeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native (C++) side of JniNativeUtils, which is not part of this project:
 * a Robolectric shadow, registered in robolectric.properties. Each call is logged and kept in
 * CALLS with its arguments, so a run shows what the game was told.
 */
@Implements(JniNativeUtils.class)
public class ShadowJniNativeUtils {
	public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

	private static void record(String name, Object... args) {
		String call = name + Arrays.toString(args);
		Log.i("JniNativeUtils", call);
		CALLS.add(call);
	}

	@Implementation
	protected static void skipView() {
		record("skipView");
	}

	@Implementation
	protected static void logOutAccount() {
		record("logOutAccount");
	}

	@Implementation
	protected static void queryShopPriceCallback(String priceinfo) {
		record("queryShopPriceCallback", priceinfo);
	}

	@Implementation
	protected static void doInit() {
		record("doInit");
	}

	@Implementation
	protected static void closeGame() {
		record("closeGame");
	}

	@Implementation
	protected static void loginSuccess(String uid, String account, String token, String simpleName) {
		record("loginSuccess", uid, account, token, simpleName);
	}

	@Implementation
	protected static void payResult(int result) {
		record("payResult", result);
	}

	@Implementation
	protected static void exitGameCancel() {
		record("exitGameCancel");
	}

	@Implementation
	protected static void showNoticeURLCompleteCallback() {
		record("showNoticeURLCompleteCallback");
	}

	@Implementation
	protected static void setSwitchAccountState(boolean result) {
		record("setSwitchAccountState", result);
	}

	@Implementation
	protected static void setServerTimeZone(String timeZone) {
		record("setServerTimeZone", timeZone);
	}

	@Implementation
	protected static void enterServiceChat(String userInfo) {
		record("enterServiceChat", userInfo);
	}

	@Implementation
	protected static void sendWeiboCallback() {
		record("sendWeiboCallback");
	}

	@Implementation
	protected static boolean isFristStartGame() {
		record("isFristStartGame");
		return false;
	}

	@Implementation
	protected static void enterGameModle(int model) {
		record("enterGameModle", model);
	}

	@Implementation
	protected static boolean checkGoogleConsumeState() {
		record("checkGoogleConsumeState");
		return false;
	}

	@Implementation
	protected static void onGoogelPayComeleteCheck(String orderId, String productId, String purchaseData,
			String signature) {
		record("onGoogelPayComeleteCheck", orderId, productId, purchaseData, signature);
	}

	@Implementation
	protected static void onGoogelConsumeProductCheck(String orderId, String productId, String purchaseData) {
		record("onGoogelConsumeProductCheck", orderId, productId, purchaseData);
	}

	@Implementation
	protected static void onGotoGoodReposeResult() {
		record("onGotoGoodReposeResult");
	}

	@Implementation
	protected static void sdkLoginCheck(String uid, String account, String token, String loginType) {
		record("sdkLoginCheck", uid, account, token, loginType);
	}
}
