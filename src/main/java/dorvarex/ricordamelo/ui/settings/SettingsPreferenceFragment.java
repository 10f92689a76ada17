/*
 * Builds the preference screen from XML and fills each entry from SettingsStore or the app's
 * locale settings, attaching listeners that are told apart by numeric codes. Sound entries can
 * play a preview through either a MediaPlayer, for the app's own tone, or a Ringtone, for a chosen
 * URI. A main-thread handler stops the preview after five seconds, and it is also stopped on
 * destroy. Rebuilding is done in two steps: refreshSettings empties the screen and
 * populatePreferences runs onCreatePreferences again. After every build, tintPreference walks the
 * whole tree and tints the icons with the theme colour.
 */
package dorvarex.ricordamelo.ui.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import app.settings.SoundPreferenceClickListener;

import app.settings.LanguageChangeListener;

import app.data.database.SettingsStore;

import java.util.Locale;

import app.alarm.AppRepository;

import dorvarex.ricordamelo.R;

import app.settings.AlarmDurationPreferenceListener;
import app.settings.PlaybackCompletionListener;
import app.settings.SettingsPreferenceListener;

public class SettingsPreferenceFragment extends PreferenceFragmentCompat {

    /**
     * Holds the ringtone picker launcher, whose results go to SettingsPreferenceListener with code
     * 0.
     */
    public ActivityResultLauncher<Intent> ringtonePickerLauncher;
    public String pendingKey;

