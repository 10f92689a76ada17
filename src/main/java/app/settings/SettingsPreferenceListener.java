package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.preference.Preference;

import app.config.Config;
import app.data.database.SettingsStore;
import app.ntfy.NtfyManager;
import app.sos.SosNotifier;
import app.sos.util.SosUtils;
import app.util.FileUtils;
import app.util.callbacks.AppDialogBuilder;
import app.util.callbacks.ClickAction;

import d1.o0_2;

import i.e_2;

import p1.i_2;
import p1.j;

import dorvarex.ricordamelo.PillSOS;
import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.services.ProtectionService;
import dorvarex.ricordamelo.ui.rateme.RateMeDialogFragment;
import dorvarex.ricordamelo.ui.settings.SettingsPreferenceFragment;

/**
 * One class serving several callbacks. switching_field, fixed at construction, selects the
 * behaviour inside each callback.
 */
public final class SettingsPreferenceListener implements e.b_2, j, i_2, ClickAction {
    public final int switching_field;
    public final SettingsPreferenceFragment fragment;

    public SettingsPreferenceListener(SettingsPreferenceFragment settingsPreferenceFragment, int i) {
        this.switching_field = i;
        this.fragment = settingsPreferenceFragment;
    }

    @Override // p1.j
    public boolean b(Preference preference) {
        int i = this.switching_field;
        switch (i) {
            case 1:
                FileUtils.exportLogs(this.fragment.i());
                return true;
            // Tap counter for the About entry. Taps 1 to 6 open the About dialog. The seventh
            // resets pollCount to 0, flips developer_mode, and rebuilds the preference screen.
            case 4: {
                SettingsPreferenceFragment settingsPreferenceFragment2 = this.fragment;
                Context context = settingsPreferenceFragment2.i();
                if (context != null) {
                    // Seven taps toggle developer mode
                    if (++settingsPreferenceFragment2.pollCount >= 7) {
                        settingsPreferenceFragment2.pollCount = 0;
                        boolean z = SettingsStore.getInstance(context).databasePrefs.getBoolean("developer_mode", false);
                        SettingsStore.getInstance(context).databasePrefs.edit().putBoolean("developer_mode", !z).apply();
                        Toast.makeText(context, !z ? "Developer mode enabled! Test Alarm is now visible." : "Developer mode disabled!", 0).show();
                        settingsPreferenceFragment2.refreshSettings(null);
                        settingsPreferenceFragment2.populatePreferences(null);
                    } else {
                        // The version text "3.4" is formatted into the dialog body.
                        String format = settingsPreferenceFragment2.n(new Object[]{"3.4"}, R.string.about_app_dialog_body);
                        y2.b_2 dialog = new y2.b_2(context);
                        e_2 params = (e_2) dialog.h;
                        dialog.d(R.string.about_app_title);
                        params.c = R.drawable.baseline_info_24;
                        params.g = format;
                        params.h = params.a.getText(R.string.btn_close);
                        params.i = null;
                        // Case 0 of DialogActionListener opens the privacy policy.
                        DialogActionListener dialogActionListener = new DialogActionListener(settingsPreferenceFragment2, 0);
                        params.l = params.a.getText(R.string.privacy_policy_title);
                        params.m = dialogActionListener;
                        dialog.b().show();
                    }
                }
                return true;
            }
            case 5: {
                SettingsPreferenceFragment settingsPreferenceFragment = this.fragment;
                if (settingsPreferenceFragment.g() != null) {
                    o0_2 fragmentManager = settingsPreferenceFragment.g().m();
                    // The rate dialog is shown only when the tag lookup returns null and N() is
                    // false, so repeated taps cannot stack dialogs.
                    if (fragmentManager.D("RateMeDialogFragment") == null && !fragmentManager.N()) {
                        new RateMeDialogFragment().a0(fragmentManager, "RateMeDialogFragment");
                    }
                }
                return true;
            }
            // Any other switching_field opens the donation page. If no activity can handle the
            // VIEW intent, a toast is shown instead. The click is always reported as handled.
            default: {
                SettingsPreferenceFragment settingsPreferenceFragment = this.fragment;
                try {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://buymeacoffee.com/exampleuser"));
                    settingsPreferenceFragment.U(intent);
                } catch (Exception unused) {
                    Toast.makeText(settingsPreferenceFragment.i(), "Impossibile aprire il browser", 0).show();
                }
                return true;
            }
        }
    }

    @Override // e.b_2
    public void c(Object obj) {
        e.a_2 activityResult = (e.a_2) obj;
        // -1 is Activity.RESULT_OK, so a cancelled picker changes nothing.
        if (activityResult.g == -1) {
            Intent intent = activityResult.h;
            if (intent != null) {
                Uri uri = (Uri) intent.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
                SettingsPreferenceFragment settingsPreferenceFragment = this.fragment;
                Preference findPreference = settingsPreferenceFragment.V("d_8");
                // A null picked URI is stored as the literal "Default", the same marker
                // RingtoneChoiceListener uses.
                if (uri != null) {
                    settingsPreferenceFragment.pendingKey = uri.toString();
                } else {
                    settingsPreferenceFragment.pendingKey = "Default";
                }
                SettingsStore.getInstance(settingsPreferenceFragment.i()).setSound(settingsPreferenceFragment.pendingKey);
                // The summary is refreshed only when the "d_8" preference exists on this screen.
                if (findPreference != null) {
                    settingsPreferenceFragment.updateSoundSummary(findPreference);
                }
            }
        }
    }

