/*
 * Bridges a dialog button click to ConnectionRequestManager, carrying the activity and the request
 * that the dialog shows.
 */
package app.sos.util;

import android.app.Activity;

import app.util.callbacks.ClickAction;

/** The connection request dialog's buttons: kind 0 approves the request, kind 1 rejects it. */
public final class RequestDialogListener implements ClickAction {
    public final Activity activity;
    public final PendingRequest request;
    public final int kind;

    public RequestDialogListener(Activity activity, PendingRequest request, int kind) {
        this.activity = activity;
        this.request = request;
        this.kind = kind;
    }

    @Override
    public void onClick() {
        // Every kind other than 0 takes the reject path, not only 1.
        if (kind == 0) {
            ConnectionRequestManager.approve(activity, request);
        } else {
            ConnectionRequestManager.handleRejected(activity, request);
        }
    }
}
