package app.settings;

import android.app.Activity;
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
import app.sos.alert.SosNotifier;
import app.sos.util.SosUtils;
import app.util.files.FileUtils;
import app.util.callbacks.AppDialogBuilder;
import app.util.callbacks.ClickAction;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import dorvarex.ricordamelo.PillSOS;
import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.services.ProtectionService;
import dorvarex.ricordamelo.ui.rateme.RateMeDialogFragment;
import dorvarex.ricordamelo.ui.settings.SettingsPreferenceFragment;

/**
 * One class serving several callbacks. switching_field, fixed at construction, selects the
 * behaviour inside each callback.
 */
public final class SettingsPreferenceListener implements ActivityResultCallback<ActivityResult>, Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, ClickAction {
    public final int switching_field;
    public final SettingsPreferenceFragment fragment;

    public SettingsPreferenceListener(SettingsPreferenceFragment settingsPreferenceFragment, int i) {
        this.switching_field = i;
        this.fragment = settingsPreferenceFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        int i = this.switching_field;
        switch (i) {
            case 1:
                FileUtils.exportLogs(this.fragment.getContext());
                return true;
            // Tap counter for the About entry. Taps 1 to 6 open the About dialog. The seventh
            // resets pollCount to 0, flips developer_mode, and rebuilds the preference screen.
            case 4: {
                SettingsPreferenceFragment settingsPreferenceFragment2 = this.fragment;
                Context context = settingsPreferenceFragment2.getContext();
                if (context != null) {
                    // Seven taps toggle developer mode
                    if (++settingsPreferenceFragment2.pollCount >= 7) {
                        settingsPreferenceFragment2.pollCount = 0;
                        boolean z = SettingsStore.getInstance(context).databasePrefs.getBoolean("developer_mode", false);
                        SettingsStore.getInstance(context).databasePrefs.edit().putBoolean("developer_mode", !z).apply();
                        Toast.makeText(context, !z ? "Developer mode enabled! Test Alarm is now visible." : "Developer mode disabled!", Toast.LENGTH_SHORT).show();
                        settingsPreferenceFragment2.refreshSettings(null);
                        settingsPreferenceFragment2.populatePreferences(null);
                    } else {
                        // The version text "3.4" is formatted into the dialog body.
                        String format = settingsPreferenceFragment2.getString(R.string.about_app_dialog_body, "3.4");
                        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
                        dialog.setTitle(R.string.about_app_title);
                        dialog.setIcon(R.drawable.baseline_info_24);
                        dialog.setMessage(format);
                        dialog.setPositiveButton(R.string.btn_close, null);
                        // Case 0 of DialogActionListener opens the privacy policy.
                        DialogActionListener dialogActionListener = new DialogActionListener(settingsPreferenceFragment2, 0);
                        dialog.setNeutralButton(R.string.privacy_policy_title, dialogActionListener);
                        dialog.create().show();
                    }
                }
                return true;
            }
            case 5: {
                SettingsPreferenceFragment settingsPreferenceFragment = this.fragment;
                if (settingsPreferenceFragment.getActivity() != null) {
                    FragmentManager fragmentManager = settingsPreferenceFragment.getActivity().getSupportFragmentManager();
                    // The rate dialog is shown only when the tag lookup returns null and the state
                    // is not saved, so repeated taps cannot stack dialogs.
                    if (fragmentManager.findFragmentByTag("RateMeDialogFragment") == null && !fragmentManager.isStateSaved()) {
                        new RateMeDialogFragment().show(fragmentManager, "RateMeDialogFragment");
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
                    settingsPreferenceFragment.startActivity(intent);
                } catch (Exception unused) {
                    Toast.makeText(settingsPreferenceFragment.getContext(), R.string.cannot_open_browser, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        }
    }

    @Override
    public void onActivityResult(ActivityResult activityResult) {
        // A cancelled picker changes nothing.
        if (activityResult.getResultCode() == Activity.RESULT_OK) {
            Intent intent = activityResult.getData();
            if (intent != null) {
                Uri uri = (Uri) intent.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
                SettingsPreferenceFragment settingsPreferenceFragment = this.fragment;
                Preference findPreference = settingsPreferenceFragment.findPreference("d_8");
                // A null picked URI is stored as the literal "Default", the same marker
                // RingtoneChoiceListener uses.
                if (uri != null) {
                    settingsPreferenceFragment.pendingKey = uri.toString();
                } else {
                    settingsPreferenceFragment.pendingKey = "Default";
                }
                SettingsStore.getInstance(settingsPreferenceFragment.getContext()).setSound(settingsPreferenceFragment.pendingKey);
                // The summary is refreshed only when the "d_8" preference exists on this screen.
                if (findPreference != null) {
                    settingsPreferenceFragment.updateSoundSummary(findPreference);
                }
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object obj) {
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
                SharedPreferences.Editor edit = SettingsStore.getInstance(settingsPreferenceFragment.getContext()).personalPrefs.edit();
                edit.putString("name", obj2);
                edit.apply();
                // The summary is read back from the store rather than taken from the typed value.
                preference.setSummary(SettingsStore.getInstance(settingsPreferenceFragment.getContext()).getUserName());
                NtfyManager.sendNameUpdate(settingsPreferenceFragment.getContext(), obj2);
                Context context = settingsPreferenceFragment.getContext();
                context.getString(android.R.string.ok);
                context.getString(R.string.dialog_cancel);
                break;
            }
            case 6: {
                SettingsStore settingsStore3 = SettingsStore.getInstance(settingsPreferenceFragment.getContext());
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
                if (booleanValue && !Config.isReviewVersion(settingsPreferenceFragment.getContext())) {
                    Context context2 = settingsPreferenceFragment.getContext();
                    if (context2 != null) {
                        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(context2);
                        dialogBuilder.setTitle(R.string.tts_dialog_missing_title);
                        dialogBuilder.setIcon(R.drawable.ic_record_voice_over_24);
                        dialogBuilder.setMessage(R.string.tts_dialog_missing_desc);
                        DialogActionListener dialogActionListener2 = new DialogActionListener(settingsPreferenceFragment, 2);
                        dialogBuilder.setPositiveButton(R.string.tts_dialog_open_settings, dialogActionListener2);
                        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                        dialogBuilder.create().show();
                    }
                    return false;
                }
                SharedPreferences.Editor edit3 = SettingsStore.getInstance(settingsPreferenceFragment.getContext()).databasePrefs.edit();
                edit3.putBoolean("ttsMode", booleanValue);
                edit3.apply();
                if (booleanValue) {
                    PillSOS.getInstance(settingsPreferenceFragment.getContext());
                }
                return true;
            }
            case 8: {
                boolean booleanValue2 = (Boolean) obj;
                SharedPreferences.Editor edit4 = SettingsStore.getInstance(settingsPreferenceFragment.getContext()).databasePrefs.edit();
                // The flag is stored and the service re-synced before the checks below, so the
                // switch stays on even when a dialog is shown.
                edit4.putBoolean("fallDetectionMode", booleanValue2);
                edit4.apply();
                ProtectionService.syncService(settingsPreferenceFragment.getContext());
                if (booleanValue2 && settingsPreferenceFragment.getContext() != null) {
                    Context context3 = settingsPreferenceFragment.getContext();
                    // The overlay permission is checked first. The no-contacts dialog appears only
                    // when the permission is already granted.
                    if (context3 == null ? false : !Settings.canDrawOverlays(context3)) {
                        AppDialogBuilder builder = new AppDialogBuilder(settingsPreferenceFragment.getContext(), 3);
                        builder.setTitle(settingsPreferenceFragment.getString(R.string.overlay_permission_dialog_title));
                        builder.setMessage(settingsPreferenceFragment.getString(R.string.overlay_permission_dialog_message));
                        builder.positiveText = settingsPreferenceFragment.getString(R.string.overlay_permission_enable_btn);
                        builder.negativeText = settingsPreferenceFragment.getString(R.string.dialog_cancel);
                        builder.forceStacked = true;
                        builder.positiveListener = new SettingsPreferenceListener(settingsPreferenceFragment, 3);
                        builder.show();
                    } else if (!SosUtils.hasStoredContacts(settingsPreferenceFragment.getContext())) {
                        AppDialogBuilder builder2 = new AppDialogBuilder(settingsPreferenceFragment.getContext(), 4);
                        builder2.setTitle(settingsPreferenceFragment.getString(R.string.fall_detection_no_contacts_dialog_title));
                        builder2.setMessage(settingsPreferenceFragment.getString(R.string.fall_detection_no_contacts_dialog_message));
                        builder2.show();
                    }
                }
                return true;
            }
            default: {
                // The default case expects an Integer threshold. It is stored, then shown through
                // updateFallSensitivitySummary.
                int intValue = (Integer) obj;
                SharedPreferences.Editor edit5 = SettingsStore.getInstance(settingsPreferenceFragment.getContext()).databasePrefs.edit();
                edit5.putInt("d_fall_sensitivity_threshold", intValue);
                edit5.apply();
                settingsPreferenceFragment.updateFallSensitivitySummary(preference, intValue);
                break;
            }
        }
        return true;
    }

    @Override // app.util.callbacks.ClickAction
    public void onClick() {
        SosNotifier.notifyEmergency(this.fragment.getContext());
    }
}
