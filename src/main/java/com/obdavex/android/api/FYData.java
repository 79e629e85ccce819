/*
 * Process-wide analytics client: a lazily created singleton whose start checks its arguments,
 * builds the event queue and configures the connection queue once, then reports an activity on
 * every call. Recorded events go to the event queue and reach the connection queue at three
 * points: right after doRecordEvent, when sendEventsIfNeeded finds ten or more buffered, and on a
 * background timer every 60 seconds while a session is active. The timer also calls resume on the
 * connection queue every fifteenth counted tick. start must run before the event methods, since
 * the event queue stays null until then.
 */
package com.obdavex.android.api;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class FYData {

    public static String TAG = "FYData";

    private static final long TIMER_DELAY_IN_SECONDS = 60L;

    /**
     * Flush threshold for sendEventsIfNeeded: with 10 buffered events it sends, with 9 it leaves
     * them for the timer.
     */
    private static final int EVENT_QUEUE_SIZE_THRESHOLD = 10;

    private boolean enableLogging = false;

    /**
     * Starts true, so the timer flushes even if doStart is never called; doStop pauses both the
     * flushing and the tick count.
     */
    private boolean hasActiveSession = true;

    private ConnectionQueue connectionQueue = new ConnectionQueue();

    /**
     * Static tick counter used only by onTimer; it counts only ticks that pass the session check
     * and goes back to 0 after reaching 15.
     */
    private static int TIMER_ONLINE_MINUTE = 0;

    private EventQueue eventQueue;

    private ScheduledExecutorService timerService;

    /**
     * Holder idiom: the JVM builds the instance on the first getInstance call, so the constructor,
     * and with it the timer, runs once.
     */
    private static class SingletonHolder {
        static final FYData instance = new FYData();
    }

    public static FYData getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Runs onTimer on one background thread, first after 60 s and then 60 s after each run ends;
     * it runs before start too, but onTimer returns early while eventQueue is null.
     */
    FYData() {
        this.timerService = Executors.newSingleThreadScheduledExecutor();
        this.timerService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                onTimer();
            }
        }, TIMER_DELAY_IN_SECONDS, TIMER_DELAY_IN_SECONDS, TimeUnit.SECONDS);
    }

    public void start(Context context, String appId, String appKey, String channelId, String gameVersion) {
        if (context == null) {
            throw new IllegalArgumentException("valid context is required");
        }
        if (appId == null) {
            throw new IllegalArgumentException("valid appId is required");
        }
        if (appKey == null) {
            throw new IllegalArgumentException("valid appKey is required");
        }
        if (channelId == null) {
            throw new IllegalArgumentException("valid channelId is required");
        }
        String deviceId = DeviceInfo.getDeviceUUID(context);
        if (deviceId == null || "".equals(deviceId)) {
            throw new IllegalArgumentException("valid deviceId is required");
        }
        // Only the first call builds the storage and sets the ids; later calls keep the first
        // values, so a different appKey or gameVersion passed later is ignored, while the context
        // below is replaced every time.
        if (this.eventQueue == null) {
            DataStorage storage = new DataStorage(context);
            this.eventQueue = new EventQueue(storage);
            this.connectionQueue.setDeviceId(deviceId);
            this.connectionQueue.setAppHost("http://api.dc.analytics.example/da/v2.0/");
            this.connectionQueue.setAppId(appId);
            this.connectionQueue.setAppKey(appKey);
            this.connectionQueue.setChannelId(channelId);
            this.connectionQueue.setStorage(storage);
            // A null or empty gameVersion falls back to the app's own version from DeviceInfo.
            if (gameVersion == null || "".equals(gameVersion)) {
                gameVersion = DeviceInfo.getAppVersion(context);
            }
            this.connectionQueue.setGameVersion(gameVersion);
        }
        this.connectionQueue.setContext(context);
        this.connectionQueue.activity();
    }

    /** 登陆请求 **/
    public void doLogin(String sid, String pid, String uid) {
        this.connectionQueue.login(sid, pid, uid);
    }

    /** 登出请求 **/
    public void doLogout() {
        this.connectionQueue.logout();
    }

    public void doCreatUser(String uid, String username) {
        this.connectionQueue.createUser(uid, username);
    }

    public void doCreateRole(String sid, String pid, String uid) {
        this.connectionQueue.createRole(sid, pid, uid);
    }

    public void doUpdateRole(String level) {
        this.connectionQueue.updateRole(level);
    }

    /**
     * Sends at once: the new event and anything already buffered are drained together and passed
     * on, so the buffer is usually empty afterwards; needs start to have run, because eventQueue
     * is set there.
     */
    public void doRecordEvent(String event, Map<String, String> segmentation) {
        this.eventQueue.recordEvent(event, segmentation);
        this.connectionQueue.recordEvents(this.eventQueue.events());
    }

    public void doStart() {
        hasActiveSession = true;
    }

    public void doStop() {
        hasActiveSession = false;
    }

    public void sendEventsIfNeeded() {
        if (this.eventQueue.size() >= EVENT_QUEUE_SIZE_THRESHOLD) {
            this.connectionQueue.recordEvents(this.eventQueue.events());
        }
    }

    public String getDeviceId(Context context) {
        return DeviceInfo.getDeviceUUID(context);
    }

    /**
     * At 60 s per tick, 15 counted ticks make resume run about once every 15 minutes of active
     * session.
     */
    protected synchronized void onTimer() {
        if (!hasActiveSession || this.eventQueue == null) {
            return;
        }
        if (this.eventQueue.size() > 0) {
            this.connectionQueue.recordEvents(this.eventQueue.events());
        }
        TIMER_ONLINE_MINUTE++;
        if (TIMER_ONLINE_MINUTE == 15) {
            this.connectionQueue.resume();
            TIMER_ONLINE_MINUTE = 0;
        }
    }

    public void setChannelId(String channelId) {
        connectionQueue.setChannelId(channelId);
    }

    public synchronized void setLoggingEnabled(boolean enableLogging) {
        this.enableLogging = enableLogging;
    }

    public synchronized boolean isLoggingEnabled() {
        return enableLogging;
    }


}
