/*
 * Robolectric tests of MainActivity as launched through the TestHost helpers. They cover start-up
 * work, the Google Play checks, the timed splash, the embedded web page and its link routing, the
 * update download through DownloadService, the intro video overlay, SMS sharing, OBB lookup and
 * the size conversions. Messages are driven through post(what, argument), and calls() returns the
 * game calls made so far as "name[arguments]", so each test can check which calls a web link,
 * button or video end produced.
 */
package com.welrirel.meiren;

import static com.welrirel.meiren.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.garvalix.beautiesbattle.R;
import com.sun.net.httpserver.HttpServer;
import com.welrirel.meiren.push.NotificationCenter;
import com.welrirel.meiren.sdk.GoogleSDKTool;
import com.welrirel.meiren.sdk.SDKUtils;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchSetsUpStatsChannelSdkAndServices() throws Exception {
        MainActivity activity = launch().get();
        // One launch queues exactly one activity report, records the install under "Installs" and
        // starts no activity.
        assertEquals(1, queued("activity").size());
        assertTrue(logged("TestinAgent", "init"));
        assertEquals(activity.getPackageName(),
                activity.getSharedPreferences("BeautiesBattle", 0).getString("Installs", ""));
        assertFalse(SDKUtils.getInstance().getJpushRegisId().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // 36 characters is the textual UUID form: 32 hex digits and 4 hyphens.
        assertEquals(36, MainActivity.getPhoneID().length());
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".sharp").isDirectory());
        // The download service is started before the notification service.
        assertEquals(DownloadService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(NotificationCenter.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // About 1.2 s after launch the splash dialog is showing.
        Thread.sleep(1200);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutGooglePlayANoticeOffersOnlyExit() throws Exception {
        MainActivity activity = launchWith().get();
        // With no Play Store installed, a notice with an exit button shows and the push id stays
        // empty.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please installed Google Play Store", shadowOf(notice).getMessage().toString());
        assertEquals("exit game", notice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("", SDKUtils.getInstance().getJpushRegisId());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withPlayStoreButNoPlayServicesTheStoreOpensOnThem() throws Exception {
        MainActivity activity = launchWith("com.android.vending").get();
        // With the store present but Play services missing, the store opens on the services'
        // details page.
        assertEquals("market://details?id=com.google.android.gms",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void splashSwapsHalfwayThenHidesAndTheLocalLoginStarts() throws Exception {
        MainActivity activity = launch().get();
        long start = System.currentTimeMillis();
        // Sleeps are measured from start, so the 3 s and 4.1 s checks keep their times whatever
        // the earlier steps took.
        Thread.sleep(1200);
        idle();
        Dialog splash = ShadowDialog.getLatestDialog();
        View image = splash.findViewById(R.id.img_splash);
        View layout = splash.findViewById(R.id.layout_splash);
        assertTrue(splash.isShowing());
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, layout.getVisibility());
        // At 1.2 s the image shows, the layout is hidden and sign-in has not started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        Thread.sleep(start + 3000 - System.currentTimeMillis());
        idle();
        // By 3 s the image and the layout have swapped.
        assertEquals(View.GONE, image.getVisibility());
        assertEquals(View.VISIBLE, layout.getVisibility());
        Thread.sleep(start + 4100 - System.currentTimeMillis());
        idle();
        // By 4.1 s the splash is closed and Google sign-in has been started with RC_SIGN_IN.
        assertFalse(splash.isShowing());
        assertEquals(GoogleSDKTool.RC_SIGN_IN, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void embeddedPageLoadsRoutesLinksAndIsRemoved() throws Exception {
        MainActivity activity = launch().get();
        post(MainActivity.OPEN_BROWSER_MSG, "http://127.0.0.1/notice.html");
        WebView web = MainActivity.m_webView;
        assertEquals("http://127.0.0.1/notice.html", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the WebView does not load the link. The mr link goes to the game as
        // enterServiceChat with the whole url, and an enterGame.php link loads while also calling
        // enterGameModle with its modleId. An https page simply loads, and tel is blocked.
        assertTrue(client.shouldOverrideUrlLoading(web, "mrchat://kefu"));
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/enterGame.php?modleId=18"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://127.0.0.1/news"));
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"));
        assertEquals(Arrays.asList("enterServiceChat[mrchat://kefu]", "enterGameModle[18]"), calls());

        shadowOf(web).setCanGoBack(true);
        // Back goes back once in the page when the page can go back.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        post(MainActivity.REMOVE_BROWSER_MSG, null);
        // Removal empties the web layout and detaches the WebView.
        assertEquals(0, MainActivity.m_webLayout.getChildCount());
        assertNull(web.getParent());
    }

    @Test
    public void linkRules() throws Exception {
        launch();
        post(MainActivity.OPEN_BROWSER_MSG, "http://127.0.0.1/");
        WebView web = MainActivity.m_webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // "mr" only counts at the start; other schemes are blocked
        assertTrue(client.shouldOverrideUrlLoading(web, "xmr:1"));
        // another page or field is no module
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/game.php?modleId=3"));
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/enterGame.php?id=3"));
        // a value that is no number is no module either; further fields follow the id
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/enterGame.php?modleId=x"));
        // None of the four links above produced a game call.
        assertTrue(calls().isEmpty());
        // Fields after the id don't stop the lookup: modleId=7&from=mail gives enterGameModle[7].
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/enterGame.php?modleId=7&from=mail"));
        assertEquals(Arrays.asList("enterGameModle[7]"), calls());
    }

    @Test
    public void updateFromTheGameDownloadsWithNotificationAndOpensInstaller() throws Exception {
        MainActivity activity = launch().get();
        // Creating the service sets the running instance that the download hand-off needs.
        Robolectric.buildService(DownloadService.class).create();
        storageWithSpace();
        HttpServer server = serve(200, new byte[5000]);
        post(MainActivity.OPEN_DOWNLOAD_DIALOG, url(server, "/new.apk"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the update sends the activity to the home screen while the service downloads.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        // The installer is started from the service's context, so it appears in the application's
        // started-activity list.
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(FileUtils.getDownloadUpdatePath(), install.getData().getPath());
        assertEquals(5000, new File(FileUtils.getDownloadUpdatePath()).length());
        // The notification under id 123321 ends with the title "Game" and the text "100%".
        Notification shown = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(123321);
        assertEquals("Game", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("100%", shown.extras.getString(Notification.EXTRA_TEXT));
        server.stop(0);
    }

    @Test
    public void updateDialogCancelFinishes() throws Exception {
        MainActivity activity = launch().get();
        post(MainActivity.OPEN_DOWNLOAD_DIALOG, "http://127.0.0.1/new.apk");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void introVideoIsPlacedAndSkipOrEndRemovesIt() throws Exception {
        MainActivity activity = launch().get();
        post(MainActivity.PLAY_MP4, "10,20,300,200");
        FrameLayout.LayoutParams video = (FrameLayout.LayoutParams) MainActivity.m_videoLayout.getLayoutParams();
        // The argument "x,y,width,height" becomes the video's left and top margins and its size.
        assertEquals(Arrays.asList(10, 20, 300, 200),
                Arrays.asList(video.leftMargin, video.topMargin, video.width, video.height));
        Uri intro = Uri.parse(shadowOf(MainActivity.m_VideoPlayer).getVideoURIString());
        // The intro video's uri can be opened and read through the content resolver.
        assertTrue(activity.getContentResolver().openInputStream(intro).read() >= 0);
        MainActivity.m_VideoPlayer.measure(0, 0);
        // The custom onMeasure uses the set width, 300, even for a zero measure spec.
        assertEquals(300, MainActivity.m_VideoPlayer.getMeasuredWidth());
        FrameLayout.LayoutParams skip = (FrameLayout.LayoutParams) MainActivity.m_buttonLayout.getLayoutParams();
        // The skip button sits in the video's bottom-right corner: 10 + 300 - 120 = 190 and 20 +
        // 200 - 80 = 140.
        assertEquals(Arrays.asList(190, 140, 120, 80),
                Arrays.asList(skip.leftMargin, skip.topMargin, skip.width, skip.height));

        MainActivity.m_ImageButton.performClick();
        idle();
        // Skip removes the video and the button and tells the game once through skipView.
        assertEquals(0, MainActivity.m_videoLayout.getChildCount());
        assertEquals(0, MainActivity.m_buttonLayout.getChildCount());
        assertEquals(Arrays.asList("skipView[]"), calls());

        post(MainActivity.PLAY_MP4, "0,0,100,100");
        // Video completion removes the overlay and makes a second skipView call, just as the skip
        // button does.
        activity.onCompletion(null);
        idle();
        assertEquals(0, MainActivity.m_videoLayout.getChildCount());
        assertEquals(Arrays.asList("skipView[]", "skipView[]"), calls());
    }

    @Test
    public void videoRectMustBeFourNumbers() throws Exception {
        launch();
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> post(MainActivity.PLAY_MP4, "10,20"));
        // Parsing fails before the layout is attached, so a bad rectangle leaves no overlay.
        assertNull(MainActivity.m_videoLayout.getParent());
        assertThrows(NumberFormatException.class, () -> post(MainActivity.PLAY_MP4, "a,b,c,d"));
        assertNull(MainActivity.m_videoLayout.getParent());
    }

    @Test
    public void smsShareCarriesTheShareText() throws Exception {
        MainActivity activity = launch().get();
        MainActivity.showIntent();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The share opens an SMS compose screen with the share text as sms_body.
        assertEquals("smsto:", sms.getDataString());
        assertEquals(activity.getString(R.string.share_sms), sms.getStringExtra("sms_body"));
    }

    @Test
    public void obbLookupFindsTheMainFileOfThisVersion() throws Exception {
        MainActivity activity = launch().get();
        Constants.SDK_CHANNEL_TAG = SDKUtils.TAG_TW;
        Constants.isUseObb = true;
        String pkg = activity.getPackageName();
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg);
        // With no OBB directory there is no main file, and the resource path check fails.
        assertEquals("", MainActivity.getMainObb());
        assertFalse(SDKUtils.isRightResPath());
        dir.mkdirs();
        // The error message names the version code, the directory and the expected name
        // main.<versionCode>.<package>.obb, here with version 1.
        assertEquals("error msg=versionCode:1; expPath:" + dir + "; strMainPath:" + dir + "/main.1." + pkg + ".obb; ",
                MainActivity.getObbErrorMsg());
        File obb = new File(dir, "main.1." + pkg + ".obb");
        obb.createNewFile();
        // Once the file exists, its path is returned and the message ends with "main isFile".
        assertEquals(obb.getPath(), MainActivity.getMainObb());
        assertTrue(MainActivity.getObbErrorMsg().endsWith("main isFile"));
        assertTrue(SDKUtils.isRightResPath());
    }

    @Test
    public void sizeConversionsFollowTheirExamples() {
        RuntimeEnvironment.setQualifiers("xhdpi");
        // Each result is checked under the density qualifier set just before it.
        assertEquals(240, MainActivity.px2dip(app(), 120));
        // At xhdpi, 10.4 dp is 20.8 px and comes out as 21.
        assertEquals(21, MainActivity.dip2px(app(), 10.4f));
        RuntimeEnvironment.setQualifiers("ldpi");
        assertEquals(160, MainActivity.px2dip(app(), 120));
        RuntimeEnvironment.setQualifiers("hdpi");
        // At hdpi, 14 sp scales by 1.5 to 21 px.
        assertEquals(21, MainActivity.sp2px(app(), 14));
    }
}
