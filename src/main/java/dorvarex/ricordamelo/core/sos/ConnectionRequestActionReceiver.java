/*
 * Handles the notification's approve and reject buttons. The pending request is rebuilt from the
 * broadcast's extras and handed to ConnectionRequestManager according to the action.
 */
package dorvarex.ricordamelo.core.sos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.sos.util.ConnectionRequestManager;
import app.sos.util.PendingRequest;

/** The approve and reject buttons of the connection request notification (7777). */
public class ConnectionRequestActionReceiver extends BroadcastReceiver {
    public static final String ACTION_APPROVE = "dorvarex.ricordamelo.ACTION_APPROVE_CONNECTION_REQUEST";
    public static final String ACTION_REJECT = "dorvarex.ricordamelo.ACTION_REJECT_CONNECTION_REQUEST";

    @Override
    public void onReceive(Context context, Intent intent) {
        PendingRequest request = PendingRequest.fromIntent(intent);
        // A broadcast whose extras yield no request is dropped.
        if (request == null) return;
        if (ACTION_APPROVE.equals(intent.getAction())) {
            ConnectionRequestManager.approve(context, request);
        } else if (ACTION_REJECT.equals(intent.getAction())) {
            ConnectionRequestManager.handleRejected(context, request);
        }
    }
}
