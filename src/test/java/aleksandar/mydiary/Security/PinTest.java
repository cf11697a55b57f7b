/*
 * Drives the diary's PIN screens through Robolectric: the Settings security card, the new-PIN form
 * with its dialogs, and the four-digit unlock keypad. The static helpers are shared with
 * RecoveryMailTest. openSecurity and follow turn a recorded started Intent into the next built
 * Activity, type clicks keypad views, and save fills both PIN fields and reports any dialog the
 * save raised. Results are read back from the SharedPreferences files PIN and GOOGLE, whose keys
 * are string resources.
 */
package aleksandar.mydiary.Security;

import aleksandar.mydiary.MainActivity;
import aleksandar.mydiary.R;
import aleksandar.mydiary.SettingsActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Static and package-visible so RecoveryMailTest can seed and read the same files; the tests
     * write with commit, so values are in place before an Activity is built.
     */
    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The key is a string resource id, turned into its text first; null means the entry is absent,
     * which the tests use to prove nothing was saved.
     */
    static String pref(String name, int key) {
        return prefs(name).getString(RuntimeEnvironment.getApplication().getString(key), null);
    }

    /** Opens Settings, clicks the security card and builds the screen it starts. */
    static Activity openSecurity(Class<? extends Activity> expected) {
        // setup takes the Activity through create, start and resume, so its views can be clicked
        // at once.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Robolectric records the Activity this click starts instead of running it; follow picks
        // that record up.
        settings.findViewById(R.id.securityCard).performClick();
        return follow(settings, expected);
    }

    static Activity follow(Activity from, Class<? extends Activity> expected) {
        // getNextStartedActivity removes the Intent it returns, so each started screen is followed
        // only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Building with the recorded Intent hands the new screen whatever the previous one put
        // into it.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /**
     * Clicks the given views in order, as a user tapping keypad keys.
     */
    static void type(Activity pinScreen, int... keys) {
        for (int key : keys) {
            pinScreen.findViewById(key).performClick();
        }
    }

    /** Fills both PIN fields, clicks save and returns the dialog it shows (or null). */
    static AlertDialog save(Activity newPin, String pin, String confirm) {
        ((EditText) newPin.findViewById(R.id.newPin)).setText(pin);
        ((EditText) newPin.findViewById(R.id.confirmPin)).setText(confirm);
        // The latest dialog is compared before and after the click, so a save that shows nothing
        // gives null rather than an older dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        newPin.findViewById(R.id.saveButton).performClick();
        Dialog shown = ShadowDialog.getLatestDialog();
        return shown == before ? null : (AlertDialog) shown;
    }

    /** Clicks a dialog button; appcompat hands the click on through the main looper. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Without idling the main looper, the posted click handler would not have run yet, and
        // preference checks after it would see the old state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void createPinThenUnlockWithIt() {
        Activity newPin = openSecurity(NewPinActivity.class);
        // With no PIN stored, the screen opens straight on the form for a new PIN.
        assertEquals(View.VISIBLE, newPin.findViewById(R.id.newPinHolder).getVisibility());

        // No recovery mail: it asks, and "save anyway" stores the PIN.
        AlertDialog ask = save(newPin, "1234", "1234");
        assertEquals(app.getString(R.string.noRecoveryMailText), text(ask, R.id.alertTitle));
        // Nothing is stored until the dialog is answered.
        assertNull(pref("PIN", R.string.Pin));
        click(ask, AlertDialog.BUTTON_POSITIVE);
        assertEquals("1234", pref("PIN", R.string.Pin));
        assertNull(pref("GOOGLE", R.string.Email));
        assertTrue(newPin.isFinishing());

        // The start's PIN screen: four matching digits open the home screen.
        PinActivity pin = Robolectric.buildActivity(PinActivity.class).setup().get();
        // Only four digits are typed and no enter key is clicked, so the check runs on the fourth
        // digit.
        type(pin, R.id.image_1, R.id.image_2, R.id.image_3, R.id.image_4);
        assertEquals(MainActivity.class.getName(),
                shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pin.isFinishing());
    }

    @Test
    public void changeAndRemovePinFromSettings() {
        prefs("PIN").edit().putString(app.getString(R.string.Pin), "1234").commit();
        prefs("GOOGLE").edit().putString(app.getString(R.string.Email), "me@gmail.com")
                .putString(app.getString(R.string.EmailToSend), "rescue@example.com").commit();

        // Settings asks the PIN first, then opens the options.
        Activity pin = openSecurity(PinActivity.class);
        type(pin, R.id.image_1, R.id.image_2, R.id.image_3, R.id.image_4);
        Activity options = follow(pin, NewPinActivity.class);
        // With a PIN present the chooser is shown, and the recovery field is prefilled from the
        // stored EmailToSend.
        assertEquals(View.VISIBLE, options.findViewById(R.id.chooserHolder).getVisibility());
        assertEquals("rescue@example.com",
                ((EditText) options.findViewById(R.id.recoveryEmail)).getText().toString());

        // Change: the saved recovery mail is kept with the new PIN.
        options.findViewById(R.id.changePinButton).performClick();
        assertEquals(View.VISIBLE, options.findViewById(R.id.newPinHolder).getVisibility());
        // A recovery mail is already stored, so no dialog appears and the PIN is saved at once.
        assertNull(save(options, "5678", "5678"));
        assertEquals("5678", pref("PIN", R.string.Pin));
        assertEquals("me@gmail.com", pref("GOOGLE", R.string.Email));
        assertEquals("rescue@example.com", pref("GOOGLE", R.string.EmailToSend));
        assertTrue(options.isFinishing());

        // Remove, after confirming.
        options = Robolectric.buildActivity(NewPinActivity.class).setup().get();
        options.findViewById(R.id.removePinButton).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.removePinAskText), text(ask, android.R.id.message));
        click(ask, AlertDialog.BUTTON_POSITIVE);
        assertNull(pref("PIN", R.string.Pin));
        // Removing the PIN also drops the recovery account.
        assertNull(pref("GOOGLE", R.string.Email));
        assertTrue(options.isFinishing());
    }

    @Test
    public void pinChecks() {
        // New PIN: too short, then a confirmation that differs; nothing is saved.
        Activity newPin = Robolectric.buildActivity(NewPinActivity.class).setup().get();
        // Three digits are too short; the text is read from the alert's android.R.id.message view.
        assertEquals(app.getString(R.string.pinShortText),
                text(save(newPin, "123", "123"), android.R.id.message));
        assertEquals(app.getString(R.string.pinNotMatchingText),
                text(save(newPin, "1234", "1243"), android.R.id.message));
        assertNull(pref("PIN", R.string.Pin));

        // Unlock: a wrong PIN shows its toast and clears the dots; delete drops the last digit.
        prefs("PIN").edit().putString(app.getString(R.string.Pin), "1234").commit();
        PinActivity pin = Robolectric.buildActivity(PinActivity.class).setup().get();
        // The digits reversed: the fourth one fails the check, shows pinWrongText and resets the
        // entry.
        type(pin, R.id.image_4, R.id.image_3, R.id.image_2, R.id.image_1);
        assertEquals(app.getString(R.string.pinWrongText), ShadowToast.getTextOfLatestToast());
        assertFalse(pin.pin_0_filled || pin.pin_1_filled || pin.pin_2_filled || pin.pin_3_filled);
        assertTrue(pin.tryPin.isEmpty());

        // 1, 2, 9 then delete leaves 1 and 2, so the second dot (index 1) stays filled and the
        // third is empty.
        type(pin, R.id.image_1, R.id.image_2, R.id.image_9, R.id.image_del);
        assertTrue(pin.pin_1_filled);
        assertFalse(pin.pin_2_filled);
        // Adding 3 and 4 makes 1234, which unlocks, proving delete removed only the 9.
        type(pin, R.id.image_3, R.id.image_4);
        assertEquals(MainActivity.class.getName(),
                shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
    }
}
