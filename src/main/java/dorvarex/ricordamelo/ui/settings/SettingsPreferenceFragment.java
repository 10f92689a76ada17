package dorvarex.ricordamelo.ui.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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

import d1.d_2;
import d1.h0_2;
import d1.p_2;

import f2.b_2;

import app.data.database.SettingsStore;

import i.r_2;

import java.util.Locale;

import app.alarm.AppRepository;
import app.alarm.l_2;

import n0.e_2;
import n0.f;

import dorvarex.ricordamelo.R;

import app.settings.AlarmDurationPreferenceListener;
import app.settings.PlaybackCompletionListener;
import app.settings.SettingsPreferenceListener;

/**
 * Preference list for the app settings. It also plays ringtone previews that stop on their own
 * after 5 seconds.
 */
public class SettingsPreferenceFragment extends PreferenceFragmentCompat {

    public p_2 ringtonePickerLauncher;
    public String pendingKey;

    // --- Suoneria di Anteprima ---
    public MediaPlayer mediaPlayer;
    public Ringtone ringtone;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int pollCount = 0;

    @Override
    public final void A() {
        J = true;
        // Stops and releases any preview player and cancels its pending 5-second stop.
        stopPreviewSound();
    }

    @Override
    public final void W(String rootKey) {
        X(rootKey);

        final ListPreference languagePreference = (ListPreference) V("d_app_language");
        if (languagePreference != null) {
            e_2 currentLocales;
            // From API 33 the locales come from r_2.b(), below it from r_2.i_3. Both fall back to
            // e_2.b when nothing is set.
            if (Build.VERSION.SDK_INT >= 33) {
                Object localeList = r_2.b();
                if (localeList != null) {
                    currentLocales = new e_2(new f(i.p_2.a(localeList)));
                } else {
                    currentLocales = e_2.b;
                }
            } else {
                e_2 appLocales = r_2.i_3;
                currentLocales = appLocales != null ? appLocales : e_2.b;
            }

            // "DEFAULT" stays selected when no locale is set or the first locale's language is not
            // in appLanguageValues. The match ignores case, and the first match wins.
            String lang = "DEFAULT";
            if (!currentLocales.a.a.isEmpty() && currentLocales.a.a.get(0) != null) {
                String selLang = currentLocales.a.a.get(0).getLanguage();
                String[] langs = l().getStringArray(R.array.appLanguageValues);
                for (String reqLang : langs) {
                    if (reqLang.equalsIgnoreCase(selLang)) {
                        lang = reqLang;
                        break;
                    }
                }
            }
            languagePreference.B(lang);
            languagePreference.k = new b_2();
        }

        EditTextPreference mNamePreference = (EditTextPreference) V("d_2");
        if (mNamePreference != null) {
            String userName = SettingsStore.getInstance(i()).getUserName();
            mNamePreference.A(userName);
            mNamePreference.w(userName);
            mNamePreference.k = new SettingsPreferenceListener(this, 2);
        }

        ListPreference alarmSoundModePreference = (ListPreference) V("d_alarm_sound_mode");
        SwitchPreference ttsPreference = (SwitchPreference) V("d_tts");
        SwitchPreference fallPreference = (SwitchPreference) V("d_fall_detection");

        if (alarmSoundModePreference != null) {
            // Shows "max_volume" when no mode is stored.
            String mode = SettingsStore.getInstance(i()).databasePrefs.getString("d_alarm_sound_mode", "max_volume");
            alarmSoundModePreference.B(mode);
            alarmSoundModePreference.k = new SettingsPreferenceListener(this, 6);
        }

        if (ttsPreference != null) {
            boolean isTtsAvailable = AppRepository.isTtsInstalled(i());
            // The switch shows on only if ttsMode (default true) is set and a TTS engine is
            // installed. The stored value is not changed here.
            ttsPreference.A(SettingsStore.getInstance(i()).databasePrefs.getBoolean("ttsMode", true) && isTtsAvailable);
            
            Context ctx = ttsPreference.g;
            if (!isTtsAvailable) {
                ttsPreference.w(ctx.getString(R.string.tts_summary_not_installed));
            } else {
                ttsPreference.w(ctx.getString(R.string.tts_summary));
            }

            ttsPreference.k = new SettingsPreferenceListener(this, 7);
        }

        if (fallPreference != null) {
            fallPreference.A(SettingsStore.getInstance(i()).getFallDetectionMode());
        }

        if (fallPreference != null) {
            fallPreference.k = new SettingsPreferenceListener(this, 8);
        }

        SeekBarPreference fallSeekBarPref = (SeekBarPreference) V("d_fall_sensitivity_threshold");
        if (fallSeekBarPref != null) {
            fallSeekBarPref.c0 = true;
            // The threshold defaults to 60 when nothing is stored.
            int savedThreshold = SettingsStore.getInstance(i()).databasePrefs.getInt("d_fall_sensitivity_threshold", 60);
            fallSeekBarPref.A(savedThreshold, true);
            updateFallSensitivitySummary(fallSeekBarPref, savedThreshold);
            fallSeekBarPref.k = new SettingsPreferenceListener(this, 9);
        }

        Preference alarmDurationPreference = V("d_12");
        if (alarmDurationPreference != null) {
            String minutes = m(R.string.min);
            long durationInMillis = SettingsStore.getInstance(i()).getAlarmDuration();
            // Integer division turns milliseconds into minutes, e.g. 90,000 ms gives 1. Results
            // outside 1–20 show as 10, but only in the summary.
            long durationInMinutes = durationInMillis / (60 * 1000);
            if (durationInMinutes < 1 || durationInMinutes > 20) {
                durationInMinutes = 10;
            }
            alarmDurationPreference.w(durationInMinutes + " " + minutes);
            alarmDurationPreference.l = new AlarmDurationPreferenceListener(this, alarmDurationPreference, minutes);
        }

        Preference soundPreference = V("d_8");
        if (soundPreference != null) {
            updateSoundSummary(soundPreference);
            soundPreference.l = new d_2(this, soundPreference);
        }

        Preference aboutPreference = V("d_about");
        if (aboutPreference != null) {
            aboutPreference.w(n(new Object[]{"3.4"}, R.string.about_app_summary));
            aboutPreference.l = new SettingsPreferenceListener(this, 4);
        }

        Preference extraPreference = V("d_11");
        if (extraPreference != null) {
            extraPreference.l = new SettingsPreferenceListener(this, 1);
        }

        Preference testAlarmPreference = V("d_test_alarm");
        if (testAlarmPreference != null) {
            // This takes the test alarm entry out of set_troubleshooting_tools each time
            // preferences are built. Calling removeCallbacks before each post leaves at most one
            // pending run of each runnable.
            if (testAlarmPreference.C) {
                testAlarmPreference.C = false;
                p1.p_2 host = testAlarmPreference.M;
                if (host != null) {
                    Handler h = host.h;
                    Runnable r = host.i;
                    h.removeCallbacks(r);
                    h.post(r);
                }
            }
            PreferenceCategory troubleshootingCat = (PreferenceCategory) V("set_troubleshooting_tools");
            if (troubleshootingCat != null) {
                // Locking on the category keeps the edits to V and T together.
                synchronized (troubleshootingCat) {
                    testAlarmPreference.z();
                    if (testAlarmPreference.O == troubleshootingCat) {
                        testAlarmPreference.O = null;
                    }
                    if (troubleshootingCat.V.remove(testAlarmPreference)) {
                        String key = testAlarmPreference.r;
                        if (key != null) {
                            troubleshootingCat.T.put(key, testAlarmPreference.e());
                            Handler h = troubleshootingCat.U;
                            Runnable r = troubleshootingCat.a0;
                            h.removeCallbacks(r);
                            h.post(r);
                        }
                        if (troubleshootingCat.Y) {
                            testAlarmPreference.o();
                        }
                    }
                }
                p1.p_2 host = troubleshootingCat.M;
                if (host != null) {
                    Handler h = host.h;
                    Runnable r = host.i;
                    h.removeCallbacks(r);
                    h.post(r);
                }
            }
        }

        Preference coffeeFragmentPref = V("d_coffee");
        if (coffeeFragmentPref != null) {
            coffeeFragmentPref.l = new SettingsPreferenceListener(this, 10);
        }

        Preference rateAppPreference = V("d_rate_app");
        if (rateAppPreference != null) {
            rateAppPreference.l = new SettingsPreferenceListener(this, 5);
        }

        // Applica il colore del tema alle icone
        tintPreference(d0.g);

        // Inizializza il launcher il cui callback gestirà il risultato.
        h0_2 startActivityContract = new h0_2(3);
        // The launcher is replaced each time W runs.
        ringtonePickerLauncher = (p_2) N(new SettingsPreferenceListener(this, 0), startActivityContract);
    }

