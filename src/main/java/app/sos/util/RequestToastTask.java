/*
 * Holds a context and a kind so a toast can be shown later from a posted Runnable.
 */
package app.sos.util;

import android.content.Context;
import android.widget.Toast;

import dorvarex.ricordamelo.R;

/** Main-thread toast about a connection request: kind 3 rejected, kind 4 expired. */
public final class RequestToastTask implements Runnable {
    public final Context context;
    public final int kind;

    public RequestToastTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Every kind other than 4, not only 3, shows the rejected text.
        Toast.makeText(context, kind == 4 ? R.string.sos_request_expired : R.string.sos_request_rejected_toast, Toast.LENGTH_SHORT).show();
    }
}
