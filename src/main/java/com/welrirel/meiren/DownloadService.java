/*
 * Keeps a static reference to the running service so that the static downNewFile can store the
 * notification id and title that every later progress notification reuses. The progress receiver
 * is registered only between onCreate and onDestroy, so broadcasts sent while no instance is
 * running change no notification. Each state is posted under the one stored id and replaces the
 * previous one.
 */
package com.welrirel.meiren;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.garvalix.beautiesbattle.R;

import java.io.File;

/**
 * Downloads the new APK in the background, started at launch. downNewFile hands the url to
 * DownloadManager and follows its progress broadcasts in a notification; at 100 the package
 * installer is opened on the file, and a network error or a full storage ends the notification.
 */
public class DownloadService extends Service {
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is running.
	 */
	private static DownloadService sInstance = null;
	private int mNotificationId;
	private String mTitle;

	private final BroadcastReceiver mProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra reads as 0 and shows as "0%".
			int progress = intent.getIntExtra(DownloadManager.PROGRESS_EXTRAS_PROGRESS, 0);
			// The two error codes are matched before the range test; any other negative value
			// changes nothing.
			if (progress == DownloadManager.CONNECTED_ERROR) {
				notifyState(getString(R.string.download_net_error), 0, false);
			} else if (progress == DownloadManager.NO_SPACEING) {
				notifyState(getString(R.string.download_no_spaceing), 0, false);
			} else if (progress >= 0) {
				boolean done = progress >= DownloadManager.DOWNLOAD_SUCCESS;
				// Below success the notification stays ongoing with a bar; at or above it the bar
				// goes and the notification can be dismissed.
				notifyState(progress + "%", progress, !done);
				if (done) {
					Intent install = new Intent(Intent.ACTION_VIEW);
					// The installer always gets the fixed update path, never a location taken from
					// the broadcast.
					install.setDataAndType(Uri.fromFile(new File(FileUtils.getDownloadUpdatePath())),
							"application/vnd.android.package-archive");
					// Android requires this flag because the activity is started from a service
					// rather than from an activity.
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		registerReceiver(mProgressReceiver, new IntentFilter(DownloadManager.PROGRESS_ACTION));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mProgressReceiver);
		sInstance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Needs the running service, which MainActivity starts at launch.
	 */
	public static void downNewFile(String url, int notificationId, String title) {
		sInstance.mNotificationId = notificationId;
		sInstance.mTitle = title;
		// The package name is the task key.
		DownloadManager.getInstance(sInstance).addDownloadTask(sInstance.getPackageName(), url);
	}

	private NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void notifyState(String text, int progress, boolean ongoing) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setContentTitle(mTitle)
				.setContentText(text).setSmallIcon(R.drawable.icon).setOngoing(ongoing);
		if (ongoing) {
			builder.setProgress(DownloadManager.DOWNLOAD_SUCCESS, progress, false);
		}
		getNotificationManager().notify(mNotificationId, builder.build());
	}
}
