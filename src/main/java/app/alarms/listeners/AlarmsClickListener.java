package app.alarms.listeners;

import android.os.Build;
import android.view.View;

import androidx.navigation.fragment.NavHostFragment;

import app.data.database.SettingsStore;
import app.data.alarm.CallbackHandler;
import app.util.callbacks.AppDialogBuilder;
import app.callbacks.AlarmChangeListener;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.base.HostOwner;
import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.alarms.AlarmsFragment;
import app.sos.alert.SosNotifier;

/**
 * OnClickListener per i pulsanti della schermata "Allarmi".
 */
public final class AlarmsClickListener implements View.OnClickListener {

    public final AlarmsFragment fragment;
    /**
     * Chooses the onClick branch; every value other than 0, 1 and 2 falls to the emergency branch.
     */
    public final int action;

    public AlarmsClickListener(AlarmsFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                NavHostFragment.findNavController(this.fragment).navigate(R.id.nav_nuovo_ricordamelo, null, null);
                return;
            case 1:
                // Does nothing when the fragment has no context, because requireContext below
                // would throw.
                if (fragment.getContext() == null) {
                    return;
                }
                SettingsStore prefs = SettingsStore.getInstance(fragment.requireContext());
                // While the flag is false, the message is not sent directly here; the dialog's
                // positive button runs an AlarmChangeListener that is given the settings store.
                if (!prefs.databasePrefs.getBoolean("im_ok_explained", false)) {
                    AppDialogBuilder builder = new AppDialogBuilder(fragment.requireContext(), 6);
                    builder.iconRes = R.drawable.ic_favorite_24;
                    builder.setTitle(fragment.getString(R.string.im_ok));
                    builder.setMessage(fragment.getString(R.string.im_ok_dialog_description));
                    builder.positiveText = fragment.getString(R.string.im_ok_dialog_send);
                    builder.negativeText = fragment.getString(R.string.dialog_cancel);
                    builder.forceStacked = true;
                    builder.positiveListener = new AlarmChangeListener(fragment, prefs);
                    builder.show();
                    return;
                }
                fragment.sendImOkMessage();
                return;
            case 2:
                // Skips the click when the fragment is not attached to an activity, since the
                // permission request needs one.
                if (!fragment.isAdded() || fragment.getActivity() == null) {
                    return;
                }
                // From API level TIRAMISU, posting notifications needs the runtime
                // POST_NOTIFICATIONS permission. Older platforms, or hosts that are not HostOwner,
                // go to the settings screen instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && (fragment.getActivity() instanceof HostOwner)) {
                    HostOwner activity = (HostOwner) fragment.getActivity();
                    CallbackHandler callback = new CallbackHandler(fragment, 20);
                    if (ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        // The permission is already granted, so the callback runs at once without
                        // prompting.
                        callback.onFinished();
                        return;
                    }
                    // The callback is kept on the host activity before the request with code 2 is
                    // made.
                    activity.pendingCallback = callback;
                    ActivityCompat.requestPermissions(activity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 2);
                    return;
                }
                fragment.openNotificationSettings();
                return;
            default:
                SosNotifier.notifyEmergency(this.fragment.requireContext());
                return;
        }
    }
}
