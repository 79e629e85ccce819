/*
 * Checks the push scheduler end to end: a test starts the NotificationCenter service with a notice
 * list in its "data" extra, reads what it stored in the "notify_cfg" preferences, and inspects the
 * alarms it scheduled through Robolectric's alarm manager. Saved alarm intents are then passed to
 * PushMessageReceiver by hand, as if the alarm had fired, to check the notification that follows.
 * Each test begins from reset(), so earlier preferences and alarms do not carry over.
 */
package com.welrirel.meiren.push;

import static com.welrirel.meiren.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * Creates the service and delivers one start command with startId 1, so the list is handled
     * before this returns; the returned preferences hold one entry per scheduled time.
     */
    private static SharedPreferences start(String data) {
        Intent intent = new Intent(app(), NotificationCenter.class).putExtra("data", data);
        Robolectric.buildService(NotificationCenter.class, intent).create().startCommand(0, 1);
        return app().getSharedPreferences("notify_cfg", 0);
    }

    private static List<ScheduledAlarm> alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /**
     * Counts the receiver's onReceive log lines, the test's measure of how many notices were
     * actually shown.
     */
    private static int shown() {
        return ShadowLog.getLogsForTag("PushMessageReceiver").stream()
                .filter(item -> item.msg.startsWith("PushMessageReceiver onReceive id:")).toArray().length;
    }

    @Test
    public void noticesAreStoredAlarmedShownAndRestartedAfterBoot() {
        // Entries are split on '&', and each on '_' into id, times joined by ';', title and two
        // fields that are not asserted. So notice 1 gives keys 1_0 and 1_1, notice 2 gives 2_0,
        // and the three times give three alarms.
        SharedPreferences stored = start("1_08:00:00;20:00:00_Morning_1_1&2_12:30:00_Noon_1_1");
        assertEquals("08:00:00_Morning", stored.getString("1_0", null));
        assertEquals("20:00:00_Morning", stored.getString("1_1", null));
        assertEquals("12:30:00_Noon", stored.getString("2_0", null));
        assertEquals(3, alarms().size());
        // Each alarm repeats daily rather than firing once.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().get(0).interval);

        // The alarm's PendingIntent keeps the intent it will broadcast; sending that intent
        // straight to the receiver stands in for the alarm going off.
        Intent alarm = shadowOf(alarms().get(0).operation).getSavedIntent();
        new PushMessageReceiver().onReceive(app(), alarm);
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // The notification is looked up by the requestCode extra, so that extra must double as the
        // notification id.
        Notification notice = shadowOf(notifications).getNotification(alarm.getIntExtra("requestCode", -1));
        assertEquals(alarm.getStringExtra("noticeBody"), notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Game", notice.extras.getString(Notification.EXTRA_TITLE));
        // Masked so that other default flags may also be set without failing the check.
        int sound = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        assertEquals(sound, notice.defaults & sound);

        // a new list replaces the stored notices and their alarms
        stored = start("1_09:00:00_Morning_1_1");
        // One stored key means keys 1_1 and 2_0 were removed, not just left beside the new 1_0.
        assertEquals(1, stored.getAll().size());
        assertEquals(1, alarms().size());

        // After a boot the receiver must start the service again so the stored notices are
        // rescheduled.
        new PushMessageReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(NotificationCenter.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void singleTimeIsServerTimeAndAlarmsFallWithinTheNextDay() {
        TimeZone device = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        try {
            // Server zone +8 against a device in GMT: a single time of 20:00 server time becomes
            // 12:00 device time, while the four-time list is stored as given.
            app().getSharedPreferences("BeautiesBattle", 0).edit().putString("ServerTimeZone", "GMT+08:00").commit();
            SharedPreferences stored = start("5_20:00:00_Evening_1_1&6_00:30:00;01:00:00;12:00:00;23:00:00_Day_1_1");
            assertEquals("12:00:00_Evening", stored.getString("5_0", null));
            assertEquals("00:30:00_Day", stored.getString("6_0", null));
            // times earlier today move to tomorrow
            assertEquals(5, alarms().size());
            long now = System.currentTimeMillis();
            for (ScheduledAlarm alarm : alarms()) {
                // The one-minute slack allows for time passing during scheduling; no trigger may
                // be more than a day ahead.
                assertTrue(alarm.triggerAtTime > now - 60000 && alarm.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);
            }
        } finally {
            // Restores the zone so later tests in the same JVM see the device default.
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void sameNoticeInTheSameMillisecondIsShownOnce() {
        Intent alarm = new Intent("com.welrirel.meiren.setalarm").putExtra("requestCode", 1).putExtra("noticeBody", "b");
        PushMessageReceiver receiver = new PushMessageReceiver();
        receiver.onReceive(app(), alarm);
        receiver.onReceive(app(), alarm);
        // Both calls fall in the same millisecond of Robolectric's paused clock, so the second is
        // dropped.
        assertEquals(1, shown());
        // A different requestCode counts as a different notice even within the same millisecond.
        receiver.onReceive(app(), new Intent(alarm).putExtra("requestCode", 2));
        // Once the clock moves on by 1 ms, the same alarm counts as new, bringing the total to
        // three.
        ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(1));
        receiver.onReceive(app(), alarm);
        assertEquals(3, shown());
    }
}