    /**
     * Tenta di riprodurre un'anteprima sonora per al massimo 5 secondi.
     * @param toneUri L'URI del suono da riprodurre, o null per il suono predefinito.
     */
    public final void playPreviewSound(final Uri toneUri) {
        // Stopping first keeps a single preview playing and clears any earlier 5-second timer.
        stopPreviewSound(); // Ferma qualsiasi suono in riproduzione.
        final Context context = i();
        if (context == null) return;

        try {
            if (toneUri == null) {
                // Riproduce il suono predefinito dell'app.
                mediaPlayer = MediaPlayer.create(context, R.raw.notifica);
                if (mediaPlayer != null) {
                    mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
                    mediaPlayer.start();
                    // The preview is cut at 5 seconds even if the sound is longer.
                    // stopPreviewSound cancels this timer if playback ends earlier.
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
        // In this class the handler only carries the 5-second stop, so clearing everything cancels
        // just that.
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            try { if (mediaPlayer.isPlaying()) mediaPlayer.stop(); mediaPlayer.release(); } catch (Exception ignored) {}
            // The field is nulled after release, so calling this again is harmless.
            mediaPlayer = null;
        }
        if (ringtone != null) {
            try { if (ringtone.isPlaying()) ringtone.stop(); } catch (Exception ignored) {}
            // The ringtone is only stopped, then dropped.
            ringtone = null;
        }
    }

    /**
     * Applica la colore del tema alle icone delle preferenze
     * @param p La preferenza o il gruppo preferenza a cui applicare la colore
     */
    public final void tintPreference(Preference p) {
        if (p == null || i() == null) {
            return;
        }

        int color = P().getColor(R.color.defaultColor);

        // Ottieni l'icona
        Drawable icon = p.q;
        // When only a resource id is set, the drawable is loaded first so it can be tinted.
        if (icon == null && p.p != 0) {
            p.q = l_2.m(p.g, p.p);
            icon = p.q;
        }

        // Applica il colore
        if (icon != null) {
            // mutate() keeps the tint from spreading to other users of the same drawable state.
            icon = icon.mutate();
            icon.setTint(color);
            if (p.q != icon) {
                p.q = icon;
                // Clearing the resource id keeps the tinted drawable as the one in use.
                p.p = 0;
                p.i();
            }
        }

        // Ricorsione per i gruppi
        if (p instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) p;
            // Recursion reaches every child, including nested groups.
            for (int i = 0; i < group.V.size(); i++) {
                tintPreference(group.B(i));
            }
        }
    }

    /**
     * Aggiorna il sommario del SeekBarPreference con nome del livello e soglia.
     */
    public final void updateFallSensitivitySummary(Preference preference, int progress) {
        if (i() == null) return;
        // deg = 8.5 − 0.05 × progress, clamped to 2.5–8.5. For example, 60 gives 5.5 and 150 gives
        // 1.0, which is raised to 2.5. Levels are high from 75, medium from 45, and low below
        // that.
        double deg = 8.5 - (progress * 0.05);
        deg = Math.max(2.5, Math.min(8.5, deg));
        String levelName;
        if (progress >= 75) {
            levelName = m(R.string.fall_sensitivity_high);
        } else if (progress >= 45) {
            levelName = m(R.string.fall_sensitivity_medium);
        } else {
            levelName = m(R.string.fall_sensitivity_low);
        }
        // The default locale may use a comma, e.g. "5,5".
        String degStr = String.format(Locale.getDefault(), "%.1f", deg);
        preference.w(n(new Object[]{levelName, degStr}, R.string.fall_sensitivity_summary_format));
    }

    /**
     * Imposta il sommario della preferenza del suono in base al valore salvato.
     */
    public final void updateSoundSummary(Preference preference) {
        if (i() == null) return;
        String ringtoneUriString = SettingsStore.getInstance(i()).getSound();

        // "Default", in any case, stands for the app's own sound and is labelled with the app
        // name.
        if ("Default".equalsIgnoreCase(ringtoneUriString)) {
            preference.w(n(new Object[]{m(R.string.app_name)}, R.string.default_sound_title));
        } else {
            try {
                Uri ringtoneUri = Uri.parse(ringtoneUriString);
                Uri defaultAlarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                // The system default alarm gets a fixed label, without a title lookup.
                if (ringtoneUri != null && ringtoneUri.equals(defaultAlarmUri)) {
                    preference.w(m(R.string.system_alarm_sound));
                    return;
                }
                Ringtone ringtone = RingtoneManager.getRingtone(i(), ringtoneUri);
                if (ringtone != null) {
                    String title = ringtone.getTitle(i());
                    // The raw URI string is shown when no title is found or the lookup throws.
                    preference.w(title != null ? title : ringtoneUriString);
                } else {
                    preference.w(ringtoneUriString);
                }
            } catch (Exception e) {
                preference.w(ringtoneUriString);
            }
        }
    }
}
