/*
 * Clicks each link card on the Settings screen and checks the Intent it starts. The store and
 * more-apps links open as views, and share wraps a send of the rate link in a chooser. The
 * feedback and privacy cards start screens that are then built from those Intents and used.
 */
package aleksandar.mydiary;

import aleksandar.mydiary.Promotion.FeedbackActivity;
import aleksandar.mydiary.Promotion.PrivacyPolicyActivity;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity settings;

    /**
     * Returns the Intent the click started, as recorded by Robolectric, or null if none was
     * started.
     */
    private Intent click(int card) {
        settings.findViewById(card).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void linksOpenTheStoreShareFeedbackAndPrivacy() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        Intent rate = click(R.id.rateCard);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(Uri.parse(settings.getString(R.string.rateLink)), rate.getData());
        Intent more = click(R.id.moreAppsCard);
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals(Uri.parse(settings.getString(R.string.moreAppsLink)), more.getData());

        Intent chooser = click(R.id.shareCard);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual share Intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(settings.getString(R.string.rateLink), share.getStringExtra(Intent.EXTRA_TEXT));

        // The screen is built from the Intent the feedback card started, so it gets whatever the
        // card put in it.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, click(R.id.feedbackCard)).setup().get();
        ((EditText) feedback.findViewById(R.id.feedbackText)).setText("Lovely diary");
        feedback.findViewById(R.id.sendButton).performClick();
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Feedback goes to the configured address as a mailto URI, with the typed text as its
        // body.
        assertEquals(Uri.parse("mailto:" + settings.getString(R.string.feedbackMail)), mail.getData());
        assertEquals("Lovely diary", mail.getStringExtra(Intent.EXTRA_TEXT));

        PrivacyPolicyActivity privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class, click(R.id.privacyCard)).setup().get();
        assertEquals(settings.getString(R.string.privacyPolicyText),
                ((TextView) privacy.findViewById(R.id.privacyPolicyText)).getText().toString());
    }
}
