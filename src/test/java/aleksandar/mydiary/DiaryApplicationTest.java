/*
 * Tests check what DiaryApplication.onCreate does on a start: it opens the database, stores the
 * device language in the "Locale" preferences, schedules the daily reminder alarm for
 * AlarmReceiver, clears the cache directory after a version change, and records locked
 * backgrounds, cards and emotions in the "LOCK" preferences. Robolectric has already run onCreate
 * before each test. The tests change preferences and call app.onCreate() again to act out a later
 * start. assertReminderAt works out the expected trigger time, and it requires exactly one alarm,
 * set at most a minute after that time.
 */
package aleksandar.mydiary;

import aleksandar.mydiary.Notifications.AlarmReceiver;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiaryApplicationTest {

    /**
     * This is the application instance that Robolectric created and started for the test.
     */
    private final DiaryApplication app = (DiaryApplication) RuntimeEnvironment.getApplication();

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private List<ScheduledAlarm> alarms() {
        // The alarm manager's shadow lists the alarms that are currently set.
        return shadowOf(alarmManager()).getScheduledAlarms();
    }

    /** The alarm is due at the next hour:minute, counting the current minute as still today. */
    private void assertReminderAt(int hour, int minute) {
        Calendar at = Calendar.getInstance();
        long now = at.getTimeInMillis();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // now - now % 60_000 cuts now back to the start of its minute, and only targets before
        // that move to tomorrow. For example, at 18:00:30 a target of 18:00:00 is not earlier than
        // 18:00:00, so it stays today.
        if (at.getTimeInMillis() < now - now % 60_000) {
            at.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Repeated starts must leave a single alarm, and the loop in the last test depends on
        // this.
        assertEquals(1, alarms().size());
        long late = alarms().get(0).getTriggerAtMs() - at.getTimeInMillis();
        // The trigger may be up to one minute after the computed time, but never before it.
        assertTrue("alarm off by " + late + " ms", late >= 0 && late < 60_000);
    }

    @Test
    @Config(qualifiers = "de")
    public void startOpensTheDatabaseStoresTheLanguageSchedulesTheReminderClearsTheCache() throws Exception {
        // The @Config "de" qualifier sets the device locale, and the start stored it under
        // "Language".
        assertTrue(DiaryApplication.db.diaryEntryDao().getAll().isEmpty());
        assertEquals("de", prefs("Locale").getString("Language", null));

        // No reminder preferences are set yet, so this checks the default time of 18:00.
        assertReminderAt(18, 0);
        // getSavedIntent gives the intent wrapped inside the alarm's PendingIntent.
        Intent alarm = shadowOf(alarms().get(0).operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), alarm.getComponent().getClassName());
        assertEquals(app.getString(R.string.reminderText), alarm.getStringExtra("alarm_message"));

        // A later start with the reminder off schedules none and, with the same version, keeps
        // the cache; one after an update clears it.
        alarmManager().cancel(alarms().get(0).operation);
        // The first start's alarm was just cancelled, so an empty alarm list after the restart
        // shows that the new start scheduled none.
        File cached = new File(app.getCacheDir(), "thumb");
        // createNewFile returns true only if the file did not already exist, so the check starts
        // from a fresh file.
        assertTrue(cached.createNewFile());
        prefs("SETTINGS").edit().putBoolean("reminder_on", false).commit();
        app.onCreate();
        assertTrue(alarms().isEmpty());
        assertTrue(cached.exists());
        // Storing a different version under "version" makes the next start behave as a start after
        // an update.
        prefs("CACHE").edit().putInt("version", -1).commit();
        app.onCreate();
        assertFalse(cached.exists());
    }

    @Test
    public void unlockBookkeepingOnAFirstAndALaterStart() {
        SharedPreferences lock = prefs("LOCK");
        String forUnlock = app.getString(R.string.forUnlock);
        // First start: 12 of each kind, indexes 0-9 unlocked, instantUnlock's emotion_11 unlocked
        // with its "new" mark, the rest locked.
        for (int i = 0; i <= 9; i++) {
            // The default is true, so false means the key was stored as unlocked, not merely
            // missing.
            assertFalse(lock.getBoolean("bg_" + i, true));
            assertFalse(lock.getBoolean("card_" + i, true));
            assertFalse(lock.getBoolean("emotion_" + i, true));
        }
        // The string set under forUnlock lists the keys that are still locked.
        assertEquals(new HashSet<>(Arrays.asList("bg_10", "bg_11", "card_10", "card_11", "emotion_10")),
                lock.getStringSet(forUnlock, null));
        assertFalse(lock.getBoolean("emotion_11", true));
        // The "_present" flag holds the "new" mark for the instantly unlocked emotion.
        assertTrue(lock.getBoolean("emotion_11_present", false));

        // Later start after an update added bg_11 and emotion_8-11, all else but card_10 won: only
        // the added items are locked, even those below 10.
        lock.edit().putStringSet(forUnlock, new HashSet<>(Arrays.asList("card_10")))
                .putInt(app.getString(R.string.bgForUnlockCount), 11)
                .putInt(app.getString(R.string.emotionForUnlockCount), 8).commit();
        app.onCreate();
        // A stored count of 11 backgrounds adds only bg_11. A count of 8 emotions adds emotion_8
        // to emotion_10, while emotion_11 stays out because it is unlocked at once, as on a first
        // start. The card count was left as it was, so card_10 is simply kept.
        assertEquals(new HashSet<>(Arrays.asList("card_10", "bg_11", "emotion_8", "emotion_9", "emotion_10")),
                lock.getStringSet(forUnlock, null));
        // The count is raised to 12, so a further start adds nothing.
        assertEquals(12, lock.getInt(app.getString(R.string.emotionForUnlockCount), 0));
    }

    @Test
    public void reminderDelayBeforeAndAfterTheSetTimeOfDay() {
        // 23:59 is still ahead today, 0:00 already past: that one wraps into tomorrow.
        for (int[] at : new int[][]{{23, 59}, {0, 0}}) {
            // Each pass writes a new time and starts again. The new alarm must replace the old
            // one, because the check expects exactly one.
            prefs("SETTINGS").edit().putInt("reminder_hour", at[0]).putInt("reminder_minute", at[1]).commit();
            app.onCreate();
            assertReminderAt(at[0], at[1]);
        }
    }
}
