package com.welrirel.meiren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.obdavex.server.AnalyticsServer;
import com.welrirel.meiren.nativeside.ShadowJniNativeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start, with Robolectric as the host: launches the launcher activity that the manifest names
 * on a device with Google Play and Play services installed and storage mounted, the JVM's HTTP
 * proxy pointing the fixed analytics host at the stand-in analytics server; runs the splash to its
 * end, then prints each call the game's native side received; the analytics server prints each
 * request as it arrives.
 * Not part of the plain test run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        AnalyticsServer analytics = new AnalyticsServer();
        // Routes the JVM's HTTP proxy to the local analytics server, so requests to the fixed
        // analytics host reach it.
        analytics.useAsProxy();
        TestHost.installPlay("com.android.vending", "com.google.android.gms");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Application app = RuntimeEnvironment.getApplication();
        // This is null if the manifest names no launcher activity, and the next line would then
        // throw.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity game = Robolectric.buildActivity(launcher, launch).setup().get();
        // the splash shows after 0.8 s and ends 3.8 s after the launch
        for (int i = 0; i < 45; i++) {
            // Real sleeps are needed because the splash runs on its own timer. 45 steps of 100 ms
            // make 4.5 s, which is past the splash's end at 3.8 s.
            Thread.sleep(100);
            TestHost.idle();
        }

        // This throws if the launch started nothing for a result.
        System.out.println("Started for a result: " + shadowOf(game).peekNextStartedActivityForResult().intent);
        for (String call : ShadowJniNativeUtils.CALLS) {
            System.out.println("Game's native side received: " + call);
        }
        // Stops the server, so that its thread does not outlive the test.
        analytics.stop();
    }
}
