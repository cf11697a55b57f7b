/*
 * Checks reminders from start to finish: the notifications screen, reached from settings, stores
 * the chosen time and switches in the SETTINGS preferences and schedules an alarm at that time.
 * AlarmReceiver then turns the alarm's intent into a notification that opens the launcher.
 * receive() calls the receiver directly, reads back the notification posted under the intent's
 * idNotification and then cancels everything, so each call starts with an empty tray. The second
 * test shows that reminder_on and lottery_on each gate only their own notification id.
 */
package aleksandar.mydiary.Notifications;

import aleksandar.mydiary.DiaryApplication;
import aleksandar.mydiary.LauncherActivity;
import aleksandar.mydiary.R;
import aleksandar.mydiary.SettingsActivity;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns null when the receiver posted nothing under that id; an intent without an id is
     * looked up as -1.
     */
    private Notification receive(Intent intent) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        new AlarmReceiver().onReceive(app, intent);
        Notification posted = shadowOf(manager).getNotification(intent.getIntExtra("idNotification", -1));
        // Cancelling everything stops a notification from one call being read by a later call that
        // uses the same id.
        manager.cancelAll();
        return posted;
    }

    @Test
    public void savedSettingsScheduleTheReminderThatOpensTheApp() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.notificationsCard).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class, next).setup().get();

        screen.findViewById(R.id.cardReminderView).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker uses 24-hour view, and the chosen 7:30 must then show as "07:30", with a
        // leading zero.
        assertTrue(shadowOf(picker).getIs24HourView());
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("07:30", ((TextView) screen.findViewById(R.id.timeText)).getText().toString());
        // One click turns the lottery switch off, as the stored false below confirms.
        screen.findViewById(R.id.toggleLotteryButton).performClick();
        screen.findViewById(R.id.saveButton).performClick();
        assertTrue(screen.isFinishing());

        SharedPreferences prefs = app.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        assertEquals(7, prefs.getInt("reminder_hour", -1));
        assertEquals(30, prefs.getInt("reminder_minute", -1));
        assertTrue(prefs.getBoolean("reminder_on", false));
        assertFalse(prefs.getBoolean("lottery_on", true));

        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // Saving leaves exactly one scheduled alarm.
        assertEquals(1, alarms.size());
        Calendar at = Calendar.getInstance();
        // Only the hour and minute are compared, so the trigger may fall on any day.
        at.setTimeInMillis(alarms.get(0).getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        // The alarm's PendingIntent holds the intent the receiver will get; replaying it checks
        // that the scheduled intent itself carries the reminder id.
        Intent alarm = shadowOf(alarms.get(0).operation).getSavedIntent();
        Notification posted = receive(alarm);
        assertEquals(app.getString(R.string.reminderText), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        // Reopened, the screen shows what was saved; the reminder switched off is stored too.
        NotificationsActivity again = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        // The reopened screen reads SETTINGS back, so the lottery switch shows the saved off
        // state.
        assertFalse(((Switch) again.findViewById(R.id.toggleLotteryButton)).isChecked());
        again.findViewById(R.id.toggleReminderButton).performClick();
        again.findViewById(R.id.saveButton).performClick();
        assertFalse(prefs.getBoolean("reminder_on", true));
        // Replaying the same alarm intent now posts nothing, because reminder_on is false.
        assertNull(receive(alarm));
    }

    @Test
    public void receiverPostsOnlyTheNotificationsSwitchedOn() {
        SharedPreferences.Editor prefs = app.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit();
        Intent reminder = new Intent().putExtra("idNotification", DiaryApplication.reminderNotificationId);
        Intent lottery = new Intent().putExtra("idNotification", DiaryApplication.lotteryNotificationId);
        // 45 matches neither known id, so neither switch applies to it and it posts in both states
        // below.
        Intent other = new Intent().putExtra("idNotification", 45);

        // With neither switch stored, both the reminder and the lottery post.
        assertNotNull(receive(reminder));
        assertNotNull(receive(lottery));

        prefs.putBoolean("reminder_on", false).putBoolean("lottery_on", true).commit();
        assertNull(receive(reminder));
        assertNotNull(receive(lottery));
        assertNotNull(receive(other));

        prefs.putBoolean("reminder_on", true).putBoolean("lottery_on", false).commit();
        assertNotNull(receive(reminder));
        assertNull(receive(lottery));
        assertNotNull(receive(other));
    }
}
