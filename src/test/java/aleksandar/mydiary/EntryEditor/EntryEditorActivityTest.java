/*
 * Tests drive the entry editor from start to finish. They open it through the home screen's
 * new-text button, fill in text, date and every picker, save, and then check the stored row and
 * the refreshed home list. pick and tapRow are public helpers that other tests reuse. pick runs a
 * picker and hands its result code and intent back to the screen that opened it. Other tests cover
 * refusing an empty description, the discard dialog, and keeping the time of day when the default
 * time zone is moved so that it is 12:30 now.
 */
package aleksandar.mydiary.EntryEditor;

import aleksandar.mydiary.Customization.BackgroundsActivity;
import aleksandar.mydiary.Customization.CardsActivity;
import aleksandar.mydiary.Customization.ColorPickerActivity;
import aleksandar.mydiary.Customization.EmotionsActivity;
import aleksandar.mydiary.Customization.FontPickerActivity;
import aleksandar.mydiary.Customization.PredefinedTextActivity;
import aleksandar.mydiary.Customization.TextStyleActivity;
import aleksandar.mydiary.Database.DiaryEntry;
import aleksandar.mydiary.Database.DiaryEntryDao;
import aleksandar.mydiary.DiaryApplication;
import aleksandar.mydiary.MainActivity;
import aleksandar.mydiary.R;
import aleksandar.mydiary.TestUtil;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.Consumer;

