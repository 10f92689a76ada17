package dorvarex.ricordamelo.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.data.alarm.DebugLog;

import java.util.concurrent.Executor;

import dorvarex.ricordamelo.core.sos.SOSOutboxWorker;

import tasks.BootRestoreTask;

import app.alarm.PickerResultHandler;

public class BootReceiver extends BroadcastReceiver {
    public static final int NO_FLAGS = 0;
    private static final String TAG = "BootReceiver";

    @Override
    public final void onReceive(final Context context, Intent intent) {
        // goAsync keeps the broadcast alive until pendingResult.finish() is called. The result is
        // handed to BootRestoreTask, and this method never finishes it.
        final PendingResult pendingResult = goAsync();
        // Restore the scheduled alarms on a background executor
        ((Executor) PickerResultHandler.getInstance().target).execute(new BootRestoreTask(context, pendingResult, 0));
        
        // Restart the protection service if fall detection or SOS contacts are enabled.
        ProtectionService.syncService(context);
        
        // Schedule the SOS outbox worker when enabled
        if (DebugLog.getInstance(context).hasPendingMessages()) {
            SOSOutboxWorker.scheduleRetry(context);
        }
        
        // This is logged as soon as the restore is queued. The restore itself may still be
        // running.
        Log.i(TAG, "Alarms restored on boot via ReminderScheduler");
    }
}
