/*
 * One Robolectric test that opens the language list from Settings, picks the second language and
 * follows the restart into a new MainActivity, then checks its texts in Spanish. The default
 * Locale is saved when the test object is built and restored after each test, because
 * LocaleHelper.wrap changes the process default and would otherwise leak into later tests.
 */
package aleksandar.mydiary.Customization;

import aleksandar.mydiary.MainActivity;
import aleksandar.mydiary.R;
import aleksandar.mydiary.SettingsActivity;
import aleksandar.mydiary.TestUtil;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanguagesActivityTest {

    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreDefaultLocale() {
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void choosingALanguageBringsTheAppBackInIt() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.languagesCard).performClick();
        LanguagesActivity languages = Robolectric.buildActivity(LanguagesActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();

        RecyclerView list = languages.findViewById(R.id.recycler_view);
        // Three languages are listed; with no language saved, row 0 carries the check mark and row
        // 1 does not.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, TestUtil.row(list, 0).findViewById(R.id.checkedImage).getVisibility());
        assertEquals(View.INVISIBLE, TestUtil.row(list, 1).findViewById(R.id.checkedImage).getVisibility());

        // Row 1 is "es" in languagesProgrammer, so this tap saves a new language and triggers the
        // restart.
        TestUtil.row(list, 1).findViewById(R.id.card_view).performClick();
        assertEquals("es", languages.getSharedPreferences("Locale", 0).getString("Language", null));
        // Settings is finishing as well, so the old screens are gone before the new MainActivity
        // starts.
        assertTrue(settings.isFinishing());
        assertTrue(languages.isFinishing());
        Intent next = shadowOf(languages).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Built from the restart intent, so attachBaseContext reads "es" and both the home button
        // and the sort dialog take their text from the Spanish resources.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Inicio", ((TextView) home.findViewById(R.id.homeButton)).getText().toString());
        home.findViewById(R.id.sortButton).performClick();
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Más recientes primero", sort.getListView().getItemAtPosition(0));
    }
}
