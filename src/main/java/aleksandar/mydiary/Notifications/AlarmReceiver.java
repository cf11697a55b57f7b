/*
 * Turns an alarm broadcast into a status-bar notification that opens LauncherActivity when tapped.
 * The message, notification id and title come from the intent extras. The id decides which
 * "SETTINGS" switch may block the notification: reminder_on or lottery_on, both defaulting to
 * true. Any other id is always shown. The notification is built one of three ways depending on the
 * API level and posted under that same id, so a later alarm with the id replaces the earlier
 * notification.
 */
package aleksandar.mydiary.Notifications;

import aleksandar.mydiary.DiaryApplication;
import aleksandar.mydiary.LauncherActivity;
import aleksandar.mydiary.R;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Assigned again on every onReceive and used only within that call.
     */
    NotificationManager nm;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.v("Unity","  stigla notifikacija");
            // These defaults apply when the intent has no extras. If a single key is missing,
            // Bundle.getString gives null and getInt gives 0.
            int idNotification = 0;
            String message = "";
            String notificationTitle = "";
            Bundle extras = intent.getExtras();
            if (extras != null) {
                message = extras.getString("alarm_message");
                idNotification = extras.getInt("idNotification");
                notificationTitle = extras.getString("app_name");
            }

            Log.v("Unity","  stigla notifikacija"+message);

            nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            int primaryColor = context.getResources().getColor(R.color.colorAccent);
            SharedPreferences mSharedPref = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            boolean blockNotification = false;
            boolean reminderOn = false, lotteryNotificationOn = false;
            // Only the two known ids read a switch. These are the same keys that
            // NotificationsActivity's save button writes, so turning a switch off there suppresses
            // alarms that were already scheduled.
            if (idNotification == DiaryApplication.reminderNotificationId) {
                reminderOn = mSharedPref.getBoolean("reminder_on", true);
                blockNotification=!reminderOn;
            }
            else if (idNotification == DiaryApplication.lotteryNotificationId) {
                lotteryNotificationOn = mSharedPref.getBoolean("lottery_on", true);
                blockNotification=!lotteryNotificationOn;
            }

            if (!blockNotification) {


                // The vibration pattern alternates off and on times in ms: no initial wait, then
                // three 200 ms buzzes separated by 50 ms pauses.
                long[] pattern = {0, 200, 50, 200, 50, 200};

                Intent launchIntent = new Intent(context, LauncherActivity.class);
                // If LauncherActivity is already on top, it is reused instead of being stacked
                // again, and any activities above it are cleared.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 0 and flags 0 mean every notification built here resolves to the
                // same matching PendingIntent.
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);

                Notification notification = null;
                // Only the two branches below API 26 use this builder.
                Notification.Builder builder = new Notification.Builder(context);
                String channelId = "some_channel_id";


                // From API 26 on, a notification must name a channel, so the channel is registered
                // each time before use. On these versions the channel's importance, not the
                // builder's sound and vibration settings, decides how the notification alerts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, "Some Channel", NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.setShowBadge(false);
                    nm.createNotificationChannel(notificationChannel);

                    notification = new NotificationCompat.Builder(context, channelId)
                            .setContentIntent(pIntent)
                            .setContentTitle(notificationTitle)
                            .setContentText(message)
                            .setSmallIcon(R.mipmap.ic_notification)
                            .setChannelId(channelId)
                            .setAutoCancel(true)
                            .setColor(primaryColor)
                            .setVibrate(pattern)
                            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                            .setLights(primaryColor, 1000, 1000).build();


                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // setColor exists only from API 21, which is why this branch is separated from
                    // the oldest one below, which omits it.
                    notification = builder.setContentIntent(pIntent)
                            .setSmallIcon(R.mipmap.ic_notification).setTicker(message).setWhen(System.currentTimeMillis())
                            .setAutoCancel(true).setContentTitle(notificationTitle)
                            .setContentText(message).setColor(primaryColor)
                            .setVibrate(pattern)
                            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                            .setLights(primaryColor, 1000, 1000).build();

                } else {
                    notification = builder.setContentIntent(pIntent)
                            .setSmallIcon(R.mipmap.ic_notification).setTicker(message).setWhen(System.currentTimeMillis())
                            .setAutoCancel(true).setContentTitle(notificationTitle)
                            .setContentText(message)
                            .setVibrate(pattern)
                            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                            .setLights(primaryColor, 1000, 1000).build();

                }
                // If a notification with this id is still showing, posting replaces it rather than
                // adding a second one.
                nm.notify(idNotification, notification);
            }


            Log.v("Unity","ZAvrseno  stigla notifikacija"+message);
        } catch (Exception e) {
            // Any failure is only printed, so no notification appears for that alarm and the
            // receiver does not throw.
            e.printStackTrace();
        }
    }
}
