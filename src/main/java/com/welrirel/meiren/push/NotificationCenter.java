/*
 * Schedules local notices as daily repeating alarms. A "data" string given to onStartCommand is
 * parsed by updatePustTime into pushData, with one entry per notice time. updateSharedPreferences
 * then cancels the current alarms and writes the entries to the "notify_cfg" preferences.
 * startTimer reads those preferences back and sets one AlarmManager broadcast per entry with the
 * action "com.welrirel.meiren.setalarm", which PushMessageReceiver turns into a notification.
 * Because startTimer reads only the preferences, onCreate re-arms the saved times without any new
 * data.
 */
package com.welrirel.meiren.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.welrirel.meiren.jni.JniUtils;

import java.io.IOException;
import java.net.Socket;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

public class NotificationCenter extends Service {

	// repeat interval of the daily alarms (one day in milliseconds)
	private final int TIME_INTERVAL = 1000 * 60 * 60 * 24;
	private static final String TAG = NotificationCenter.class.getName();
	/**
	 * PendingIntents handed to AlarmManager by startTimer, kept so stopTimer can cancel them;
	 * entries are added and never removed.
	 */
	private Set<PendingIntent> timers = null;
	private Binder binder;
	/**
	 * The "notify_cfg" store maps key "mainId_index" to "time_body", e.g. "3_0" to
	 * "08:00:00_Hello"; startTimer schedules from this, not from pushData.
	 */
	private SharedPreferences sharedPre = null;
	private static boolean stopListenForPushFlag;
	private PushMessageReceiver pushMessageReceiver;

	private Thread listenForPushThread;
	private Socket socket;

	private Timer timer;


	/**
	 * Keyed by "mainId_index", one entry per time of a notice; a later non-empty update replaces
	 * all entries.
	 */
	private Map<String, NoticeTemplet> pushData = null;

	/**
	 * One notice at one time of day; only noticeTime and noticeBody reach the preferences, and the
	 * other fields live only in pushData.
	 */
	public static class NoticeTemplet {
		public int mainId; // 推送信息ID
		public String noticeTime; // 时间
		public String noticeBody; // 推送信息主体
		public int noticeInterval; // 间隔时间

		public int noticeFireDate;
	}

