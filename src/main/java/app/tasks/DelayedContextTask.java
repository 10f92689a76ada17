/*
 * Runnable for later work on a context, its behaviour chosen by the int kind fixed at
 * construction. run reads only those two final fields, so a task carries no state beyond them.
 */
package app.tasks;

import android.content.Context;
import android.widget.Toast;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.services.ProtectionService;

/**
 * Main-thread follow-up whose kind picks the job: 2 after a fall alert was cancelled, the
 * protection service is synced again so detection resumes; 5 after a contact disconnected from
 * the other side, the user is told.
 */
public final class DelayedContextTask implements Runnable {
    public final Context context;
    public final int kind;

    public DelayedContextTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Kinds other than 2 and 5 fall through and do nothing.
        if (kind == 2) {
            ProtectionService.syncService(context);
        } else if (kind == 5) {
            Toast.makeText(context, R.string.sos_contact_disconnected_toast, Toast.LENGTH_SHORT).show();
        }
    }
}
