/*
 * Checks that LocaleHelper.wrap returns a context whose resources use the requested language and
 * that it also sets the JVM default locale, which the @After method restores after each test.
 */
package aleksandar.mydiary.Helpers;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {

    /**
     * Read when the test instance is created, before the test body can change the default.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreDefaultLocale() {
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void wrapGivesResourcesInTheAskedLanguage() {
        Context base = RuntimeEnvironment.getApplication();
        Context wrapped = LocaleHelper.wrap(base, "es");

        assertEquals("es",
                wrapped.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // wrap also changes the process-wide default locale, which is why the @After method
        // restores it.
        assertEquals("es", Locale.getDefault().getLanguage());
    }
}
