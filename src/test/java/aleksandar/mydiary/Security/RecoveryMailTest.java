/*
 * Checks the recovery mail that NewPinActivity stores with a PIN and that PinActivity uses when
 * the PIN is forgotten. The account picker is driven by hand: permission results and the chooser's
 * answer are fed back to the Activity, while PinTest's static helpers open screens, save the form
 * and read the PIN and GOOGLE preferences. The mail test waits on a toast with TestUtil.waitFor,
 * then parses the one message file left in the app's outbox folder.
 */
package aleksandar.mydiary.Security;

import aleksandar.mydiary.R;
import aleksandar.mydiary.TestUtil;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import static aleksandar.mydiary.Security.PinTest.pref;
import static aleksandar.mydiary.Security.PinTest.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecoveryMailTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Hands the account chooser the screen opened back with the account picked. */
    private static void answerChooser(Activity screen, String account) {
        // Takes the recorded start-for-result, checks that it is the account picker, and returns
        // RESULT_OK with the picked name under KEY_ACCOUNT_NAME.
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(NewPinActivity.REQUEST_ACCOUNT_PICKER, chooser.requestCode);
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
    }

    @Test
    public void recoveryMailFromTheAccountChooser() {
        Activity screen = PinTest.openSecurity(NewPinActivity.class);
        EditText mail = screen.findViewById(R.id.recoveryEmail);

        // The first click asks for GET_ACCOUNTS; granting it opens the chooser.
        screen.findViewById(R.id.addRecovery).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.GET_ACCOUNTS}, ask.requestedPermissions);
        // Taking this recorded start here, under the same code as the permission request, leaves
        // the account chooser as the next one for answerChooser.
        assertEquals(ask.requestCode, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        // Robolectric does not answer the request itself, so the grant is set and the result is
        // delivered to the screen by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        answerChooser(screen, "me@gmail.com");
        assertEquals("me@gmail.com", mail.getText().toString());
        // With an account set, the add button hides and the remove button shows.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.removeRecovery).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.addRecovery).getVisibility());

        // Remove clears it; saving then asks about the missing recovery mail.
        screen.findViewById(R.id.removeRecovery).performClick();
        assertEquals("", mail.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.addRecovery).getVisibility());
        // The field is empty again, so saving asks about the missing recovery mail.
        AlertDialog dialog = PinTest.save(screen, "1234", "1234");
        assertEquals(app.getString(R.string.noRecoveryMailText), PinTest.text(dialog, R.id.alertTitle));
        // Dismissed without an answer, so nothing is saved and the form stays open.
        dialog.dismiss();

        // Picked again (permission held now) and edited: both are saved with the PIN.
        screen.findViewById(R.id.addRecovery).performClick();
        // With the permission now held, the click above went straight to the chooser.
        answerChooser(screen, "other@gmail.com");
        assertEquals("other@gmail.com", mail.getText().toString());
        // Editing the field changes only the address to send to; the picked account is still saved
        // as Email.
        mail.setText("rescue@example.com");
        assertNull(PinTest.save(screen, "1234", "1234"));
        assertEquals("1234", pref("PIN", R.string.Pin));
        assertEquals("other@gmail.com", pref("GOOGLE", R.string.Email));
        assertEquals("rescue@example.com", pref("GOOGLE", R.string.EmailToSend));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void forgottenPinIsMailedToTheRecoveryAddress() throws Exception {
        // The mail body is later compared with this stored PIN.
        prefs("PIN").edit().putString(app.getString(R.string.Pin), "4821").commit();
        prefs("GOOGLE").edit().putString(app.getString(R.string.Email), "me@gmail.com")
                .putString(app.getString(R.string.EmailToSend), "rescue@example.com").commit();
        PinActivity pin = Robolectric.buildActivity(PinActivity.class).setup().get();

        pin.findViewById(R.id.image_enter).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.pinSendToMail), PinTest.text(ask, android.R.id.message));
        PinTest.click(ask, AlertDialog.BUTTON_POSITIVE);
        String sent = app.getString(R.string.sendCompleteText);
        // Sending runs off the main thread, so the test polls until the completion toast appears.
        TestUtil.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));

        // The message is expected as exactly one file in the outbox folder and is parsed back as
        // MIME.
        File[] outbox = new File(app.getFilesDir(), "outbox").listFiles();
        assertEquals(1, outbox.length);
        MimeMessage mail;
        try (InputStream in = new FileInputStream(outbox[0])) {
            mail = new MimeMessage(Session.getInstance(new Properties()), in);
        }
        // To is the recovery address, From the picked account, and the body is the PIN itself.
        assertArrayEquals(new InternetAddress[] {new InternetAddress("rescue@example.com")},
                mail.getRecipients(Message.RecipientType.TO));
        assertArrayEquals(new InternetAddress[] {new InternetAddress("me@gmail.com")}, mail.getFrom());
        assertEquals(app.getString(R.string.subjectForPinRecovery), mail.getSubject());
        assertEquals("4821", mail.getContent());
    }

    @Test
    public void mailAddressCheck() {
        assertTrue(NewPinActivity.isEmailValid("rescue.me-now@mail.example.com"));
        // Refused cases: empty, no at sign, a domain without a dot, a space, a one-letter ending
        // and an empty local part.
        for (String bad : new String[] {"", "rescue", "rescue@example", "res cue@example.com",
                "rescue@example.c", "@example.com"}) {
            // The bad value is the failure message, so a failure names the case that passed.
            assertFalse(bad, NewPinActivity.isEmailValid(bad));
        }

        // A recovery account with an invalid address to send to is refused on save.
        prefs("GOOGLE").edit().putString(app.getString(R.string.Email), "me@gmail.com")
                .putString(app.getString(R.string.EmailToSend), "rescue@example").commit();
        // The stored send-to address has no dot in its domain, so the save is refused with
        // recoveryMailNotValidText.
        Activity screen = Robolectric.buildActivity(NewPinActivity.class).setup().get();
        Dialog dialog = PinTest.save(screen, "1234", "1234");
        assertEquals(app.getString(R.string.recoveryMailNotValidText), PinTest.text(dialog, R.id.alertTitle));
        // The refusal leaves the PIN unsaved.
        assertNull(pref("PIN", R.string.Pin));
    }
}
