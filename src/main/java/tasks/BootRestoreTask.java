/*
 * Restores all reminders through ReminderReceiver and logs any failure instead of throwing it. It
 * always finishes the pending result, so the broadcast is ended whether or not restoring worked.
 */
package tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.util.Log;

import dorvarex.ricordamelo.services.ReminderReceiver;

/** Sets every stored reminder's next ring again after a reboot, then ends the boot broadcast. */
public final class BootRestoreTask implements Runnable {
    public final Context context;
    public final BroadcastReceiver.PendingResult pendingResult;
    public final int kind;

    public BootRestoreTask(Context context, BroadcastReceiver.PendingResult pendingResult, int kind) {
        // Keeps the application context, so the task holds no receiver or activity context after
        // the broadcast ends.
        this.context = context.getApplicationContext();
        this.pendingResult = pendingResult;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            ReminderReceiver.rescheduleAll(context);
        } catch (Exception e) {
            Log.e("BootRestoreTask", "Could not restore the reminders", e);
        } finally {
            // Null when no pending result was handed over, and then there is nothing to finish.
            if (pendingResult != null) {
                pendingResult.finish();
            }
        }
    }
}