    // --- Suoneria di Anteprima ---
    public MediaPlayer mediaPlayer;
    /**
     * Only one of mediaPlayer and ringtone is in use at a time, because playPreviewSound clears
     * both before starting.
     */
    public Ringtone ringtone;
    /**
     * Bound to the main looper; it carries the five-second stop, and stopPreviewSound removes
     * every callback on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int pollCount = 0;

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Stops the preview and releases the player so no sound outlives the fragment.
        stopPreviewSound();
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);

        final ListPreference languagePreference = (ListPreference) findPreference("d_app_language");
        if (languagePreference != null) {
            // An empty list when no app language is set.
            LocaleListCompat currentLocales = AppCompatDelegate.getApplicationLocales();

            // Stays "DEFAULT" when no app locale is set or its language matches none of
            // appLanguageValues.
            String lang = "DEFAULT";
            if (!currentLocales.isEmpty() && currentLocales.get(0) != null) {
                String selLang = currentLocales.get(0).getLanguage();
                String[] langs = getResources().getStringArray(R.array.appLanguageValues);
                for (String reqLang : langs) {
                    // The match ignores case, e.g. a locale language "it" matches an entry "IT",
                    // and the entry's own spelling is stored so setValue hits a list value
                    // exactly.
                    if (reqLang.equalsIgnoreCase(selLang)) {
                        lang = reqLang;
                        break;
                    }
                }
            }
            languagePreference.setValue(lang);
            languagePreference.setOnPreferenceChangeListener(new LanguageChangeListener());
        }

        EditTextPreference mNamePreference = (EditTextPreference) findPreference("d_2");
        if (mNamePreference != null) {
            // The stored name is used both as the editable text and as the visible summary.
            String userName = SettingsStore.getInstance(getContext()).getUserName();
            mNamePreference.setText(userName);
            mNamePreference.setSummary(userName);
            mNamePreference.setOnPreferenceChangeListener(new SettingsPreferenceListener(this, 2));
        }

        ListPreference alarmSoundModePreference = (ListPreference) findPreference("d_alarm_sound_mode");
        SwitchPreference ttsPreference = (SwitchPreference) findPreference("d_tts");
        SwitchPreference fallPreference = (SwitchPreference) findPreference("d_fall_detection");

        if (alarmSoundModePreference != null) {
            // This reads the raw preferences and falls back to "max_volume" when no mode has been
            // saved.
            String mode = SettingsStore.getInstance(getContext()).databasePrefs.getString("d_alarm_sound_mode", "max_volume");
            alarmSoundModePreference.setValue(mode);
            alarmSoundModePreference.setOnPreferenceChangeListener(new SettingsPreferenceListener(this, 6));
        }

        if (ttsPreference != null) {
            boolean isTtsAvailable = AppRepository.isTtsInstalled(getContext());
            // The switch is on only if ttsMode, true by default, is set and a TTS engine is
            // installed, so without an engine it shows off whatever was stored.
            ttsPreference.setChecked(SettingsStore.getInstance(getContext()).databasePrefs.getBoolean("ttsMode", true) && isTtsAvailable);
            
            Context ctx = ttsPreference.getContext();
            if (!isTtsAvailable) {
                ttsPreference.setSummary(ctx.getString(R.string.tts_summary_not_installed));
            } else {
                ttsPreference.setSummary(ctx.getString(R.string.tts_summary));
            }

            ttsPreference.setOnPreferenceChangeListener(new SettingsPreferenceListener(this, 7));
        }

        if (fallPreference != null) {
            // Restores the saved fall-detection state before the change listener is attached
            // below.
            fallPreference.setChecked(SettingsStore.getInstance(getContext()).getFallDetectionMode());
        }

        if (fallPreference != null) {
            fallPreference.setOnPreferenceChangeListener(new SettingsPreferenceListener(this, 8));
        }

        SeekBarPreference fallSeekBarPref = (SeekBarPreference) findPreference("d_fall_sensitivity_threshold");
        if (fallSeekBarPref != null) {
            // With continuous updates the change listener fires while the bar is being dragged, so
            // the summary follows the thumb.
            fallSeekBarPref.setUpdatesContinuously(true);
            // Falls back to 60 when nothing is saved, which reads as medium with a threshold of
            // 5.5.
            int savedThreshold = SettingsStore.getInstance(getContext()).databasePrefs.getInt("d_fall_sensitivity_threshold", 60);
            fallSeekBarPref.setValue(savedThreshold);
            updateFallSensitivitySummary(fallSeekBarPref, savedThreshold);
            fallSeekBarPref.setOnPreferenceChangeListener(new SettingsPreferenceListener(this, 9));
        }

        Preference alarmDurationPreference = findPreference("d_12");
        if (alarmDurationPreference != null) {
            String minutes = getString(R.string.min);
            long durationInMillis = SettingsStore.getInstance(getContext()).getAlarmDuration();
            // Integer division turns milliseconds into whole minutes, e.g. 150000 ms gives 2; any
            // value outside 1 to 20, including 0, is shown as 10.
            long durationInMinutes = durationInMillis / (60 * 1000);
            if (durationInMinutes < 1 || durationInMinutes > 20) {
                durationInMinutes = 10;
            }
            alarmDurationPreference.setSummary(durationInMinutes + " " + minutes);
            alarmDurationPreference.setOnPreferenceClickListener(new AlarmDurationPreferenceListener(this, alarmDurationPreference, minutes));
        }

        Preference soundPreference = findPreference("d_8");
        if (soundPreference != null) {
            updateSoundSummary(soundPreference);
            soundPreference.setOnPreferenceClickListener(new SoundPreferenceClickListener(this, soundPreference));
        }

        Preference aboutPreference = findPreference("d_about");
        if (aboutPreference != null) {
            // The version text "3.4" is inserted into the about summary's format string.
            aboutPreference.setSummary(getString(R.string.about_app_summary, "3.4"));
            aboutPreference.setOnPreferenceClickListener(new SettingsPreferenceListener(this, 4));
        }

        Preference extraPreference = findPreference("d_11");
        if (extraPreference != null) {
            extraPreference.setOnPreferenceClickListener(new SettingsPreferenceListener(this, 1));
        }

        Preference testAlarmPreference = findPreference("d_test_alarm");
        if (testAlarmPreference != null) {
            // This takes the test alarm entry out of set_troubleshooting_tools each time
            // preferences are built.
            testAlarmPreference.setVisible(false);
            PreferenceCategory troubleshootingCat = (PreferenceCategory) findPreference("set_troubleshooting_tools");
            if (troubleshootingCat != null) {
                // The entry is both hidden and removed from its category, so it stays out even
                // when the screen is rebuilt.
                troubleshootingCat.removePreference(testAlarmPreference);
            }
        }

        Preference coffeeFragmentPref = findPreference("d_coffee");
        if (coffeeFragmentPref != null) {
            coffeeFragmentPref.setOnPreferenceClickListener(new SettingsPreferenceListener(this, 10));
        }

        Preference rateAppPreference = findPreference("d_rate_app");
        if (rateAppPreference != null) {
            rateAppPreference.setOnPreferenceClickListener(new SettingsPreferenceListener(this, 5));
        }

        // Applica il colore del tema alle icone
        tintPreference(getPreferenceScreen());

        // Inizializza il launcher il cui callback gestirà il risultato.
        ActivityResultContracts.StartActivityForResult startActivityContract = new ActivityResultContracts.StartActivityForResult();
        // The launcher can only be registered while the fragment is being created, so a rebuilt
        // screen keeps the first one.
        if (ringtonePickerLauncher == null) {
            ringtonePickerLauncher = registerForActivityResult(startActivityContract, new SettingsPreferenceListener(this, 0));
        }
    }

    /** Empties the screen before populatePreferences builds it again. */
    public final void refreshSettings(Object unused) {
        if (getPreferenceScreen() != null) {
            // Clearing all preferences leaves an empty screen ready for populatePreferences.
            getPreferenceScreen().removeAll();
        }
    }

    /** Builds the preference screen again, e.g. after developer mode changed. */
    public final void populatePreferences(Object unused) {
        // Running the full build again re-reads every value and reattaches listeners, while the
        // existing ringtone launcher is kept.
        onCreatePreferences(null, null);
    }

