package aleksandar.mydiary.Helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * Gives an Activity's base context the app's chosen language (called from attachBaseContext).
 */
public class LocaleHelper {

    /**
     * Returns a Context whose resources use new Locale(language), and makes that locale the
     * process default.
     */
    public static Context wrap(Context base, String language) {
        Locale locale = new Locale(language);
        // This also changes the default locale for the whole process, e.g. for date formatting.
        Locale.setDefault(locale);

        Resources resources = base.getResources();
        // A copy, so on API 17 and up the shared resources keep their own configuration.
        Configuration configuration = new Configuration(resources.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            return base.createConfigurationContext(configuration);
        }
        // Before API 17 there is no configuration context, so the base resources are changed in
        // place.
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return base;
    }
}
