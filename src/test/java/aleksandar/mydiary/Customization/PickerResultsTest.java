/*
 * Robolectric tests start each grid picker and the text-style screen with the extras the entry
 * editor sends, drive taps and buttons, and then read the result code and result intent that the
 * screen leaves when it finishes. open builds a fully set-up picker with a current choice of 2.
 * result first insists that the picker is finishing and then returns its result code. For the grid
 * pickers the code itself is the answer, and both ways of leaving without a pick must give
 * RESULT_OK. The text-style screen instead returns its values as intent extras, and its own back
 * button gives RESULT_CANCELED.
 */
package aleksandar.mydiary.Customization;

import aleksandar.mydiary.R;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static aleksandar.mydiary.EntryEditor.EntryEditorActivityTest.pick;
import static aleksandar.mydiary.EntryEditor.EntryEditorActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor takes a grid picker's result code as the picked index, and RESULT_OK as "keep the entry's". */
@RunWith(RobolectricTestRunner.class)
public class PickerResultsTest {

    /** Opens a picker as the editor does, for an entry whose current choice is 2. */
    private static <T extends Activity> T open(Class<T> type, String key) {
        // The key is the extra name each picker reads. The current choice of 2 differs from the 4
        // the tests pick, so a returned 4 can only come from the tap.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra(key, 2);
        // setup() runs the create, start and resume steps, so the views exist before the test
        // clicks them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static int result(Activity picker) {
        // A picker that is still open has set no result yet, so its code would prove nothing about
        // a pick.
        assertTrue(picker.isFinishing());
        return shadowOf(picker).getResultCode();
    }

    @Test
    public void gridPickersReturnAnUnlockedPickAndKeepTheChoiceOnBack() {
        // Indexes 0-9 start unlocked, 10 and 11 locked.
        BackgroundsActivity backgrounds = open(BackgroundsActivity.class, "background_index");
        // For backgrounds and cards a tap only selects a row, and save commits it. Tapping locked
        // row 10 and then saving still returns 4, so the locked tap did not replace the selection.
        tapRow(backgrounds, R.id.bg_recyclerView, 4, false);
        tapRow(backgrounds, R.id.bg_recyclerView, 10, true);
        assertEquals(4, result(backgrounds));
        // Cards follow the same rule as backgrounds: 4 is selected, locked 10 is ignored, and 4 is
        // saved.
        CardsActivity cards = open(CardsActivity.class, "card_index");
        tapRow(cards, R.id.cards_recyclerView, 4, false);
        tapRow(cards, R.id.cards_recyclerView, 10, true);
        assertEquals(4, result(cards));
        EmotionsActivity emotions = open(EmotionsActivity.class, "emotion_index");
        // Emotions finish on the tap itself, with no save button. A tap on locked row 10 must
        // leave the picker open.
        tapRow(emotions, R.id.emotions_recyclerView, 10, false);
        assertFalse(emotions.isFinishing());
        tapRow(emotions, R.id.emotions_recyclerView, 4, false);
        assertEquals(4, result(emotions));

        // keys[i] serves as the assertion message, so a failure names the picker that broke.
        String[] keys = {"background_index", "card_index", "emotion_index"};
        Class<?>[] types = {BackgroundsActivity.class, CardsActivity.class, EmotionsActivity.class};
        for (int i = 0; i < keys.length; i++) {
            // asSubclass lets the Class<?> entries pass open's Activity bound.
            Activity picker = open(types[i].asSubclass(Activity.class), keys[i]);
            picker.findViewById(R.id.backButton).performClick();
            assertEquals(keys[i], Activity.RESULT_OK, result(picker));
            // A fresh picker is built because the previous one is already finishing.
            picker = open(types[i].asSubclass(Activity.class), keys[i]);
            picker.onBackPressed(); // the system Back key
            assertEquals(keys[i], Activity.RESULT_OK, result(picker));
        }
    }

    @Test
    public void textStyleReturnsSizeColourAndFontOrCancels() {
        // These extras stand for the entry's current colour, size 18 and font 2.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextStyleActivity.class)
                .putExtra("textColor", 0xff3366cc).putExtra("textSize", 18f).putExtra("textFont", 2);
        TextStyleActivity style = Robolectric.buildActivity(TextStyleActivity.class, intent).setup().get();
        ((SeekBar) style.findViewById(R.id.seekBarTextSize)).setProgress(100);
        // Leaving the colour and font pickers keeps colour and font.
        pick(style, R.id.colorButton, ColorPickerActivity.class, Activity::onBackPressed);
        // The font picker is left through its on-screen back button and the colour picker through
        // the system Back key, so both exits are covered.
        pick(style, R.id.fontButton, FontPickerActivity.class, p -> p.findViewById(R.id.backButton).performClick());
        style.findViewById(R.id.saveButton).performClick();
        // Save returns RESULT_OK, with the extras named by string resources.
        assertEquals(Activity.RESULT_OK, result(style));
        Intent data = shadowOf(style).getResultIntent();
        // Slider progress 100 comes back as size 36, not the 18 that was passed in.
        assertEquals(36f, data.getFloatExtra(style.getString(R.string.TextSizeCustom), 0), 0.01f);
        // Neither the colour picker nor the font picker returned a pick, so the colour and font
        // come back exactly as they were sent.
        assertEquals(0xff3366cc, data.getIntExtra(style.getString(R.string.TextColorCustom), 0));
        assertEquals(2, data.getIntExtra(style.getString(R.string.FontCustom), 0));

        // Rebuilt from the same intent, so the screen starts from the same extras.
        style = Robolectric.buildActivity(TextStyleActivity.class, intent).setup().get();
        style.findViewById(R.id.backButton).performClick();
        // Unlike the grid pickers, this screen reports leaving through its back button as
        // RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, result(style));

        // A size below the slider's range is saved as the smallest size the slider shows.
        style = Robolectric.buildActivity(TextStyleActivity.class, intent.putExtra("textSize", 9f)).setup().get();
        // The slider is not touched here, so the saved size comes only from the out-of-range 9
        // that was passed in.
        style.findViewById(R.id.saveButton).performClick();
        // The integer resource is compared as a float with a tolerance of 0.01.
        assertEquals(style.getResources().getInteger(R.integer.defaultTextSize),
                shadowOf(style).getResultIntent().getFloatExtra(style.getString(R.string.TextSizeCustom), 0), 0.01f);
    }
}
