package com.welrirel.meiren.jni;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class JniUtils {

	/**
	 * The game server's time-zone id kept in the app's preferences, or the device's own zone where
	 * none is kept.
	 */
	public static String getServerTimeZone(Context context) {
		return context.getSharedPreferences("BeautiesBattle", Context.MODE_PRIVATE).getString("ServerTimeZone",
				TimeZone.getDefault().getID());
	}

	/**
	 * Reads time in format as today's time in timeZone and gives it in the device's zone in the
	 * same format: "20:00:00" in "GMT+08:00" is "12:00:00" on a GMT device. A time that does not
	 * match the format is given back as it is.
	 */
	public static String getGMTTime(String time, String format, String timeZone) {
		// An unknown zone id gives GMT, so a bad stored id reads the time as GMT.
		TimeZone serverZone = TimeZone.getTimeZone(timeZone);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd ");
		day.setTimeZone(serverZone);
		SimpleDateFormat serverTime = new SimpleDateFormat("yyyy-MM-dd " + format);
		serverTime.setTimeZone(serverZone);
		try {
			// The date part is today in the server zone, so near midnight it can differ from the
			// device's date.
			Date date = serverTime.parse(day.format(new Date()) + time);
			// This formatter has the device's default zone; if the format shows no date, a shift
			// past midnight loses the day.
			return new SimpleDateFormat(format).format(date);
		} catch (ParseException e) {
			return time;
		}
	}
}
