package com.welrirel.meiren;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.obdavex.android.api.ConnectionQueue;
import com.obdavex.android.api.DataStorage;
import com.obdavex.android.api.DeviceInfo;
import com.obdavex.android.api.FYData;
import com.sun.net.httpserver.HttpServer;
import com.welrirel.meiren.fydata.FYDataCenterTool;
import com.welrirel.meiren.nativeside.ShadowJniNativeUtils;
import com.welrirel.meiren.sdk.MrwsSDKTool;
import com.welrirel.meiren.sdk.SDKUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/** The host's part in tests: device state, the launch, and the static state one JVM keeps. */
public final class TestHost {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Zero means nothing was launched yet, so reset() does not wait.
     */
    private static long splashEnd = 0;

    /**
     * A fresh install on a device with mounted storage, as each test expects. A splash of an earlier
     * launch runs on its own timer and would call the shared start-game callback: it ends first,
     * and what it posted runs now.
     */
    public static void reset() throws Exception {
        // Sleeps for the rest of the splash of the last launch, if it is still running.
        long wait = splashEnd - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
        // Repeats until one pass of the looper throws nothing. A step that throws on every pass
        // would make this loop forever.
        while (true) {
            try {
                idle();
                break;
            } catch (RuntimeException stray) {
                // a step of that splash on a dialog it never made
            }
        }
        // Clearing these singletons makes the next getInstance build anew. SDKUtils then picks its
        // tool from SDK_CHANNEL_TAG again.
        setStatic(SDKUtils.class, "instance", null);
        setStatic(MainActivity.class, "isSdkInitFinish", false);
        setStatic(DeviceInfo.class, "deviceUuidFactory", null);
        setStatic(DownloadManager.class, "instance", null);
        set(FYData.getInstance(), "eventQueue", null);
        set(FYData.getInstance(), "connectionQueue", new ConnectionQueue());
        // Restarts FYData on the fresh queues set just above.
        FYData.getInstance().doStart();
        FYDataCenterTool.userLevel = 0;
        MrwsSDKTool.ACCOUNT_ID = "";
        // With "google", SDKUtils.getInstance() gives a GoogleSDKTool. The tests cast to that
        // class.
        Constants.SDK_CHANNEL_TAG = "google";
        Constants.isUseObb = false;
        ShadowJniNativeUtils.CALLS.clear();
        SERVED.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    public static void installPlay(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app().getPackageManager()).installPackage(info);
        }
    }

    /** Launches the game on a device with Google Play and Play services. */
    public static ActivityController<MainActivity> launch() throws Exception {
        return launchWith("com.android.vending", "com.google.android.gms");
    }

    public static ActivityController<MainActivity> launchWith(String... packages) throws Exception {
        // Resets first, so that the packages are installed on the fresh state.
        reset();
        installPlay(packages);
        return start();
    }

    /** Starts the game again on the same install. */
    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // 4000 ms covers the splash, which ends 3.8 s after the launch. reset() waits out this
        // time.
        splashEnd = System.currentTimeMillis() + 4000;
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void post(int what, Object obj) {
        // Runs the message at once, so its effects show before post() returns.
        MainActivity.handler.obtainMessage(what, obj).sendToTarget();
        idle();
    }

    public static List<String> calls() {
        // A copy, so that later calls do not change a list the caller already holds.
        return new ArrayList<String>(ShadowJniNativeUtils.CALLS);
    }

    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The analytics requests still queued, each as its endpoint and fields. */
    public static List<Map<String, String>> queued(String endpoint) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (String entry : new DataStorage(app()).connections()) {
            // The "?" keeps "user" from also matching an endpoint that only starts with it, such
            // as "userinfo?...".
            if (entry.startsWith(endpoint + "?")) {
                found.add(query(entry));
            }
        }
        return found;
    }

    public static Map<String, String> query(String entry) {
        // A placeholder host lets Uri read the entry as a path with a query. The values come back
        // decoded, and a repeated name keeps its first value.
        Uri uri = Uri.parse("http://host/" + entry);
        Map<String, String> fields = new HashMap<String, String>();
        for (String name : uri.getQueryParameterNames()) {
            fields.put(name, uri.getQueryParameter(name));
        }
        return fields;
    }

    /** Storage with room for a download, and the .sharp folder that the launch makes. */
    public static void storageWithSpace() {
        // Registers 1000 blocks in total, 1000 free and 1000 available.
        ShadowStatFs.registerStats(FileUtils.getSDPath(), 1000, 1000, 1000);
        new File(FileUtils.getSDPath(), Constants.SHARP_PATH_NAME).mkdirs();
    }

    /**
     * Synchronized because the server's handler adds paths from the server's own threads.
     */
    public static final List<String> SERVED = Collections.synchronizedList(new ArrayList<String>());

    /** A local HTTP server answering every request with status and body; SERVED lists the paths. */
    public static HttpServer serve(final int status, final byte[] body) throws Exception {
        // Port 0 takes any free port. url() reads back the port that was chosen.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            SERVED.add(exchange.getRequestURI().toString());
            // A length of -1 sends no body at all, while 0 would mean a chunked body of unknown
            // length.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // The check comes before the sleep, so a condition that stays false fails after about
            // 10 s, that is, about 500 rounds of 20 ms.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // Only fields declared on the runtime class itself are found. A field inherited from a
        // superclass throws NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
