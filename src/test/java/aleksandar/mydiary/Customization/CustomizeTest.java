/*
 * Robolectric tests that walk from the home screen through CustomizeActivity into the background
 * and colour pickers and save a choice. They then check that choice in the "THEME" preferences, in
 * Constants, and on other screens after those resume or are newly built. follow builds each next
 * screen from the intent the previous one started, so every step also checks which screen was
 * opened. Images are compared by one pixel of the decoded drawable, and touches are given as
 * fractions of the view's size.
 */
package aleksandar.mydiary.Customization;

import aleksandar.mydiary.CustomizeActivity;
import aleksandar.mydiary.MainActivity;
import aleksandar.mydiary.R;
import aleksandar.mydiary.SettingsActivity;
import aleksandar.mydiary.TestUtil;
import aleksandar.mydiary.Helpers.Constants;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Real graphics, so the pixels an image view shows can be read. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class CustomizeTest {

    /**
     * Kept so a test can pause and resume the home screen after a pick and see whether it reloads.
     */
    private ActivityController<MainActivity> home;

    /**
     * Asserts that the last started intent targets next, then builds that screen from the same
     * intent so its extras arrive. If nothing was started, intent is null and the test fails on
     * this line.
     */
    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> next) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(next, intent).setup();
    }

    /**
     * Builds and sets up MainActivity, taps its Customize button and returns the CustomizeActivity
     * that this opened.
     */
    private ActivityController<CustomizeActivity> customizeFromHome() {
        home = Robolectric.buildActivity(MainActivity.class).setup();
        home.get().findViewById(R.id.customizeButton).performClick();
        return follow(home.get(), CustomizeActivity.class);
    }

    /** Waits until the view shows bg_N (the placeholders differ in colour). */
    private static void assertShowsBackground(Activity activity, int viewId, int n) throws Exception {
        // The expected colour is pixel (1, 1) of the bg_N resource decoded directly, without
        // Glide.
        ImageView view = activity.findViewById(viewId);
        int expected = BitmapFactory.decodeResource(activity.getResources(), activity.getResources()
                .getIdentifier("bg_" + n, "drawable", activity.getPackageName())).getPixel(1, 1);
        // Wrapped in TestUtil.waitFor because Glide may set the drawable after the load call
        // returns.
        TestUtil.waitFor(() -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1) == expected);
    }

    /**
     * x and y are fractions of the view's size; for example 0.5f, 0.5f touches the centre. Only an
     * ACTION_DOWN event is sent, with no matching UP.
     */
    private static void touch(Activity activity, int viewId, float x, float y) {
        View view = activity.findViewById(viewId);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                x * view.getWidth(), y * view.getHeight(), 0));
    }

    /**
     * The default colour of the card's background list, the colour a saved button colour is
     * expected to set.
     */
    private static int cardColour(Activity activity, int id) {
        return ((CardView) activity.findViewById(id)).getCardBackgroundColor().getDefaultColor();
    }

    @Test
    public void savedAppBackgroundShowsOnEveryScreen() throws Exception {
        ActivityController<CustomizeActivity> customize = customizeFromHome();
        customize.get().findViewById(R.id.background_card).performClick();
        BackgroundsActivity picker = follow(customize.get(), BackgroundsActivity.class).get();
        RecyclerView grid = picker.findViewById(R.id.bg_recyclerView);
        // Row 3 is among the open ones: its lock is hidden, and a tap shows bg_3 in the picker's
        // own preview.
        View open = TestUtil.row(grid, 3);
        assertEquals(View.INVISIBLE, open.findViewById(R.id.lock_image).getVisibility());
        open.findViewById(R.id.card_view).performClick();
        assertShowsBackground(picker, R.id.bg_image, 3);
        // bg_10 is past the ten open from the first run: it shows its lock and a tap is ignored.
        View locked = TestUtil.row(grid, 10);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.lock_image).getVisibility());
        locked.findViewById(R.id.card_view).performClick();
        // Save keeps bg_3, which also shows that the tap on locked bg_10 did not change the
        // choice.
        picker.findViewById(R.id.saveButton).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(3, picker.getSharedPreferences("THEME", 0).getInt("app_bg", 0));
        assertEquals(3, Constants.getInstance().appBackground);
        // pause().resume() makes existing screens reload their background, while Settings and
        // Lottery are built new and must read the saved value.
        customize.pause().resume();
        assertShowsBackground(customize.get(), R.id.background, 3);
        home.pause().resume();
        assertShowsBackground(home.get(), R.id.background, 3);
        assertShowsBackground(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.id.background, 3);
        assertShowsBackground(Robolectric.buildActivity(LotteryActivity.class).setup().get(), R.id.background, 3);
    }

    @Test
    public void savedButtonColourPaintsTheCardsAndBackKeepsIt() throws Exception {
        ActivityController<CustomizeActivity> customize = customizeFromHome();
        customize.get().findViewById(R.id.card_background_card).performClick();
        // With no colour saved yet, the picker is expected to open on the layout's
        // buttonBackground colour, passed as the "Color" extra.
        int layoutColour = customize.get().getResources().getColor(R.color.buttonBackground);
        ColorPickerActivity picker = follow(customize.get(), ColorPickerActivity.class).get();
        assertEquals(layoutColour, picker.getIntent().getIntExtra("Color", 0));
        // Wheel's right edge at mid height: hue 0, full saturation; mid slider: half lightness.
        touch(picker, R.id.color_picker_view, 0.999f, 0.5f);
        touch(picker, R.id.v_lightness_slider, 0.5f, 0.5f);
        // Hue 0, saturation 1 and value 0.5 give a half-bright red, keeping the alpha of the
        // layout colour.
        int red = Color.HSVToColor(Color.alpha(layoutColour), new float[] {0f, 1f, 0.5f});
        picker.findViewById(R.id.saveButton).performClick();
        // The picker hands the chosen colour back as its result code, not inside a result Intent.
        assertEquals(red, shadowOf(picker).getResultCode());
        assertEquals(red, picker.getSharedPreferences("THEME", 0).getInt("app_button_color", 0));
        assertEquals(red, Constants.getInstance().buttonsColor);
        customize.pause().resume();
        // All four Customize cards take the new colour, and so does the Lottery screen's Start
        // button.
        for (int id : new int[] {R.id.background_card, R.id.card_background_card, R.id.lotery_card, R.id.unlockables_card}) {
            assertEquals(red, cardColour(customize.get(), id));
        }
        assertEquals(red, cardColour(Robolectric.buildActivity(LotteryActivity.class).setup().get(), R.id.startButton));

        // Another pick left with Back is not kept.
        customize.get().findViewById(R.id.card_background_card).performClick();
        picker = follow(customize.get(), ColorPickerActivity.class).get();
        assertEquals(red, picker.getIntent().getIntExtra("Color", 0));
        // The bottom edge of the wheel gives a different colour; leaving with Back must drop it.
        touch(picker, R.id.color_picker_view, 0.5f, 0.999f);
        picker.findViewById(R.id.backButton).performClick();
        // The result code is Integer.MIN_VALUE rather than a colour, and the preference and
        // Constants still hold red.
        assertEquals(Integer.MIN_VALUE, shadowOf(picker).getResultCode());
        assertEquals(red, picker.getSharedPreferences("THEME", 0).getInt("app_button_color", 0));
        assertEquals(red, Constants.getInstance().buttonsColor);
    }
}
