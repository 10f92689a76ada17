/*
 * Dismiss callback for an alarm dialog that tells the owning alarms fragment to reload its alarms,
 * so any change made in the dialog appears in the list.
 */
package app.alarms.listeners;

import android.content.DialogInterface;

import dorvarex.ricordamelo.ui.alarms.AlarmsFragment;

/** Aggiorna gli allarmi quando viene chiuso il dialog dell'allarme. */
public final class AlarmDialogDismissListener implements DialogInterface.OnDismissListener {

    public final AlarmsFragment fragment;

    public AlarmDialogDismissListener(AlarmsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal of the dialog, whether it was confirmed or cancelled.
        this.fragment.refreshAlarms();
    }
}
