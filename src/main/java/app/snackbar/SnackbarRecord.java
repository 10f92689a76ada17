package app.snackbar;

import java.lang.ref.WeakReference;

/**
 * Record class for a Snackbar.
 */
public final class SnackbarRecord {

    public int duration;

    public boolean paused;

    /**
     * Held weakly, so the record does not keep the callback alive. get() may return null.
     */
    public final WeakReference<SnackbarCallback> contentRef;

    public SnackbarRecord(int duration, SnackbarCallback callback) {
        this.contentRef = new WeakReference<>(callback);
        this.duration = duration;
    }
}
