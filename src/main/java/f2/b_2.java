package f2;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;
import androidx.preference.Preference;

/** Applies the chosen app language; "DEFAULT" returns to the system language. */
public final class b_2 implements Preference.OnPreferenceChangeListener {
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String tag = String.valueOf(newValue);
        AppCompatDelegate.setApplicationLocales("DEFAULT".equals(tag)
                ? LocaleListCompat.getEmptyLocaleList()
                : LocaleListCompat.forLanguageTags(tag));
        return true;
    }
}
