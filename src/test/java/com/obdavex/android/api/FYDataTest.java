/*
 * Robolectric tests of the analytics client. The FYData facade and ConnectionQueue turn calls into
 * signed query entries kept in DataStorage, ConnectionProcessor sends those entries to a host and
 * removes one after a successful answer, and the stored event list holds events until they are
 * sent. Each test starts from reset() and a DataStorage over the test application. Most tests aim
 * the queue at a port that refuses connections, so queued entries stay in storage and can be read
 * back.
 */
package com.obdavex.android.api;

import static com.welrirel.meiren.TestHost.*;
import static org.junit.Assert.*;

import com.obdavex.server.AnalyticsServer;
import com.sun.net.httpserver.HttpServer;
import com.welrirel.meiren.fydata.FYDataCenterTool;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FYDataTest {
    private DataStorage storage;

    @Before
    public void setUp() throws Exception {
        reset();
        storage = new DataStorage(app());
    }

    /** A queue whose host refuses every connection, so what it queues stays. */
    private ConnectionQueue queue() {
        ConnectionQueue queue = new ConnectionQueue();
        // The app key "key" is what the signature test appends after the sorted fields.
        queue.setContext(app());
        queue.setAppKey("key");
        queue.setStorage(storage);
        queue.setAppHost("http://127.0.0.1:1/");
        queue.setDeviceId("dev");
        queue.setChannelId("7");
        queue.setGameVersion("1.0");
        return queue;
    }

    private static List<String> endpoints(List<String> lines) {
        // Cuts a logged request line down to its endpoint: ".../da/v2.0/login?x=1" becomes
        // "login".
        List<String> endpoints = new ArrayList<String>();
        for (String line : lines) {
            endpoints.add(line.replaceAll(".*/da/v2.0/|\\?.*", ""));
        }
        return endpoints;
    }

    @Test
    public void reportsAreQueuedAndDeliveredInOrderToTheAnalyticsServer() throws Exception {
        AnalyticsServer server = new AnalyticsServer();
        // The server takes the client's HTTP traffic as a proxy; the finally block clears the
        // proxy properties so that later tests connect directly.
        server.useAsProxy();
        try {
            FYData data = FYData.getInstance();
            // the timer's first runs may come before start, and must not end the timer
            data.onTimer();
            data.start(app(), "10001", "key", "7", "1.0");
            data.doLogin("3", "42", "acc");
            data.doCreatUser("acc", "name");
            data.doCreateRole("3", "42", "acc");
            data.doUpdateRole("12");
            data.doRecordEvent("Ev", Collections.singletonMap("a", "1"));
            data.doLogout();
            // There are seven requests: start reports activity, role creation and role update each
            // report player, and logout also goes to the login endpoint. The asserted order shows
            // that delivery follows queue order.
            await(() -> server.requests().size() == 7);
            assertEquals(Arrays.asList("activity", "login", "user", "player", "player", "event", "login"),
                    endpoints(server.requests()));
            assertTrue(server.requests().get(0).startsWith("GET http://api.dc.analytics.example/da/v2.0/activity?"));

            data.doStop();
            storage.addEvent("Tick", null, 5);
            // While stopped, a timer tick leaves the stored event in place.
            data.onTimer();
            assertEquals(1, storage.events().length);
            // After doStart, the next tick sends the stored event as the eighth request.
            data.doStart();
            data.onTimer();
            await(() -> server.requests().size() == 8);
            assertTrue(server.requests().get(7).contains("events=Tick"));
            // the entry goes once its answer is read, after the server has logged the request
            await(() -> storage.connections().length == 0);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop();
        }
    }

    @Test
    public void queryIsSignedOverAllSortedFieldsNullsIncluded() throws Exception {
        queue().login("3", "42", "u");
        String entry = storage.connections()[0];
        // Each entry is the endpoint, then '?', then fields that are each followed by '&'.
        assertTrue(entry.startsWith("login?") && entry.endsWith("&"));
        Map<String, String> fields = new TreeMap<String, String>(query(entry));
        String sign = fields.remove("sign");
        // app_id is absent from the query yet signed as "app_id=", so a null field still takes
        // part in the signature as empty text.
        assertNull(fields.put("app_id", ""));
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            signed.append(signed.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest((signed + "key").getBytes("UTF-8"));
        // %032x keeps leading zeros, matching the per-byte %02x of generateSign.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), sign);
    }

    @Test
    public void failedDeliveryKeepsTheEntryAndDuplicatesGoOneByOne() throws Exception {
        // Equal entries are stored twice, not merged.
        storage.addConnection("event?n=1&");
        storage.addConnection("event?n=1&");
        HttpServer failing = serve(500, new byte[0]);
        // A 500 and then a refused connection both leave the two entries in storage.
        new ConnectionProcessor(url(failing, "/"), storage).run();
        new ConnectionProcessor("http://127.0.0.1:1/", storage).run();
        // a code that throws nothing, such as an unfollowed 3xx, also waits for the next tick
        HttpServer notModified = serve(304, new byte[0]);
        // Running on a thread with a join timeout makes a processor that never returned fail the
        // isAlive check instead of hanging the test.
        Thread resend = new Thread(new ConnectionProcessor(url(notModified, "/"), storage));
        resend.setDaemon(true);
        resend.start();
        resend.join(5000);
        assertFalse(resend.isAlive());
        assertEquals(2, storage.connections().length);
        HttpServer ok = serve(200, new byte[0]);
        new ConnectionProcessor(url(ok, "/"), storage).run();
        assertEquals(0, storage.connections().length);
        // Four requests reach the servers: the 200 run sends both duplicates, so the 500 and 304
        // runs together made two attempts.
        assertEquals(Arrays.asList("/event?n=1&", "/event?n=1&", "/event?n=1&", "/event?n=1&"), SERVED);
        notModified.stop(0);
        failing.stop(0);
        ok.stop(0);
    }

    @Test
    public void reportsOnceAndResumesOnlyWhileLoggedIn() {
        ConnectionQueue queue = queue();
        queue.activity();
        queue.activity();
        queue.createUser("u", "n");
        queue.createUser("u", "n");
        queue.createRole("3", "42", "u");
        queue.createRole("3", "42", "u");
        queue.updateRole("2");
        queue.resume();
        // Activity, user and player are each queued once however often they are called, and resume
        // queues no login before a login.
        assertEquals(Arrays.asList(1, 1, 1, 0),
                Arrays.asList(queued("activity").size(), queued("user").size(), queued("player").size(),
                        queued("login").size()));
        queue.login("3", "42", "u");
        queue.resume();
        // Resume while logged in queues a second login entry marked shortlogin=1.
        assertEquals("1", queued("login").get(1).get("shortlogin"));
        queue.logout();
        queue.resume();
        queue.updateRole("3");
        // Logout adds the third login entry; after it, resume adds none and updateRole adds no
        // player.
        assertEquals(3, queued("login").size());
        assertEquals(1, queued("player").size());
    }

    @Test
    public void eventSegmentationIsJoinedIntoKeysAndValues() {
        Event event = new Event();
        event.key = "Ev";
        event.timestamp = 9;
        event.segmentation = new HashMap<String, String>();
        event.segmentation.put("a", "1");
        event.segmentation.put("b", "2");
        queue().recordEvents(Collections.singletonList(event));
        Map<String, String> sent = queued("event").get(0);
        // Segmentation keys and values are joined with commas in matching order, times holds the
        // timestamp, and uid is empty on a queue that never logged in.
        assertEquals(Arrays.asList("Ev", "a,b", "1,2", "9", ""),
                Arrays.asList(sent.get("events"), sent.get("keys"), sent.get("values"), sent.get("times"), sent.get("uid")));
    }

    @Test
    public void storedEventsRoundTripSortedWithBadEntriesDropped() {
        storage.addEvent("late", Collections.singletonMap("k", "v"), 20);
        storage.addEvent("early", null, 10);
        // eventsList orders by timestamp, so "early" (10) comes before "late" (20) even though it
        // was stored second.
        List<Event> events = storage.eventsList();
        assertEquals("early", events.get(0).key);
        assertNull(events.get(0).segmentation);
        assertEquals(Collections.singletonMap("k", "v"), events.get(1).segmentation);
        // Entries are split on "==@=="; the non-JSON text and the entry with only a time are
        // dropped, leaving the one valid event.
        storage.setStorage("FY_STORAGE_EVENTS", "not json==@=={\"time\":3}==@==" + events.get(1).toJSON());
        events = storage.eventsList();
        assertEquals(1, events.size());
        assertEquals(20, events.get(0).timestamp);
    }

    @Test
    public void statsFacadeSendsAnEventKeyOnceAndOnlyHigherLevels() throws Exception {
        launch();
        FYDataCenterTool.doRecordEvent("Ev", "k1", "v");
        FYDataCenterTool.doRecordEvent("Ev2", "k1", "w");
        int sent = 0;
        for (Map<String, String> event : queued("event")) {
            sent += event.get("keys").equals("k1") ? 1 : 0;
        }
        // The key k1 is sent once, even under a second event name.
        assertEquals(1, sent);
        // After launch, levels 10 and 9 return false, 11 returns true, and a second 11 returns
        // false.
        assertEquals(Arrays.asList(false, false, true, false), Arrays.asList(FYDataCenterTool.doUpdateRole(10),
                FYDataCenterTool.doUpdateRole(9), FYDataCenterTool.doUpdateRole(11), FYDataCenterTool.doUpdateRole(11)));
    }
}
