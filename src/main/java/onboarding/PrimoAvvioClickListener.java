/*
 * Onboarding step-two buttons share one listener keyed by kind. The first three kinds ask for
 * system permissions or exemptions and leave the user on the step. Any later kind closes
 * onboarding: it stores primoAvvio and restarts MainActivity as a fresh task.
 */
package onboarding;

import android.content.Intent;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import app.util.BatteryOptimizationAction;

import app.data.database.SettingsStore;
import app.sos.alert.SosNotifier;

import dorvarex.ricordamelo.ui.alarms.MainActivity;
import dorvarex.ricordamelo.ui.onboarding.PrimoAvvio2;

/**
 * Step two of the onboarding: 0 asks for notifications (the permission from Android 13, the
 * settings screen before); 1 the battery-optimisation exemption; 2 showing over other apps;
 * 3 ends the first run and opens the app.
 */
public final class PrimoAvvioClickListener implements View.OnClickListener {
    public final PrimoAvvio2 fragment;
    public final int kind;

    public PrimoAvvioClickListener(PrimoAvvio2 fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                // The runtime request applies only on Android 13 and up with notifications still
                // off. Older versions, and 13+ with notifications already on, open the app's
                // notification settings instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !NotificationManagerCompat.from(fragment.requireContext()).areNotificationsEnabled()) {
                    // Request code 1 is what the activity's permission result callback receives.
                    ActivityCompat.requestPermissions(fragment.requireActivity(), new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
                } else {
                    Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("android.provider.extra.APP_PACKAGE", fragment.requireContext().getPackageName());
                    fragment.startActivity(intent);
                }
                return;
            case 1:
                new BatteryOptimizationAction(fragment.requireContext()).onClick();
                return;
            case 2:
                SosNotifier.notifyEmergency(fragment.requireContext());
                return;
            default:
                // primoAvvio is written first so SplashScreen no longer routes to onboarding.
                SettingsStore.getInstance(fragment.requireContext()).databasePrefs.edit().putBoolean("primoAvvio", true).apply();
                Intent main = new Intent(fragment.requireContext(), MainActivity.class);
                main.putExtra("skip_splash", true);
                // CLEAR_TASK with NEW_TASK drops the onboarding screens from the back stack, and
                // the activity is finished as well.
                main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                fragment.startActivity(main);
                fragment.requireActivity().finish();
        }
    }
}