    @Override // p1.i_2
    public boolean a(Preference preference, Object obj) {
        int i = this.switching_field;
        SettingsPreferenceFragment settingsPreferenceFragment = this.fragment;
        switch (i) {
            case 2: {
                String obj2;
                // A null value is stored as "". Otherwise surrounding whitespace is trimmed before
                // saving and sending.
                if (obj != null) {
                    obj2 = obj.toString().trim();
                } else {
                    obj2 = "";
                }
                SharedPreferences.Editor edit = SettingsStore.getInstance(settingsPreferenceFragment.i()).personalPrefs.edit();
                edit.putString("name", obj2);
                edit.apply();
                // The summary is read back from the store rather than taken from the typed value.
                preference.w(SettingsStore.getInstance(settingsPreferenceFragment.i()).getName());
                NtfyManager.sendNameUpdate(settingsPreferenceFragment.i(), obj2);
                Context context = settingsPreferenceFragment.i();
                context.getString(android.R.string.ok);
                context.getString(R.string.dialog_cancel);
                break;
            }
            case 6: {
                SettingsStore settingsStore3 = SettingsStore.getInstance(settingsPreferenceFragment.i());
                // The new value must be a String; any other type throws ClassCastException.
                String mode = (String) obj;
                SharedPreferences.Editor edit2 = settingsStore3.databasePrefs.edit();
                edit2.putString("d_alarm_sound_mode", mode);
                edit2.apply();
                break;
            }
            case 7: {
                boolean booleanValue = (Boolean) obj;
                // Enabling is refused in non-review builds. The dialog offers the TTS settings,
                // and returning false leaves both the switch and the stored ttsMode unchanged.
                if (booleanValue && !Config.isReviewVersion(settingsPreferenceFragment.i())) {
                    Context context2 = settingsPreferenceFragment.i();
                    if (context2 != null) {
                        y2.b_2 dialogBuilder = new y2.b_2(context2);
                        e_2 params = (e_2) dialogBuilder.h;
                        dialogBuilder.d(R.string.tts_dialog_missing_title);
                        params.c = R.drawable.ic_record_voice_over_24;
                        params.g = params.a.getText(R.string.tts_dialog_missing_desc);
                        DialogActionListener dialogActionListener2 = new DialogActionListener(settingsPreferenceFragment, 2);
                        params.h = params.a.getText(R.string.tts_dialog_open_settings);
                        params.i = dialogActionListener2;
                        params.j = params.a.getText(android.R.string.cancel);
                        params.k = null;
                        dialogBuilder.b().show();
                    }
                    return false;
                }
                SharedPreferences.Editor edit3 = SettingsStore.getInstance(settingsPreferenceFragment.i()).databasePrefs.edit();
                edit3.putBoolean("ttsMode", booleanValue);
                edit3.apply();
                if (booleanValue) {
                    PillSOS.getInstance(settingsPreferenceFragment.i());
                }
                return true;
            }
            case 8: {
                boolean booleanValue2 = (Boolean) obj;
                SharedPreferences.Editor edit4 = SettingsStore.getInstance(settingsPreferenceFragment.i()).databasePrefs.edit();
                // The flag is stored and the service re-synced before the checks below, so the
                // switch stays on even when a dialog is shown.
                edit4.putBoolean("fallDetectionMode", booleanValue2);
                edit4.apply();
                ProtectionService.syncService(settingsPreferenceFragment.i());
                if (booleanValue2 && settingsPreferenceFragment.i() != null) {
                    Context context3 = settingsPreferenceFragment.i();
                    // The overlay permission is checked first. The no-contacts dialog appears only
                    // when the permission is already granted.
                    if (context3 == null ? false : !Settings.canDrawOverlays(context3)) {
                        AppDialogBuilder builder = new AppDialogBuilder(settingsPreferenceFragment.i(), 3);
                        builder.setTitle(settingsPreferenceFragment.m(R.string.overlay_permission_dialog_title));
                        builder.setMessage(settingsPreferenceFragment.m(R.string.overlay_permission_dialog_message));
                        builder.positiveText = settingsPreferenceFragment.m(R.string.overlay_permission_enable_btn);
                        builder.negativeText = settingsPreferenceFragment.m(R.string.dialog_cancel);
                        builder.forceStacked = true;
                        builder.positiveListener = new SettingsPreferenceListener(settingsPreferenceFragment, 3);
                        builder.show();
                    } else if (!SosUtils.hasStoredContacts(settingsPreferenceFragment.i())) {
                        AppDialogBuilder builder2 = new AppDialogBuilder(settingsPreferenceFragment.i(), 4);
                        builder2.setTitle(settingsPreferenceFragment.m(R.string.fall_detection_no_contacts_dialog_title));
                        builder2.setMessage(settingsPreferenceFragment.m(R.string.fall_detection_no_contacts_dialog_message));
                        builder2.show();
                    }
                }
                return true;
            }
            default: {
                // The default case expects an Integer threshold. It is stored, then shown through
                // updateFallSensitivitySummary.
                int intValue = (Integer) obj;
                SharedPreferences.Editor edit5 = SettingsStore.getInstance(settingsPreferenceFragment.i()).databasePrefs.edit();
                edit5.putInt("d_fall_sensitivity_threshold", intValue);
                edit5.apply();
                settingsPreferenceFragment.updateFallSensitivitySummary(preference, intValue);
                break;
            }
        }
        return true;
    }

    @Override // app.util.callbacks.ClickAction
    public void refreshDisplay() {
        SosNotifier.notifyUpdated(this.fragment.i());
    }
}
