/*
 * Drives the Google channel tool of a launched game and checks its effects in three places: calls
 * to the game's native side, recorded as "name[args]" strings; analytics requests still queued in
 * storage, read back as query fields; and log lines of the stubbed SDKs such as AppEventsLogger.
 * Sign-in goes through the stub Auth, whose answer is an intent carrying EXTRA_ID and EXTRA_TOKEN.
 * Many callbacks are posted to the main looper, some after a delay, so tests run it with idle() or
 * idleFor() before they assert. Each launch() resets the shared static state first.
 */
package com.welrirel.meiren.sdk;

import static com.welrirel.meiren.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.auth.api.Auth;
import com.welrirel.meiren.MainActivity;
import com.welrirel.meiren.fydata.FYDataCenterTool;
import com.welrirel.meiren.jni.ZxhdPayInfo;
import com.welrirel.meiren.nativeside.ShadowJniNativeUtils;
import com.welrirel.meiren.util.IabHelper;
import com.welrirel.meiren.util.Purchase;

import java.security.Permission;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GoogleSDKToolTest {

    /**
     * The cast holds only while the channel tag is "google", the value reset() sets; the channel
     * test shows that another tag gives the base class.
     */
    private static GoogleSDKTool tool() {
        return (GoogleSDKTool) SDKUtils.getInstance();
    }

    /**
     * Pops the next activity started for a result, so a later call expects a fresh sign-in launch
     * rather than seeing this one again.
     */
    private static ShadowActivity.IntentForResult signInStarted(MainActivity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Auth.ACTION_SIGN_IN, started.intent.getAction());
        assertEquals(GoogleSDKTool.RC_SIGN_IN, started.requestCode);
        return started;
    }

    /**
     * Advances the paused main looper by the given time, so tasks posted with a delay up to that
     * point run, unlike idle(), which runs only what is already due.
     */
    private static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void signInIntentAnswerLogsTheGameIn() throws Exception {
        MainActivity activity = launch().get();
        tool().loginWithLocalInfo();
        ShadowActivity.IntentForResult started = signInStarted(activity);
        // A cancelled answer with no data gives a result with no account; only the first-start
        // query reaches the native side.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(Arrays.asList("isFristStartGame[]"), calls());

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(Auth.EXTRA_ID, "g-1").putExtra(Auth.EXTRA_TOKEN, "tok"));
        idle();
        assertEquals("loginSuccess[g-1, tok, , ]", calls().get(1));
        // The login is also queued as a "user" analytics request carrying the account id as uid.
        assertEquals("g-1", queued("user").get(0).get("uid"));
    }

    @Test
    public void logoutSignsOutAndShowsLoginAgainAndSwitchRaisesThenLowersState() throws Exception {
        MainActivity activity = launch().get();
        tool().logout();
        assertEquals(Arrays.asList("logOutAccount[]"), calls());
        // The sign-in screen opens only after a delay of up to 400 ms.
        idleFor(400);
        signInStarted(activity);

        ShadowJniNativeUtils.CALLS.clear();
        // Switching accounts raises the switch state at once; after 500 ms the game is logged out
        // and asked again whether it is a first start, and after another 500 ms the state is
        // lowered and sign-in opens.
        tool().logoutSuccess();
        assertEquals(Arrays.asList("setSwitchAccountState[true]"), calls());
        idleFor(500);
        assertEquals(Arrays.asList("setSwitchAccountState[true]", "logOutAccount[]", "isFristStartGame[]"), calls());
        idleFor(500);
        assertEquals("setSwitchAccountState[false]", calls().get(3));
        signInStarted(activity);
    }

    @Test
    public void roleLoginAndLevelUpAreReported() throws Exception {
        launch();
        tool().loginSuccessCallback("acc-9", "t", "", "");
        // The sixth argument, 3, becomes SERVER_ID and the login request's sid; 42 becomes pid and
        // the account from the login above becomes uid.
        tool().updateRoleInfo(MrwsSDKTool.LOGIN_SUCESS, 42, "role", 1, 0, 3, "", "s3");
        assertEquals("3", MrwsSDKTool.SERVER_ID);
        Map<String, String> login = queued("login").get(0);
        assertEquals(Arrays.asList("3", "42", "acc-9"), Arrays.asList(login.get("sid"), login.get("pid"), login.get("uid")));

        tool().updateRoleInfo(MrwsSDKTool.UPDATE_INFO, 42, "role", 10, 0, 3, "", "s3");
        tool().updateRoleInfo(MrwsSDKTool.UPDATE_INFO, 42, "role", 16, 0, 3, "", "s3");
        // Two level updates, 10 and 16, leave a single queued player request, which carries the
        // later level.
        assertEquals(1, queued("player").size());
        assertEquals("16", queued("player").get(0).get("level"));
        assertTrue(logged("AppEventsLogger", "logEvent Purchase UserLevel"));
        assertTrue(logged("AppEventsLogger", "logEvent fb_mobile_level_achieved"));

        // Creating a role queues a second player request marked update=0, with the new role id and
        // the same account.
        FYDataCenterTool.doCreateRole("3", "43");
        Map<String, String> created = queued("player").get(1);
        assertEquals(Arrays.asList("0", "43", "acc-9"),
                Arrays.asList(created.get("update"), created.get("pid"), created.get("uid")));
    }

    private static ZxhdPayInfo payInfo(String orderNo) {
        ZxhdPayInfo pay = new ZxhdPayInfo();
        pay.OrderNo = orderNo;
        pay.productId = "60";
        pay.otherProductId = "gem_60";
        pay.roleId = "42";
        pay.roleLevel = "10";
        pay.otherMoneyNum = "0.99";
        return pay;
    }

    /** The game pays from its own thread. */
    private static void payFromGame(ZxhdPayInfo pay) throws Exception {
        // doPay runs on a separate thread and is joined, and then the looper is idled so that work
        // it posted to the main thread runs before the asserts.
        Thread game = new Thread(() -> tool().doPay(pay));
        game.start();
        game.join();
        idle();
    }

    @Test
    public void purchaseIsUnpaidUntilATestPaysThenCheckedAndConsumed() throws Exception {
        launch();
        // Choosing a server first queries the inventory, which the log line confirms.
        tool().chooseServerAction(3, "42", "role", "10", "0", "0");
        assertTrue(logged("GoogleSDKTool", "Query inventory was successful."));
        payFromGame(payInfo("ORD-1"));
        assertTrue(logged("AppEventsLogger", "logEvent fb_mobile_initiated_checkout"));
        // With no purchase available, the checkout starts and is reported as cancelled, and the
        // game is only asked to check its consume state.
        assertTrue(logged("AppEventsLogger", "logEvent Purchase Canceled"));
        assertEquals(Arrays.asList("checkGoogleConsumeState[]"), calls());

        // Makes the next pay for gem_60 succeed with order ORD-2 and token GPA.1.
        IabHelper.addTestPurchase(new Purchase("gem_60", "GPA.1", "ORD-2"));
        payFromGame(payInfo("ORD-2"));
        assertEquals("onGoogelPayComeleteCheck[ORD-2, , , GPA.1]", calls().get(2));
        // A check result of 0 passes: the purchase is consumed, the game is told, and the 0.99 USD
        // price is logged.
        tool().googlePayCheckResult(0);
        idle();
        assertEquals("onGoogelConsumeProductCheck[ORD-2, , ]", calls().get(3));
        assertTrue(logged("AppEventsLogger", "logPurchase 0.99 USD"));
    }

    @Test
    public void failedPayCheckClearsTheOrder() throws Exception {
        launch();
        tool().chooseServerAction(3, "42", "role", "10", "0", "0");
        IabHelper.addTestPurchase(new Purchase("gem_60", "GPA.3", "ORD-3"));
        payFromGame(payInfo("ORD-3"));
        assertNotNull(GoogleSDKTool.parchaseInfo);
        // A check result of 1 drops the order: the order number and token go back to "" and the
        // purchase info to null.
        tool().googlePayCheckResult(1);
        assertEquals(Arrays.asList("", "", null),
                Arrays.asList(GoogleSDKTool.curOrderNo, GoogleSDKTool.cur_buy_gas, GoogleSDKTool.parchaseInfo));
    }

    @Test
    public void callbacksReachTheGameOnItsThread() throws Exception {
        launch();
        MrwsSDKTool tool = tool();
        tool.loginSuccessCallback("u1", "t1", "g", "c");
        tool.payResultCallback(MrwsSDKTool.PAY_SUCCESS);
        tool.exitGameCancel();
        tool.logOutAccountCallback();
        // Nothing arrives while still on the test's turn, which shows each callback is posted to
        // the main looper; after idle they arrive in call order.
        assertTrue(calls().isEmpty());
        idle();
        assertEquals(Arrays.asList("loginSuccess[u1, t1, g, c]", "payResult[0]", "exitGameCancel[]", "logOutAccount[]"),
                calls().subList(0, 4));
    }

    /** Refuses the process's exit and keeps its status, so that the test's JVM goes on. */
    private static final class ExitRefused extends SecurityManager {
        /**
         * Stays null unless an exit was attempted.
         */
        Integer status;

        /**
         * Every other permission is allowed so that installing this manager blocks nothing but
         * exit.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkPermission(Permission permission, Object context) {
        }

        @Override
        public void checkExit(int status) {
            // Recording the status before throwing lets the test check the exit code while the JVM
            // keeps running.
            this.status = status;
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void exitGameLogsOutFinishesAndEndsTheProcess() throws Exception {
        MainActivity activity = launch().get();
        tool().loginSuccessCallback("acc-9", "t", "", "");
        tool().updateRoleInfo(MrwsSDKTool.LOGIN_SUCESS, 42, "role", 1, 0, 3, "", "s3");
        ExitRefused exit = new ExitRefused();
        System.setSecurityManager(exit);
        try {
            // exitGame is expected to end the process, so returning normally fails the test.
            SDKUtils.getInstance().exitGame();
            fail("exitGame returned");
        } catch (SecurityException refused) {
            assertEquals(Integer.valueOf(0), exit.status);
        } finally {
            // Removed in finally so that later tests can exit and run without this manager.
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
        // The exit is queued as a second "login" request with logout=1 and the role's server, role
        // and account.
        Map<String, String> logout = queued("login").get(1);
        assertEquals(Arrays.asList("1", "3", "42", "acc-9"),
                Arrays.asList(logout.get("logout"), logout.get("sid"), logout.get("pid"), logout.get("uid")));
    }

    @Test
    public void gmAndUserCenterShowTheirPage() throws Exception {
        MainActivity activity = launch().get();
        tool().gotoGm("42", "http://127.0.0.1/gm?id=42");
        Intent gm = shadowOf(activity).getNextStartedActivity();
        assertEquals(GmActivity.class.getName(), gm.getComponent().getClassName());
        // Building the GM page from the started intent shows that its first content child is a web
        // view that loaded the given URL.
        GmActivity page = Robolectric.buildActivity(GmActivity.class, gm).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/gm?id=42", shadowOf(web).getLastLoadedUrl());
        tool().showUserCenter("3", "role");
        // The user center page is started with an empty "url" extra.
        assertEquals("", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void goodReviewOpensStoreAndTellsTheGameOnceOnReturn() throws Exception {
        ActivityController<MainActivity> controller = launch();
        tool().onGotoGoodRepose();
        idleFor(200);
        assertEquals("https://play.google.com/store/apps/details?id=com.garvalix.beautiesbattle",
                shadowOf(controller.get()).getNextStartedActivity().getDataString());
        // The store is left and resumed twice; the game must be told only once.
        controller.pause().stop().restart().resume();
        idleFor(200);
        controller.pause().stop().restart().resume();
        idleFor(200);
        assertEquals(Arrays.asList("onGotoGoodReposeResult[]"), calls());
    }

    @Test
    public void registrationIsMarkedOnceAndGuideEndSendsTutorialEvent() throws Exception {
        MainActivity activity = launch().get();
        SharedPreferences sp = activity.getSharedPreferences("BeautiesBattle", 0);
        tool().finishRegistration();
        assertEquals("registration finish", sp.getString("registration", ""));
        // Overwriting the mark and calling again shows that a second call leaves an existing mark
        // alone.
        sp.edit().putString("registration", "kept").commit();
        tool().finishRegistration();
        assertEquals("kept", sp.getString("registration", ""));
        tool().finishGuide(42);
        assertTrue(logged("AppEventsLogger", "logEvent fb_mobile_tutorial_completion Bundle[{UserId=42}]"));
    }

    @Test
    public void channelToolFollowsTheTagAndFallsBackToTheBase() throws Exception {
        // reset() clears the SDKUtils instance, so getInstance picks the class again from the
        // current tag.
        reset();
        assertEquals(GoogleSDKTool.class, SDKUtils.getInstance().getClass());
        reset();
        com.welrirel.meiren.Constants.SDK_CHANNEL_TAG = SDKUtils.TAG_TW;
        assertEquals(MrwsSDKTool.class, SDKUtils.getInstance().getClass());
    }

    @Test
    public void gameAndChannelIdsComeFromTheManifest() throws Exception {
        MainActivity activity = launch().get();
        assertEquals("20001", tool().getGameId());
        assertEquals("GH_GAME_ID_PLACEHOLDER", tool().getGuangHuanQuDaoTag());
        assertEquals("7", tool().getObdavexChannelId(activity));
    }

    @Test
    public void pushRegistrationIdIsMadeOnceForTheInstall() throws Exception {
        launch();
        String id = tool().getJpushRegisId();
        assertFalse(id.isEmpty());
        // start() launches again without reset, so the stub push service still finds the id in the
        // install's preferences and returns the same one.
        start();
        assertEquals(id, tool().getJpushRegisId());
    }
}
