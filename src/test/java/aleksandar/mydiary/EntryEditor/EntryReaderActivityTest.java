/*
 * Drives the diary reader screen through Robolectric against DiaryApplication.db. Each test stores
 * three entries, opens the home screen and taps its middle card, then builds the reader from the
 * intent the home screen started. The reader's date, text styling and Glide drawables are checked,
 * and it is stepped forward and back through the entries in home order with wrap-around. Two tests
 * open the editor from the reader, finish it with an edit or a confirmed delete, and hand the
 * editor's result back to the reader.
 */
package aleksandar.mydiary.EntryEditor;

import aleksandar.mydiary.Database.DiaryEntry;
import aleksandar.mydiary.Database.DiaryEntryDao;
import aleksandar.mydiary.DiaryApplication;
import aleksandar.mydiary.MainActivity;
import aleksandar.mydiary.R;
import aleksandar.mydiary.TestUtil;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.request.SingleRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntryReaderActivityTest {

    private DiaryEntryDao dao;

    @Before
    public void storeThreeEntries() {
        dao = DiaryApplication.db.diaryEntryDao();
        // Removes any existing rows so each test starts from exactly these three and the counter
        // can read "2/3".
        dao.deleteAll();
        // Out of date order; the home list shows the newest first.
        dao.insert(entry("middle", 17, 3));
        // Sorted newest first, the home list reads newest (19 May), middle (17 May), oldest (15
        // May), so row index 1 is "middle".
        dao.insert(entry("newest", 19, 1));
        dao.insert(entry("oldest", 15, 2));
    }

    /**
     * Derives every styling field from n so each entry is distinguishable; for "middle", n = 3
     * gives background 3, card background 4, emotion 5, colour 0xff336603, font 3 and size 18 + 9
     * = 27, the values assertShowsMiddle expects.
     */
    private static DiaryEntry entry(String text, int day, int n) {
        DiaryEntry entry = new DiaryEntry();
        entry.setDescription(text);
        entry.setDate(new GregorianCalendar(2020, Calendar.MAY, day, 10, 0).getTime());
        entry.setBackground(n);
        entry.setCardBackground(n + 1);
        entry.setEmotion(n + 2);
        entry.setColor(0xff336600 + n);
        entry.setFont(n);
        entry.setSize(18 + 3 * n);
        entry.setExtraImageUrl(new ArrayList<String>());
        return entry;
    }

    /** Taps the home list's second row, the "middle" entry. */
    private EntryReaderActivity openReader() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.recycler_view);
        // Polls until all three rows have arrived; tapping row 1 earlier could find no row there.
        TestUtil.waitFor(() -> list.getAdapter().getItemCount() == 3);
        TestUtil.row(list, 1).findViewById(R.id.card_view).performClick();
        // Robolectric records the started activity without launching it, so the reader is built by
        // hand from that intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        EntryReaderActivity reader = Robolectric.buildActivity(EntryReaderActivity.class, intent).setup().get();
        // Returns only once the reader shows "middle", so callers assert against a loaded screen.
        waitForText(reader, R.id.descTextView, "middle");
        return reader;
    }

    /** Opens the editor with the reader's edit button, lets the action finish it, returns its result. */
    private EntryEditorActivity edit(EntryReaderActivity reader, ThrowingConsumer action) throws Exception {
        reader.findViewById(R.id.editButton).performClick();
        Intent intent = shadowOf(reader).getNextStartedActivity();
        EntryEditorActivity editor = Robolectric.buildActivity(EntryEditorActivity.class, intent).setup().get();
        waitForText(editor, R.id.editDescText, "middle");
        action.accept(editor);
        TestUtil.waitFor(editor::isFinishing);
        // Separately built activities do not pass results to each other, so the editor's result
        // code and intent are handed to the reader with receiveResult, using the intent that
        // started the editor.
        shadowOf(reader).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        return editor;
    }

    /**
     * Lets the editor action in edit() throw checked exceptions, which java.util.function.Consumer
     * does not allow.
     */
    interface ThrowingConsumer {
        void accept(EntryEditorActivity editor) throws Exception;
    }

    /**
     * The view at id must be a TextView, or the cast throws ClassCastException.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Used after each step that changes the shown entry, since the new text may not be set when
     * performClick returns.
     */
    private static void waitForText(Activity activity, int id, String text) throws Exception {
        TestUtil.waitFor(() -> text.equals(text(activity, id)));
    }

    /** Date, text style, and the drawables the background and emotion views were given (Glide's request). */
    private static void assertShowsMiddle(Activity screen, int dateId, int textId) throws Exception {
        assertEquals("17/05/2020", text(screen, dateId));
        TextView text = screen.findViewById(textId);
        assertEquals(0xff336603, text.getCurrentTextColor());
        // getTextSize is in pixels; dividing by scaledDensity gives sp, expected 18 + 3 * 3 = 27
        // for n = 3.
        assertEquals(27f, text.getTextSize() / screen.getResources().getDisplayMetrics().scaledDensity, 0.01f);
        assertEquals("font/font3.ttf", shadowOf(text.getTypeface()).getFontDescription().getFamilyName());
        // Glide keeps its request in the view's tag; the request's private model field holds the
        // resource id it was asked to load, read here by reflection.
        Field model = SingleRequest.class.getDeclaredField("model");
        model.setAccessible(true);
        assertEquals(R.drawable.bg_3, model.get(screen.findViewById(R.id.background).getTag()));
        // Emotion is n + 2 = 5 for "middle", hence emotion_5; the background uses n = 3, hence
        // bg_3.
        assertEquals(R.drawable.emotion_5, model.get(screen.findViewById(R.id.emotionImage).getTag()));
    }

    @Test
    public void showsTheEntryAndStepsThroughTheHomeOrderWithWrapAround() throws Exception {
        EntryReaderActivity reader = openReader();
        assertEquals("2/3", text(reader, R.id.counterText));
        assertShowsMiddle(reader, R.id.dateViewText, R.id.descTextView);

        // From middle, next goes to oldest, wraps to newest and returns to middle; previous runs
        // the other way, so after six taps the counter is again "2/3".
        String[] next = {"oldest", "newest", "middle"};
        for (String text : next) {
            reader.findViewById(R.id.nextButton).performClick();
            waitForText(reader, R.id.descTextView, text);
        }
        String[] previous = {"newest", "oldest", "middle"};
        for (String text : previous) {
            reader.findViewById(R.id.previousButton).performClick();
            waitForText(reader, R.id.descTextView, text);
        }
        assertEquals("2/3", text(reader, R.id.counterText));
    }

    @Test
    public void editingUpdatesTheSameRowAndTheReaderShowsIt() throws Exception {
        EntryReaderActivity reader = openReader();
        edit(reader, editor -> {
            assertShowsMiddle(editor, R.id.dateText, R.id.editDescText);
            // The delete button is visible because the editor was opened on an existing entry.
            assertEquals(View.VISIBLE, editor.findViewById(R.id.buttonDelete).getVisibility());
            ((TextView) editor.findViewById(R.id.editDescText)).setText("edited");
            editor.findViewById(R.id.nextButton).performClick();
        });
        waitForText(reader, R.id.descTextView, "edited");
        // Still three rows: saving updated the existing row instead of inserting a new one.
        assertEquals(3, dao.getAll().size());
        // Background 3 survives the update, so fields the editor did not change are kept.
        assertEquals(3, dao.loadById(reader.uid).getBackground());
    }

    @Test
    public void deleteAsksThenRemovesTheEntryAndClosesTheReader() throws Exception {
        EntryReaderActivity reader = openReader();
        // Captured before the delete so the removed row can be looked up after the reader has
        // closed.
        int uid = reader.uid;
        edit(reader, editor -> {
            editor.findViewById(R.id.buttonDelete).performClick();
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(editor.getString(R.string.deleteEntryAskText), message(ask));
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
        // The reader finishes on receiving the editor's delete result.
        assertTrue(reader.isFinishing());
        assertNull(dao.loadById(uid));
        assertEquals(2, dao.getAll().size());
    }
}
