/*
 * Tests the backup screen against a drive folder in the app's files directory, where each backup
 * appears as a .meta record beside a .data file of the same name. openSignedIn stores an account
 * so the screen opens signed in; confirm clicks a card, accepts its dialog and waits for the
 * expected toast; backups() lists the records. The tests cover several cases: a round trip of
 * entries, images and lottery unlocks; sign-in and sign-out; a failed write, which leaves the
 * previous backup in place; a corrupted backup, which leaves the diary unchanged; an unusable
 * folder; and a restore with no backup.
 */
package aleksandar.mydiary.Security;

import aleksandar.mydiary.Database.DiaryEntry;
import aleksandar.mydiary.Database.DiaryEntryDao;
import aleksandar.mydiary.DiaryApplication;
import aleksandar.mydiary.MainActivity;
import aleksandar.mydiary.R;
import aleksandar.mydiary.SettingsActivity;
import aleksandar.mydiary.TestUtil;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

    private Context context;
    private DiaryEntryDao dao;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        dao = DiaryApplication.db.diaryEntryDao();
        // The database is reached through a static field, so it is emptied first to keep entries
        // from other tests out of the counts.
        dao.deleteAll();
    }

    private BackupActivity openSignedIn() {
        // An account name stored under gms_signin lets the screen open already signed in, without
        // going through the sign-in flow.
        context.getSharedPreferences("gms_signin", 0).edit().putString("account", "me").commit();
        return Robolectric.buildActivity(BackupActivity.class).setup().get();
    }

    /** Clicks a card, says yes in its dialog and waits for the toast. */
    private void confirm(BackupActivity screen, int card, int toast) throws Exception {
        // Resetting first means the wait matches a toast from this action, not an older one with
        // the same text, which matters when the same card is confirmed twice in a row.
        ShadowToast.reset();
        screen.findViewById(card).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String expected = context.getString(toast);
        TestUtil.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    private File[] backups() {
        // Only .meta files count as backups; listFiles returns null when the folder is missing,
        // and that becomes an empty array.
        File[] metas = new File(context.getFilesDir(), "drive").listFiles((d, n) -> n.endsWith(".meta"));
        return metas == null ? new File[0] : metas;
    }

    private File image(String name, byte... bytes) throws Exception {
        // Images are kept in a folder named after the package inside the files directory; mkdirs
        // does nothing harmful if the folder already exists.
        File dir = new File(context.getFilesDir(), context.getPackageName());
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Each styled field gets a different offset from style, so two swapped fields would be caught:
     * style 2 gives background 2, card 3, emotion 4, font 5, size 2.5 and color 0xFF000002.
     */
    private static DiaryEntry entry(int uid, String text, GregorianCalendar date, int style) {
        DiaryEntry entry = new DiaryEntry();
        entry.setUid(uid);
        entry.setDescription(text);
        entry.setDate(date.getTime());
        entry.setBackground(style);
        entry.setCardBackground(style + 1);
        entry.setEmotion(style + 2);
        entry.setFont(style + 3);
        entry.setSize(style + 0.5f);
        entry.setColor(0xFF000000 + style);
        return entry;
    }

    private static void assertEntry(DiaryEntry expected, DiaryEntry actual) {
        assertEquals(expected.getDescription(), actual.getDescription());
        assertEquals(expected.getDate(), actual.getDate());
        assertEquals(Arrays.asList(expected.getBackground(), expected.getCardBackground(), expected.getEmotion(),
                expected.getFont(), expected.getColor()), Arrays.asList(actual.getBackground(),
                actual.getCardBackground(), actual.getEmotion(), actual.getFont(), actual.getColor()));
        // The float size must come back unchanged, so it is compared with a delta of zero.
        assertEquals(expected.getSize(), actual.getSize(), 0f);
        // Image paths are compared as strings, so restored entries must point at the same absolute
        // files.
        assertEquals(expected.getMainImageUrl(), actual.getMainImageUrl());
        assertEquals(expected.getExtraImageUrl(), actual.getExtraImageUrl());
    }

    @Test
    public void backupThenRestoreBringsTheDiaryBack() throws Exception {
        File main = image("main.jpg", (byte) 1, (byte) 2, (byte) 3);
        File extra = image("extra.jpg", (byte) 4, (byte) 5);
        // A time with seconds and a text with braces check that exact dates and characters survive
        // the round trip.
        DiaryEntry afternoon = entry(3, "Tea at half past three", new GregorianCalendar(2021, 2, 4, 15, 30, 7), 2);
        DiaryEntry pictures = entry(7, "Picnic {with} photos", new GregorianCalendar(2021, 2, 5, 9, 5, 0), 5);
        pictures.setMainImageUrl(main.getAbsolutePath());
        pictures.setExtraImageUrl(Collections.singletonList(extra.getAbsolutePath()));
        dao.insertAll(afternoon, pictures);

        BackupActivity screen = openSignedIn();
        confirm(screen, R.id.backupButton, R.string.backupCompletedText);
        // Backing up twice must still leave one record, so each new backup replaces the previous
        // one.
        confirm(screen, R.id.backupButton, R.string.backupCompletedText);
        TestUtil.waitFor(() -> backups().length == 1);
        Properties meta = new Properties();
        try (FileInputStream in = new FileInputStream(backups()[0])) {
            meta.load(in);
        }
        assertEquals(context.getString(R.string.app_name) + "_backup", meta.getProperty("title"));

        // The diary changes after the backup: one entry gone, one edited, the images lost.
        dao.delete(dao.loadById(3));
        DiaryEntry edited = dao.loadById(7);
        edited.setDescription("Edited");
        edited.setBackground(0);
        dao.update(edited);
        main.delete();
        extra.delete();
        // A home screen opened after these changes shows one entry; it stays paused during the
        // restore and is resumed afterwards.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = home.get().findViewById(R.id.recycler_view);
        TestUtil.waitFor(() -> list.getAdapter().getItemCount() == 1);
        home.pause();

        confirm(screen, R.id.restoreButton, R.string.restoreCompletedSuccess);
        TestUtil.waitFor(() -> dao.getAll().size() == 2);
        assertEntry(afternoon, dao.loadById(3));
        assertEntry(pictures, dao.loadById(7));
        // The restored files hold the original bytes, so images are brought back along with the
        // entries.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(main.toPath()));
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(extra.toPath()));

        home.resume();
        // After resuming, the home list must pick up the restored entries without being rebuilt.
        TestUtil.waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void signInAndSignOut() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.backupCard).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        BackupActivity screen = Robolectric.buildActivity(BackupActivity.class, next).setup().get();
        View signIn = screen.findViewById(R.id.signinHolder);
        View loggedIn = screen.findViewById(R.id.loggedInHolder);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertEquals(View.INVISIBLE, loggedIn.getVisibility());

        screen.findViewById(R.id.google_button).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The chooser result carries an account name, after which the screen signs in and swaps
        // the two holders.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        TestUtil.waitFor(() -> loggedIn.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, signIn.getVisibility());
        assertEquals(context.getString(R.string.signedInSuccess), ShadowToast.getTextOfLatestToast());

        // The account is remembered: a new screen opens signed in.
        BackupActivity again = Robolectric.buildActivity(BackupActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.loggedInHolder).getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.signinHolder).getVisibility());

        again.findViewById(R.id.signoutButton).performClick();
        TestUtil.waitFor(() -> again.findViewById(R.id.signinHolder).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, again.findViewById(R.id.loggedInHolder).getVisibility());
        assertEquals(context.getString(R.string.signOutCompleted), ShadowToast.getTextOfLatestToast());
        BackupActivity signedOut = Robolectric.buildActivity(BackupActivity.class).setup().get();
        assertEquals(View.VISIBLE, signedOut.findViewById(R.id.signinHolder).getVisibility());
    }

    @Test
    public void restoreUnlocksWhatTheBackupHadUnlocked() throws Exception {
        SharedPreferences lock = context.getSharedPreferences("LOCK", 0);
        String forUnlock = context.getString(R.string.forUnlock);
        // LOCK keeps a set of still-locked item names under forUnlock, plus a boolean per item
        // that is true while the item is locked.
        Set<String> locked = new HashSet<>(lock.getStringSet(forUnlock, null));
        assertTrue(locked.containsAll(Arrays.asList("bg_10", "bg_11", "card_10", "emotion_10")));
        // Won in the lottery before the backup.
        locked.removeAll(Arrays.asList("bg_10", "card_10"));
        lock.edit().putStringSet(forUnlock, locked).putBoolean("bg_10", false).putBoolean("card_10", false).commit();

        BackupActivity screen = openSignedIn();
        confirm(screen, R.id.backupButton, R.string.backupCompletedText);
        // Locked again, as on a new install.
        locked.addAll(Arrays.asList("bg_10", "card_10"));
        lock.edit().putStringSet(forUnlock, locked).putBoolean("bg_10", true).putBoolean("card_10", true).commit();

        confirm(screen, R.id.restoreButton, R.string.restoreCompletedSuccess);
        Set<String> after = lock.getStringSet(forUnlock, null);
        // After the restore, the items that were unlocked at backup time are unlocked again in
        // both the set and the booleans, and items that were still locked then stay locked.
        assertFalse(after.contains("bg_10") || after.contains("card_10"));
        assertFalse(lock.getBoolean("bg_10", true) || lock.getBoolean("card_10", true));
        assertTrue(after.containsAll(Arrays.asList("bg_11", "emotion_10")));
        assertTrue(lock.getBoolean("bg_11", true));
    }

    @Test
    public void anIncompleteBackupIsNotUploadedAndTheLastOneStays() throws Exception {
        dao.insertAll(entry(1, "First", new GregorianCalendar(2021, 0, 1), 1));
        BackupActivity screen = openSignedIn();
        confirm(screen, R.id.backupButton, R.string.backupCompletedText);
        TestUtil.waitFor(() -> backups().length == 1);
        File kept = backups()[0];

        // The entry's temporary file cannot be written.
        File temp = new File(context.getFilesDir(), "TempJson.json");
        // mkdirs must succeed, so that a folder sits where the temporary file would be written.
        assertTrue(temp.mkdirs());
        confirm(screen, R.id.backupButton, R.string.backupFailedText);
        // Waiting for the progress dialog to close means that an upload, had one happened, would
        // already appear in the listing.
        TestUtil.waitFor(() -> !screen.mProgress.isShowing());
        assertArrayEquals(new File[] {kept}, backups());

        // The next backup starts clean; the app has removed the empty folder.
        assertFalse(temp.exists());
        confirm(screen, R.id.backupButton, R.string.backupCompletedText);
        // The new backup replaces the kept one, so one record remains and it is a different file.
        TestUtil.waitFor(() -> backups().length == 1 && !backups()[0].equals(kept));
    }

    @Test
    public void aBackupThatCannotBeReadLeavesTheDiaryAsItWas() throws Exception {
        dao.insertAll(entry(1, "First", new GregorianCalendar(2021, 0, 1), 1),
                entry(2, "Second", new GregorianCalendar(2021, 0, 2), 2));
        BackupActivity screen = openSignedIn();
        confirm(screen, R.id.backupButton, R.string.backupCompletedText);
        TestUtil.waitFor(() -> backups().length == 1);
        String name = backups()[0].getName();
        // The data file's name is the record's name with ".meta" (5 characters) replaced by
        // ".data".
        File data = new File(backups()[0].getParentFile(), name.substring(0, name.length() - 5) + ".data");
        // ISO-8859-1 maps each byte to one char and back, so only the edited bytes change when the
        // file is written again.
        String stream = new String(Files.readAllBytes(data.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(stream.contains("U2Vjb25k"));
        // Inserting "=" into a token found in the stored data makes that part unreadable, so the
        // restore must fail.
        Files.write(data.toPath(), stream.replace("U2Vjb25k", "U2Vj=b25k").getBytes(StandardCharsets.ISO_8859_1));

        confirm(screen, R.id.restoreButton, R.string.restoreFailedText);
        AtomicBoolean drained = new AtomicBoolean();
        // AsyncTask.SERIAL_EXECUTOR runs tasks in order, so once this one runs, any restore work
        // queued there before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
        TestUtil.waitFor(drained::get);
        // Both entries are still there: the failed restore removed nothing.
        assertEquals(2, dao.getAll().size());
    }

    @Test
    public void driveFailuresAreReported() throws Exception {
        BackupActivity screen = openSignedIn();
        // No new contents can be made: the Drive folder's place is taken by a file.
        File drive = new File(context.getFilesDir(), "drive");
        // A plain file named drive takes the folder's place, so nothing can be created inside it.
        assertTrue(drive.createNewFile());
        confirm(screen, R.id.backupButton, R.string.backupFailedText);
        assertFalse(screen.mProgress.isShowing());

        // The folder cannot be listed: a backup's record is unreadable.
        assertTrue(drive.delete() && drive.mkdirs());
        // A record whose created value is not usable makes the listing fail, and the restore
        // reports errorTryAgainText.
        Files.write(new File(drive, "x.meta").toPath(), "created=soon".getBytes(StandardCharsets.ISO_8859_1));
        confirm(screen, R.id.restoreButton, R.string.errorTryAgainText);
    }

    @Test
    public void restoreWithNoBackupSaysSo() throws Exception {
        dao.insert(entry(0, "Kept", new GregorianCalendar(2022, 0, 1), 1));
        BackupActivity screen = openSignedIn();
        // With no backup in the folder, the restore reports noBackupText and leaves the single
        // entry in place.
        confirm(screen, R.id.restoreButton, R.string.noBackupText);
        assertEquals(1, dao.getAll().size());
    }
}
