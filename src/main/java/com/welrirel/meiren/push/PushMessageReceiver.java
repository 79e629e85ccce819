/*
 * Turns the daily alarm broadcasts from NotificationCenter into notifications, and after boot
 * starts NotificationCenter again so the saved times are re-armed. An alarm's requestCode extra
 * becomes the notification id, and its noticeBody extra becomes the text. The static LAST_TIME and
 * LAST_ID drop an exact repeat of the previous broadcast.
 */
package com.welrirel.meiren.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.garvalix.beautiesbattle.R;
import com.welrirel.meiren.MainActivity;

/**
 * 接收闹钟广播并显示推送通知；开机完成后重新启动 NotificationCenter。
 */
public class PushMessageReceiver extends BroadcastReceiver {
    /**
     * Shared across all receiver instances in the process; the octal literal 000 is simply zero.
     */
    private static long LAST_TIME = 000;
    private static int LAST_ID = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("PushMessageReceiver", "PushMessageReceiver onReceive start");
        if ("com.welrirel.meiren.setalarm".equals(intent.getAction())) {

            // Extras must be present; a missing requestCode reads as 0.
            int id = intent.getExtras().getInt("requestCode");
            long nowTime = System.currentTimeMillis();
            Log.i("PushMessageReceiver", "nowTime:" + nowTime + "  LAST_TIME:" + LAST_TIME);
            // A broadcast is skipped only when both its id and its millisecond time equal the last
            // one's, so the same id a millisecond later is still shown.
            if (nowTime != LAST_TIME || id != LAST_ID) {
                LAST_TIME = nowTime;
                LAST_ID = id;
                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                Intent resultIntent = new Intent(context, MainActivity.class);
                // Every notice uses request code 0, so all of them share one PendingIntent that
                // opens MainActivity.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

                mBuilder.setContentTitle(context.getString(com.example.facebook_sdk.R.string.app_name))
                        .setContentText(intent.getExtras().getString("noticeBody")).setContentIntent(resultPendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT).setSmallIcon(R.drawable.icon);
                // The sound and vibrate defaults go onto the built object that is posted.
                mBuilder.setAutoCancel(true);
                Notification notification = mBuilder.build();
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                // Reusing an id replaces the notice already shown under it, so each alarm slot
                // shows at most one notice.
                mNotificationManager.notify(id, notification);
                Log.i("PushMessageReceiver", "PushMessageReceiver onReceive id:" + id);
            }

        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent service = new Intent(context, NotificationCenter.class);
            context.startService(service);

        }
    }
}
