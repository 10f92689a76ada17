/*
 * Holds one screen object and a kind, and on each broadcast casts that object to the type its kind
 * needs and calls it, so the open screen re-reads its data without the sender knowing which screen
 * that is.
 */
package receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.sos.util.ConnectionRequestManager;
import app.sos.util.PendingRequest;
import dorvarex.ricordamelo.ui.sos.SOSMessageHistoryFragment;
import dorvarex.ricordamelo.ui.sos.SosFragment;

/**
 * Reacts to the contacts-updated broadcast: kind 2 reloads the open message history, kind 3 the
 * SOS contact list. Kind 4 shows a connection request that arrives while the app is in front.
 */
public final class FragmentReceiver extends BroadcastReceiver {
    public final Object fragment;
    public final int kind;

    public FragmentReceiver(Object fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any kind other than 2 or 4 falls to the SOS contact list, and an object of the wrong
        // type for its kind throws ClassCastException at the cast.
        if (kind == 2) {
            SOSMessageHistoryFragment history = (SOSMessageHistoryFragment) fragment;
            history.loadContact();
            history.syncMessages();
        } else if (kind == 4) {
            ConnectionRequestManager.showRequestDialog((Activity) fragment, PendingRequest.fromIntent(intent));
        } else {
            ((SosFragment) fragment).refreshContacts();
        }
    }
}
