/*
 * Serves the settings screen in one class: preference clicks, preference changes, the ringtone
 * picker result and a dialog click action. Clicks export logs, show the about dialog or toggle
 * developer mode, show the rating dialog, or open the donation page. Changes save the user name,
 * alarm sound mode, TTS flag, fall detection flag or fall sensitivity into SettingsStore
 * preferences, then refresh summaries or show follow-up dialogs. The picker result saves the
 * chosen ringtone and refreshes the sound preference. Shared state lives in the fragment, such as
 * pendingKey and pollCount, and in SettingsStore.
 */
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
 * One class serving several callbacks. kind, fixed at construction, selects the
 * behaviour inside each callback.
 */
public final class SettingsPreferenceListener implements ActivityResultCallback<ActivityResult>, Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, ClickAction {
    /**
     * The same kind value is read by both onPreferenceClick and onPreferenceChange, so one number
     * maps to a different action in each. onClick ignores it.
     */
    public final int kind;
    public final SettingsPreferenceFragment fragment;

    public SettingsPreferenceListener(SettingsPreferenceFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Kind 1 exports logs, 4 is the about entry and 5 the rating entry. Any other kind goes to
        // the default branch.
        switch (this.kind) {
            case 1:
                FileUtils.exportLogs(this.fragment.getContext());
                return true;
            case 4: {
                SettingsPreferenceFragment fragment = this.fragment;
                Context context = fragment.getContext();
                if (context != null) {
                    // Seven taps toggle developer mode
                    if (++fragment.pollCount >= 7) {
                        fragment.pollCount = 0;
                        boolean developerMode = SettingsStore.getInstance(context).databasePrefs.getBoolean("developer_mode", false);
                        SettingsStore.getInstance(context).databasePrefs.edit().putBoolean("developer_mode", !developerMode).apply();
                        Toast.makeText(context, !developerMode ? "Developer mode enabled! Test Alarm is now visible." : "Developer mode disabled!", Toast.LENGTH_SHORT).show();
                        // apply updates the in-memory preferences at once, so reads made
                        // afterwards through the same SharedPreferences see the new flag.
                        fragment.refreshSettings(null);
                        fragment.populatePreferences(null);
                    } else {
                        String aboutText = fragment.getString(R.string.about_app_dialog_body, "3.4");
                        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
                        dialog.setTitle(R.string.about_app_title);
                        dialog.setIcon(R.drawable.baseline_info_24);
                        dialog.setMessage(aboutText);
                        dialog.setPositiveButton(R.string.btn_close, null);
                        // Kind 0 of DialogActionListener opens the privacy policy page from the
                        // neutral button.
                        DialogActionListener privacyPolicyListener = new DialogActionListener(fragment, 0);
                        dialog.setNeutralButton(R.string.privacy_policy_title, privacyPolicyListener);
                        dialog.create().show();
                    }
                }
                return true;
            }
            case 5: {
                SettingsPreferenceFragment fragment = this.fragment;
                // Without an attached activity there is no FragmentManager, and the tap is ignored
                // but still reported as handled.
                if (fragment.getActivity() != null) {
                    FragmentManager fragmentManager = fragment.getActivity().getSupportFragmentManager();
                    // The rate dialog is shown only when the tag lookup returns null and the state
                    // is not saved, so repeated taps cannot stack dialogs.
                    if (fragmentManager.findFragmentByTag("RateMeDialogFragment") == null && !fragmentManager.isStateSaved()) {
                        new RateMeDialogFragment().show(fragmentManager, "RateMeDialogFragment");
                    }
                }
                return true;
            }
            // Any other kind opens the donation page. If no activity can handle the
            // VIEW intent, a toast is shown instead. The click is always reported as handled.
            default: {
                SettingsPreferenceFragment fragment = this.fragment;
                try {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://buymeacoffee.com/exampleuser"));
                    fragment.startActivity(intent);
                } catch (Exception unused) {
                    Toast.makeText(fragment.getContext(), R.string.cannot_open_browser, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        }
    }

    @Override
    public void onActivityResult(ActivityResult activityResult) {
        // A cancelled picker changes nothing.
        if (activityResult.getResultCode() == Activity.RESULT_OK) {
            // A missing data intent also leaves the stored sound unchanged.
            Intent intent = activityResult.getData();
            if (intent != null) {
                Uri uri = (Uri) intent.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
                SettingsPreferenceFragment fragment = this.fragment;
                // The sound is stored even if d_8 is absent. Only the summary refresh is skipped
                // in that case.
                Preference soundPreference = fragment.findPreference("d_8");
                if (uri != null) {
                    fragment.pendingKey = uri.toString();
                } else {
                    // A null picked URI is stored as the Default marker, the same value
                    // RingtoneChoiceListener stores for index 0.
                    fragment.pendingKey = "Default";
                }
                SettingsStore.getInstance(fragment.getContext()).setSound(fragment.pendingKey);
                if (soundPreference != null) {
                    fragment.updateSoundSummary(soundPreference);
                }
            }
        }
    }

    /**
     * Returning true lets the preference keep the new value. Only the TTS branch can return false,
     * which rejects the change.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        SettingsPreferenceFragment fragment = this.fragment;
        switch (this.kind) {
            case 2: {
                String name;
                // A null value becomes an empty name. Otherwise surrounding whitespace is trimmed,
                // so " abc " is saved as "abc".
                if (value != null) {
                    name = value.toString().trim();
                } else {
                    name = "";
                }
                SharedPreferences.Editor editor = SettingsStore.getInstance(fragment.getContext()).personalPrefs.edit();
                editor.putString("name", name);
                editor.apply();
                // The summary is read back through getUserName after apply, which has already
                // updated the in-memory preferences.
                preference.setSummary(SettingsStore.getInstance(fragment.getContext()).getUserName());
                // The trimmed name is also sent through NtfyManager, even when it is empty.
                NtfyManager.sendNameUpdate(fragment.getContext(), name);
                Context context = fragment.getContext();
                context.getString(android.R.string.ok);
                context.getString(R.string.dialog_cancel);
                break;
            }
            case 6: {
                SettingsStore settingsStore = SettingsStore.getInstance(fragment.getContext());
                // A value that is not a String fails this cast with a ClassCastException.
                String mode = (String) value;
                SharedPreferences.Editor editor = settingsStore.databasePrefs.edit();
                editor.putString("d_alarm_sound_mode", mode);
                editor.apply();
                break;
            }
            case 7: {
                boolean enabled = (Boolean) value;
                // Turning TTS on outside the review build shows a dialog that points to the TTS
                // settings and returns false. The switch stays off and ttsMode is not written.
                if (enabled && !Config.isReviewVersion(fragment.getContext())) {
                    Context context = fragment.getContext();
                    if (context != null) {
                        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(context);
                        dialogBuilder.setTitle(R.string.tts_dialog_missing_title);
                        dialogBuilder.setIcon(R.drawable.ic_record_voice_over_24);
                        dialogBuilder.setMessage(R.string.tts_dialog_missing_desc);
                        DialogActionListener ttsSettingsListener = new DialogActionListener(fragment, 2);
                        dialogBuilder.setPositiveButton(R.string.tts_dialog_open_settings, ttsSettingsListener);
                        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                        dialogBuilder.create().show();
                    }
                    return false;
                }
                // Reached when disabling, or when enabling in the review build.
                SharedPreferences.Editor editor = SettingsStore.getInstance(fragment.getContext()).databasePrefs.edit();
                editor.putBoolean("ttsMode", enabled);
                editor.apply();
                if (enabled) {
                    // Called only when enabling, and its result is discarded.
                    PillSOS.getInstance(fragment.getContext());
                }
                return true;
            }
            case 8: {
                boolean enabled = (Boolean) value;
                // The flag is saved and the service synced before any dialog, so the stored value
                // does not depend on what the user does in the dialogs below.
                SharedPreferences.Editor editor = SettingsStore.getInstance(fragment.getContext()).databasePrefs.edit();
                editor.putBoolean("fallDetectionMode", enabled);
                editor.apply();
                ProtectionService.syncService(fragment.getContext());
                if (enabled && fragment.getContext() != null) {
                    Context context = fragment.getContext();
                    // At most one dialog appears. The overlay permission prompt comes first, and
                    // the missing-contacts notice shows only when overlay drawing is already
                    // allowed.
                    if (context == null ? false : !Settings.canDrawOverlays(context)) {
                        AppDialogBuilder builder = new AppDialogBuilder(fragment.getContext(), 3);
                        builder.setTitle(fragment.getString(R.string.overlay_permission_dialog_title));
                        builder.setMessage(fragment.getString(R.string.overlay_permission_dialog_message));
                        builder.positiveText = fragment.getString(R.string.overlay_permission_enable_btn);
                        builder.negativeText = fragment.getString(R.string.dialog_cancel);
                        builder.forceStacked = true;
                        // The positive action is a kind-3 instance of this class used as a
                        // ClickAction. Its onClick ignores kind.
                        builder.positiveListener = new SettingsPreferenceListener(fragment, 3);
                        builder.show();
                    } else if (!SosUtils.hasStoredContacts(fragment.getContext())) {
                        AppDialogBuilder contactsBuilder = new AppDialogBuilder(fragment.getContext(), 4);
                        contactsBuilder.setTitle(fragment.getString(R.string.fall_detection_no_contacts_dialog_title));
                        contactsBuilder.setMessage(fragment.getString(R.string.fall_detection_no_contacts_dialog_message));
                        contactsBuilder.show();
                    }
                }
                return true;
            }
            default: {
                // Kinds other than 2, 6, 7 and 8 arrive here and expect an Integer. For example,
                // 12 is stored as d_fall_sensitivity_threshold and then passed to the summary
                // update.
                int threshold = (Integer) value;
                SharedPreferences.Editor editor = SettingsStore.getInstance(fragment.getContext()).databasePrefs.edit();
                editor.putInt("d_fall_sensitivity_threshold", threshold);
                editor.apply();
                fragment.updateFallSensitivitySummary(preference, threshold);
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