	/**
	 * Creates the collections only when null, registers the alarm receiver, then schedules
	 * whatever the preferences already hold from an earlier run.
	 */
	@Override
	public void onCreate() {
		Log.i(TAG, "PushService onCreate");
		super.onCreate();

		binder = new Binder();
		if (timers == null) {
			timers = new HashSet<PendingIntent>();
		}

		if (pushData == null) {
			pushData = new HashMap<String, NoticeTemplet>();
		}

		sharedPre = this.getSharedPreferences("notify_cfg", Context.MODE_PRIVATE);
		Map<String, ?> registerEvents = sharedPre.getAll();
		Log.i(TAG, "PushService onCreate : " + registerEvents);

		pushMessageReceiver = new PushMessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welrirel.meiren.setalarm");
		registerReceiver(pushMessageReceiver, filter);

		this.init();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e(TAG, "intent:" + intent + " flags:" + flags + " startId:" + startId);
		if (intent != null && intent.getExtras() != null) {
			String data = intent.getExtras().getString("data");
			Log.i(TAG, "onStartCommand  data: " + data);
			// A missing "data" extra arrives here as null, and updatePustTime would then fail on
			// split.
			this.updatePustTime(data);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void init() {
		this.startTimer();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Only the receiver is unregistered; alarms already set in AlarmManager stay scheduled.
	 */
	@Override
	public void onDestroy() {
		Log.i(TAG, "PushService onDestroy");
		unregisterReceiver(pushMessageReceiver);
	}

	/**
	 * 更新推送时间
	 *
	 * @param timeList
	 *            多条推送之间用&分隔，每条格式为 ID_时间_内容_间隔_类型，多个时间之间用;分隔
	 */
	public void updatePustTime(String timeList) {
		Log.i("LocalPushService", "updatePustTime start " );
		// The split runs before the empty check, so timeList must be non-null; each notice needs
		// five "_"-separated fields, so a body containing "_" or a notice with fewer fields makes
		// parseInt or the indexing throw.
		String[] noticeTempletList = timeList.split("&");

		// An empty list keeps the current pushData, but the preferences are still rewritten and
		// the alarms reset below.
		if (!timeList.equals("")) {
			// The new list replaces the stored one, so the notices and times it drops lose their alarms.
			pushData.clear();
			sharedPre.edit().clear().commit();
			for (int i = 0; i < noticeTempletList.length; i++) {
				String[] itemList = noticeTempletList[i].split("_");
				NoticeTemplet nTemplet = new NoticeTemplet();
				nTemplet.mainId = Integer.parseInt(itemList[0]);
				nTemplet.noticeTime = itemList[1];
				nTemplet.noticeBody = itemList[2];
				nTemplet.noticeInterval = Integer.parseInt(itemList[3]);
				nTemplet.noticeFireDate = Integer.parseInt(itemList[4]);

				// 多个时间之间使用;连接
				String[] strTime = nTemplet.noticeTime.split(";");

				// Example: "3_08:00:00;20:30:00_Hello_1_0" gives key "3_0" with "08:00:00" and
				// "3_1" with "20:30:00", both taken as given; "3_12:00:00_Hi_1_0" gives only
				// "3_0", its time passed through JniUtils.getGMTTime with the server time zone.
				for (int j = 0; j < strTime.length; j++ ) {
					Log.i("LocalPushService", "添加时间数据 strTime:" + strTime);
					String key = nTemplet.mainId + "_" + j;
					String mTime = strTime[j];
					if (j == 0) {
						// 只有一个时间时，按服务器时区换算
						if (strTime.length >= 2) {
							nTemplet.noticeTime = mTime;
						} else {
							nTemplet.noticeTime = JniUtils.getGMTTime(mTime, "HH:mm:ss", JniUtils.getServerTimeZone(this));
						}

						// The first time reuses nTemplet itself, so its noticeTime is overwritten
						// with that first or converted time.
						pushData.put(key, nTemplet);
					} else {
						// Later times get their own copy so each key keeps its own time.
						NoticeTemplet nTemplet2 = new NoticeTemplet();
						nTemplet2.mainId 	  	= nTemplet.mainId;
						nTemplet2.noticeTime 	= mTime;
						nTemplet2.noticeBody  	= nTemplet.noticeBody;
						nTemplet2.noticeInterval = nTemplet.noticeInterval;
						nTemplet2.noticeFireDate = nTemplet.noticeFireDate;

						pushData.put(key, nTemplet2);
					}
					
				}
				
				Log.i("LocalPushService", "" + nTemplet.mainId);
				Log.i("LocalPushService", "" + nTemplet.noticeTime);
				Log.i("LocalPushService", "" + nTemplet.noticeBody);
				Log.i("LocalPushService", "" + nTemplet.noticeInterval);
				Log.i("LocalPushService", "" + nTemplet.noticeFireDate);
			}
		}

		// 更新sharepreferences数据
		this.updateSharedPreferences();
		// 更新完成后，重新初始化时间
		this.init();
	}

	/**
	 * Cancels current alarms first, then writes every entry in pushData as "time_body" under its
	 * key. Keys are never removed here; updatePustTime clears them before a new list.
	 */
	private void updateSharedPreferences() {
		// Cancelling first means the alarms that init sets afterwards come only from the rewritten
		// preferences.
		this.stopTimer();

		SharedPreferences.Editor editor = sharedPre.edit();

		for (Map.Entry<String, NoticeTemplet> entry : pushData.entrySet()) {
			String key = entry.getKey();

			NoticeTemplet nTemplet = entry.getValue();
			// A "_" inside the body is stored as is, but startTimer keeps only the text up to the
			// next "_" when reading it back.
			String strValue = nTemplet.noticeTime + "_" + nTemplet.noticeBody;

			editor.putString(key, strValue);
			
			Log.i("LocalPushService", "==2==key:" + key + "value" + strValue);
		}

		// commit finishes before returning, so the getAll in startTimer sees these values.
		editor.commit();
	}

	private void stopListenForPush() {
		stopListenForPushFlag = true;
		Log.i(TAG, "stopListenForPush " + stopListenForPushFlag);
		if (listenForPushThread != null)
			listenForPushThread.stop();
		if (socket != null)
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	/**
	 * 为每个已保存的推送时间设置每天重复的闹钟
	 */
	private void startTimer() {
		Log.i(TAG, "PushService start");

		Calendar cal = Calendar.getInstance();
		int nowHour = cal.get(Calendar.HOUR_OF_DAY);
		int nowMinutes = cal.get(Calendar.MINUTE);

		AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

		boolean nextDay = false;
		Map<String, ?> registerEvents = sharedPre.getAll();
		if (null != registerEvents) {
			int requestCode = 0;
			for (String key : registerEvents.keySet()) {
				String event = (String) registerEvents.get(key);
				// The time part must be "HH:mm:ss" with three ":"-separated integers, or parsing
				// throws.
				String[] values = event.split("_");

				String strTime = values[0];
				String noticeBody = values[1];

				String[] timeParts = strTime.split(":");
				int hour = Integer.parseInt(timeParts[0]);
				int minutes = Integer.parseInt(timeParts[1]);
				int second = Integer.parseInt(timeParts[2]);

				nextDay = false;
				// A time whose hour and minute are before now moves to tomorrow: at 14:30 a stored
				// "09:15:00" fires tomorrow at 09:15, while "14:30:40" stays today because seconds
				// are not compared.
				if (nowHour > hour || (nowHour == hour && nowMinutes > minutes)) {
					nextDay = true;
				}

				Log.i(TAG, "PushService event = " + event + ", hour = " + hour + " minutes" + minutes);
				if (hour >= 0 ) {
					cal = Calendar.getInstance();
					cal.set(Calendar.HOUR_OF_DAY, hour);
					cal.set(Calendar.MINUTE, minutes);
					// Alarms start at second 0 of the minute, whatever the stored seconds.
					cal.set(Calendar.SECOND, 0);

					if (nextDay) {
						// The calendar is lenient, so 31 January plus one day becomes 1 February.
						cal.set(Calendar.DATE, cal.get(Calendar.DATE) + 1);
					}

					Intent intent = new Intent("com.welrirel.meiren.setalarm");
					// requestCode numbers the entries 0, 1, 2 and so on in getAll order, and
					// PushMessageReceiver uses it as the notification id.
					intent.putExtra("requestCode", requestCode);
					intent.putExtra("noticeBody", noticeBody);
					Log.i(TAG, "PushService Intent requestCode = " + requestCode + ", noticeBody = " + noticeBody);

					// With FLAG_UPDATE_CURRENT, a later run that reuses a request code updates the
					// extras of the existing PendingIntent instead of adding another.
					PendingIntent pi = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					// RTC does not wake the device; the alarm repeats every TIME_INTERVAL,
					// 86,400,000 ms.
					am.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), TIME_INTERVAL, pi);
					timers.add(pi);
					requestCode++;
					Log.i(TAG, "PushService start event " + event);

				}
			}
		}
	}

	/**
	 * Cancels every PendingIntent collected by this service instance, then stops the listener and
	 * the Timer when present.
	 */
	public void stopTimer() {
		Log.i(TAG, "PushService stop");

		AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		for (PendingIntent pi : timers) {
			am.cancel(pi);
		}

		Log.i(TAG, "PushService stop");

		stopListenForPush();
		if (timer != null)
			timer.cancel();
	}

}