    /**
     * Tenta di riprodurre un'anteprima sonora per al massimo 5 secondi.
     * @param toneUri L'URI del suono da riprodurre, o null per il suono predefinito.
     */
    public final void playPreviewSound(final Uri toneUri) {
        // Stopping first also removes the pending stop of an earlier preview, so it cannot cut off
        // this one.
        stopPreviewSound(); // Ferma qualsiasi suono in riproduzione.
        final Context context = getContext();
        if (context == null) return;

        try {
            if (toneUri == null) {
                // Riproduce il suono predefinito dell'app.
                mediaPlayer = MediaPlayer.create(context, R.raw.notifica);
                if (mediaPlayer != null) {
                    mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
                    mediaPlayer.start();
                    // The preview is capped at 5000 ms; PlaybackCompletionListener receives the
                    // end of a shorter sound.
                    handler.postDelayed(this::stopPreviewSound, 5000);
                }
            } else {
                ringtone = RingtoneManager.getRingtone(context, toneUri);
                if (ringtone != null) {
                    ringtone.play();
                    handler.postDelayed(this::stopPreviewSound, 5000);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * --- Pulizia Suono di Anteprima ---
     * Ferma e rilascia le risorse dei player per liberare memoria.
     */
    public final void stopPreviewSound() {
        // Passing null removes all pending callbacks and messages, including the delayed
        // five-second stop.
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            // stop is called only while playing, release follows, and the field is cleared, so a
            // second call does nothing.
            try { if (mediaPlayer.isPlaying()) mediaPlayer.stop(); mediaPlayer.release(); } catch (Exception ignored) {}
            mediaPlayer = null;
        }
        if (ringtone != null) {
            // A Ringtone has no release step, so dropping the reference after stopping is enough.
            try { if (ringtone.isPlaying()) ringtone.stop(); } catch (Exception ignored) {}
            ringtone = null;
        }
    }

    /**
     * Applica la colore del tema alle icone delle preferenze
     * @param p La preferenza o il gruppo preferenza a cui applicare la colore
     */
    public final void tintPreference(Preference p) {
        if (p == null || getContext() == null) {
            return;
        }

        // Every icon in the tree gets the same default accent colour.
        int color = requireContext().getColor(R.color.defaultColor);

        // Ottieni l'icona
        // getIcon loads the drawable when only a resource id is set, so it can be tinted.
        Drawable icon = p.getIcon();

        // Applica il colore
        if (icon != null) {
            // mutate gives this preference its own drawable state, so the tint does not change
            // other users of the same icon resource.
            icon = icon.mutate();
            icon.setTint(color);
            // Setting the drawable clears the resource id, so the tinted one stays in use.
            p.setIcon(icon);
        }

        // Ricorsione per i gruppi
        if (p instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) p;
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                // The recursion descends from the screen into categories and their entries,
                // reaching icons at every depth.
                tintPreference(group.getPreference(i));
            }
        }
    }

    /**
     * Aggiorna il sommario del SeekBarPreference con nome del livello e soglia.
     */
    public final void updateFallSensitivitySummary(Preference preference, int progress) {
        if (getContext() == null) return;
        // Each step of progress lowers the threshold by 0.05, e.g. 60 gives 5.5 and 0 gives 8.5;
        // the clamp holds values between 2.5 and 8.5, so progress at or above 120 gives 2.5.
        double deg = 8.5 - (progress * 0.05);
        deg = Math.max(2.5, Math.min(8.5, deg));
        String levelName;
        // The levels are high from 75 up, medium from 45 to 74 and low below 45.
        if (progress >= 75) {
            levelName = getString(R.string.fall_sensitivity_high);
        } else if (progress >= 45) {
            levelName = getString(R.string.fall_sensitivity_medium);
        } else {
            levelName = getString(R.string.fall_sensitivity_low);
        }
        // The default locale sets the decimal mark, so 5.5 may be printed as "5,5".
        String degStr = String.format(Locale.getDefault(), "%.1f", deg);
        preference.setSummary(getString(R.string.fall_sensitivity_summary_format, levelName, degStr));
    }

    /**
     * Imposta il sommario della preferenza del suono in base al valore salvato.
     */
    public final void updateSoundSummary(Preference preference) {
        if (getContext() == null) return;
        String ringtoneUriString = SettingsStore.getInstance(getContext()).getSound();

        // A stored "Default", in any case, stands for the app's own sound, and the app name is put
        // into its label.
        if ("Default".equalsIgnoreCase(ringtoneUriString)) {
            preference.setSummary(getString(R.string.default_sound_title, getString(R.string.app_name)));
        } else {
            try {
                Uri ringtoneUri = Uri.parse(ringtoneUriString);
                Uri defaultAlarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                // A URI equal to the system default alarm gets a generic label instead of a title
                // lookup.
                if (ringtoneUri != null && ringtoneUri.equals(defaultAlarmUri)) {
                    preference.setSummary(getString(R.string.system_alarm_sound));
                    return;
                }
                Ringtone ringtone = RingtoneManager.getRingtone(getContext(), ringtoneUri);
                if (ringtone != null) {
                    String title = ringtone.getTitle(getContext());
                    // When the ringtone has no title, the raw URI string is shown instead.
                    preference.setSummary(title != null ? title : ringtoneUriString);
                } else {
                    preference.setSummary(ringtoneUriString);
                }
            } catch (Exception e) {
                // If parsing or the lookup throws, the summary falls back to the stored string.
                preference.setSummary(ringtoneUriString);
            }
        }
    }
}
