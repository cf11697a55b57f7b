/*
 * Fills the diary database with known entries, opens the statistics screen from Settings, and
 * checks its counts and most frequent values. It then checks that the figures load again after the
 * screen stops and restarts. Statistics arrive off the main thread, so each check first waits with
 * TestUtil.waitFor on the entry count text. The second test covers an empty diary: an error toast,
 * then normal figures once an entry exists.
 */
package aleksandar.mydiary.Statistics;

import aleksandar.mydiary.Database.DiaryEntry;
import aleksandar.mydiary.DiaryApplication;
import aleksandar.mydiary.R;
import aleksandar.mydiary.SettingsActivity;
import aleksandar.mydiary.TestUtil;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatisticsActivityTest {

    /**
     * Inserts one entry straight into the database; extras sets how many copies of an extra image
     * path the entry gets, so picture counts are easy to predict.
     */
    private static void add(int emotion, int background, int card, int color, String main, int extras) {
        DiaryEntry entry = new DiaryEntry();
        entry.setDescription("entry");
        entry.setDate(new Date());
        entry.setEmotion(emotion);
        entry.setBackground(background);
        entry.setCardBackground(card);
        entry.setColor(color);
        entry.setMainImageUrl(main);
        entry.setExtraImageUrl(new ArrayList<>(Collections.nCopies(extras, "/extra.jpg")));
        DiaryApplication.db.diaryEntryDao().insert(entry);
    }

    @Test
    public void statisticsOfTheEntriesReloadWhenTheScreenReturns() throws Exception {
        // Starts from an empty table, so the counts below come only from these six entries.
        DiaryApplication.db.diaryEntryDao().deleteAll();
        // Emotions 5,5,5,2,2,7 rank as 5, 2, 7; background 3, card 4 and RED each occur three
        // times; pictures are two main images plus 2+1 extras, giving 5.
        add(5, 3, 4, Color.RED, "/a.jpg", 2);
        add(5, 3, 4, Color.RED, "/b.jpg", 0);
        add(5, 1, 4, Color.BLUE, null, 0);
        add(2, 1, 2, Color.BLUE, null, 1);
        add(2, 3, 0, Color.RED, null, 0);
        add(7, 0, 0, Color.GREEN, null, 0);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // comingSoonButton is the Settings control that starts StatisticsActivity.
        settings.findViewById(R.id.comingSoonButton).performClick();
        ActivityController<StatisticsActivity> controller = Robolectric.buildActivity(StatisticsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        final StatisticsActivity stats = controller.get();
        final TextView entries = stats.findViewById(R.id.numberOfEntriesText);
        final TextView pictures = stats.findViewById(R.id.numberOfPicturesText);
        TestUtil.waitFor(() -> entries.getText().toString().equals("6"));
        assertEquals("5", pictures.getText().toString());
        assertEquals(5, stats.emo_1);
        assertEquals(2, stats.emo_2);
        assertEquals(7, stats.emo_3);
        assertEquals(3, stats.bg_1);
        assertEquals(4, stats.cbg_1);
        assertEquals(Color.RED, ((ColorDrawable) stats.findViewById(R.id.colorImageView).getBackground()).getColor());

        // Stopping and restarting the same screen, with one entry added meanwhile, checks that the
        // figures reload instead of keeping the values from creation.
        controller.pause().stop();
        add(1, 1, 1, Color.BLUE, "/c.jpg", 3);
        controller.restart().start().resume();
        TestUtil.waitFor(() -> entries.getText().toString().equals("7"));
        // One more main image and three extras: 5 + 1 + 3 = 9.
        assertEquals("9", pictures.getText().toString());
    }

    @Test
    public void anEmptyDiaryShowsTheErrorUntilEntriesComeBack() throws Exception {
        DiaryApplication.db.diaryEntryDao().deleteAll();
        ActivityController<StatisticsActivity> controller = Robolectric.buildActivity(StatisticsActivity.class).setup();
        final String error = controller.get().getString(R.string.errorTryAgainText);
        // With no entries, the screen shows errorTryAgainText instead of figures.
        TestUtil.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));

        // Cleared so that the null check below means no error toast came after the entry was
        // added.
        ShadowToast.reset();
        controller.pause().stop();
        add(1, 1, 1, Color.BLUE, null, 0);
        controller.restart().start().resume();
        final TextView entries = controller.get().findViewById(R.id.numberOfEntriesText);
        TestUtil.waitFor(() -> entries.getText().toString().equals("1"));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