import static aleksandar.mydiary.EntryEditor.EntryReaderActivityTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntryEditorActivityTest {

    /**
     * The zone is captured when the test instance is built, so it can be restored afterwards.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private DiaryEntryDao dao;
    /**
     * The home screen is kept so the first test can resume it after saving and see the new row in
     * its list.
     */
    private ActivityController<MainActivity> home;

    @Before
    public void emptyDatabase() {
        dao = DiaryApplication.db.diaryEntryDao();
        // Clearing the table makes the row counts in these tests exact.
        dao.deleteAll();
    }

    @After
    public void restoreZone() {
        // The default time zone is global to the JVM, and the last test changes it, so it is
        // restored after every test.
        TimeZone.setDefault(zone);
    }

    /** Opens the home screen's new text entry. */
    private EntryEditorActivity openEditor() {
        // The home screen's intent to the editor is captured and then replayed into a new editor
        // activity.
        home = Robolectric.buildActivity(MainActivity.class).setup();
        home.get().findViewById(R.id.textActionButton).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        // Pausing the home screen mirrors what happens when the editor opens, so the later resume
        // is a real return to it.
        home.pause();
        return Robolectric.buildActivity(EntryEditorActivity.class, intent).setup().get();
    }

    /** Taps the button that opens a picker, runs the picker with the action and hands its result back. */
    public static <T extends Activity> void pick(Activity screen, int button, Class<T> type, Consumer<T> action) {
        screen.findViewById(button).performClick();
        // The same intent is passed to receiveResult, which uses it to find the request and
        // deliver the result to onActivityResult.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        T picker = Robolectric.buildActivity(type, intent).setup().get();
        action.accept(picker);
        // The action must end the picker. Otherwise there is no result to hand back.
        assertTrue(picker.isFinishing());
        // The picker's result code and result intent are what the screen receives, just as if the
        // picker had returned for real.
        shadowOf(screen).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    public static void tapRow(Activity picker, int list, int position, boolean save) {
        // The tap lands on the row's card_view, which is the view inside the row that takes the
        // click.
        TestUtil.row((RecyclerView) picker.findViewById(list), position).findViewById(R.id.card_view).performClick();
        // Backgrounds and cards need save to commit the tap, while the other lists finish on the
        // tap alone.
        if (save) {
            picker.findViewById(R.id.saveButton).performClick();
        }
    }

    private static void pickDate(EntryEditorActivity editor) {
        editor.findViewById(R.id.dateButton).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 4 means May and the stored date reads 17/05/2020.
        dialog.updateDate(2020, 4, 17);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted work that follows the OK click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(EntryEditorActivity editor, String text) throws Exception {
        ((TextView) editor.findViewById(R.id.editDescText)).setText(text);
        editor.findViewById(R.id.nextButton).performClick();
        // The save finishes asynchronously, so the test polls until the editor is finishing.
        TestUtil.waitFor(editor::isFinishing);
    }

    @Test
    public void newTextEntryIsStoredWithEveryChoiceAndListed() throws Exception {
        EntryEditorActivity editor = openEditor();
        TextView desc = editor.findViewById(R.id.editDescText);
        desc.setText("Rainy day");
        pickDate(editor);
        pick(editor, R.id.predefinedTextHolder, PredefinedTextActivity.class,
                p -> tapRow(p, R.id.predefined_recyclerView, 2, false));
        // The chosen predefined sentence is added after a newline to the text already typed.
        String text = "Rainy day\n" + editor.getResources().getStringArray(R.array.predefinedSentences)[2];
        // Background row 3, card row 4 and emotion row 5 show up in the stored entry as bg 3, card
        // 4 and emotion 5.
        pick(editor, R.id.backgroundsButton, BackgroundsActivity.class, p -> tapRow(p, R.id.bg_recyclerView, 3, true));
        pick(editor, R.id.cardsButton, CardsActivity.class, p -> tapRow(p, R.id.cards_recyclerView, 4, true));
        pick(editor, R.id.emotionButton, EmotionsActivity.class, p -> tapRow(p, R.id.emotions_recyclerView, 5, false));
        // The text-style screen opens its own colour and font pickers, so pick is nested inside
        // the action.
        pick(editor, R.id.fontButton, TextStyleActivity.class, style -> {
            ((SeekBar) style.findViewById(R.id.seekBarTextSize)).setProgress(50);
            pick(style, R.id.colorButton, ColorPickerActivity.class, p -> {
                ((ColorPickerView) p.findViewById(R.id.color_picker_view)).setColor(0xff3366cc, true);
                p.findViewById(R.id.saveButton).performClick();
            });
            // Row 2 of the font list comes back as font 3 in the stored entry.
            pick(style, R.id.fontButton, FontPickerActivity.class, p -> tapRow(p, R.id.recycler_view, 2, false));
            style.findViewById(R.id.saveButton).performClick();
        });
        // The predefined text is already in the description field before the entry is saved.
        assertEquals(text, desc.getText().toString());
        editor.findViewById(R.id.nextButton).performClick();
        TestUtil.waitFor(editor::isFinishing);

        List<DiaryEntry> stored = dao.getAll();
        assertEquals(1, stored.size());
        DiaryEntry e = stored.get(0);
        assertEquals(text, e.getDescription());
        // The date is formatted in the default zone, which this test leaves unchanged.
        assertEquals("17/05/2020", new SimpleDateFormat("dd/MM/yyyy").format(e.getDate()));
        // Slider progress 50 is stored as size 27.0, and the colour is stored exactly as it was
        // set in the colour picker.
        assertEquals("bg 3 card 4 emotion 5 size 27.0 font 3 color ff3366cc image null",
                "bg " + e.getBackground() + " card " + e.getCardBackground() + " emotion " + e.getEmotion()
                        + " size " + e.getSize() + " font " + e.getFont() + " color " + Integer.toHexString(e.getColor())
                        + " image " + e.getMainImageUrl());

        // After the resume the list reloads asynchronously, so the test waits until it shows one
        // row.
        home.resume();
        RecyclerView list = home.get().findViewById(R.id.recycler_view);
        TestUtil.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(text, ((TextView) TestUtil.row(list, 0).findViewById(R.id.descTextView)).getText().toString());
    }

    @Test
    public void emptyTextIsRefusedAndLeavingAsksThenStoresNothing() throws Exception {
        EntryEditorActivity editor = openEditor();
        // With no description, Next only shows the dialog and the editor stays open.
        editor.findViewById(R.id.nextButton).performClick();
        assertEquals(editor.getString(R.string.descriptionEnterText), message((AlertDialog) ShadowDialog.getLatestDialog()));
        assertFalse(editor.isFinishing());

        ((TextView) editor.findViewById(R.id.editDescText)).setText("not kept");
        // Once text has been typed, Home asks before throwing the changes away.
        editor.findViewById(R.id.homeButton).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.discradChangesText), message(ask));
        // The positive button confirms the discard, and the idle looper lets the editor finish.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        assertEquals(0, dao.getAll().size());
    }

    @Test
    public void entriesWrittenAtHalfPastTwelveKeepTheirTime() throws Exception {
        // A time zone in which it is 12:30 now.
        long day = 24 * 3600000L;
        // This is the offset from UTC that makes local time 12:30. For example, at 08:00 UTC it is
        // 4.5 h. At 20:00 UTC the difference is -7.5 h, and adding a day before % keeps it
        // positive at 16.5 h.
        long offset = ((12 * 60 + 30) * 60000L - System.currentTimeMillis() % day + day) % day;
        // Offsets over half a day move back by a day, so 16.5 h becomes -7.5 h. The local time is
        // the same either way, but the offset now stays within 12 hours of UTC.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "NOON"));
        // The first entry keeps today's date, and the second has a date picked in the dialog.
        save(openEditor(), "today");
        EntryEditorActivity editor = openEditor();
        pickDate(editor);
        save(editor, "picked day");

        List<DiaryEntry> stored = dao.getAll();
        assertEquals(2, stored.size());
        for (DiaryEntry entry : stored) {
            // Both entries must keep the wall-clock time of the save, 12:30, whether or not a date
            // was picked.
            assertEquals(entry.getDescription(), "12:30", new SimpleDateFormat("HH:mm").format(entry.getDate()));
        }
    }
}
