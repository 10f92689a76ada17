package app.snackbar;

import android.os.Handler;
import android.os.Message;

import app.queue.SnackbarQueue;

/**
 * Handler callback that cancels a snackbar record when its timeout message arrives.
 */
public final class SnackbarHandlerCallback implements Handler.Callback {

    public final SnackbarQueue manager;

    public SnackbarHandlerCallback(SnackbarQueue manager) {
        this.manager = manager;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Only what == 0 is handled. Any other message returns false, so the Handler's own
        // handleMessage runs.
        switch (message.what) {
            case 0:
                SnackbarRecord record = (SnackbarRecord) message.obj;
                // The check and the cancel share the queue lock. A record that is neither current
                // nor next is ignored, but the message still counts as handled.
                synchronized (manager.lock) {
                    if ((SnackbarRecord) manager.currentRecord == record
                            || (SnackbarRecord) manager.nextRecord == record) {
                        manager.cancelRecord(record, 2);
                    }
                }
                return true;
            default:
                return false;
        }
    }
}
