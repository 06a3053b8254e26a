/*
 * Switches an activity's resources to the language set in the app metadata, and does nothing when
 * no language is set.
 */
package app.feed.db;

import android.app.Activity;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;

import java.util.Locale;

/**
 * Applies the metadata's language (when it names one) to an activity's resources.
 */
public class LocaleHelper {
    public static void applyLocale(Activity activity) {
        ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
        String language = app.metadata.MetadataSetting.Language;
        if (TextUtils.isEmpty(language)) {
            return;
        }
        // The current configuration is copied and only its locale is changed, so other settings
        // stay. The language is read as a BCP 47 tag such as "pt-BR".
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(language));
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }
}
