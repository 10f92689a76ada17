/*
 * Switches the app's locales when the language preference changes.
 */
package app.settings;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.preference.Preference;

/** Applies the chosen app language; "DEFAULT" returns to the system language. */
public final class LanguageChangeListener implements Preference.OnPreferenceChangeListener {
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String tag = String.valueOf(newValue);
        // An empty locale list clears the per-app setting, so the system language applies; any
        // other value is read as BCP 47 language tags.
        AppCompatDelegate.setApplicationLocales("DEFAULT".equals(tag)
                ? LocaleListCompat.getEmptyLocaleList()
                : LocaleListCompat.forLanguageTags(tag));
        return true;
    }
}
