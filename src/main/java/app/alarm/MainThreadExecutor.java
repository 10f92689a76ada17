/*
 * Runs work through a Handler. Mode 0 runs the task inline when called on the main thread and
 * posts it otherwise; every other mode always posts and rejects the task when the Handler no
 * longer accepts messages.
 */
package app.alarm;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class MainThreadExecutor implements Executor {
    public final int mode;
    public final Handler handler;

    public MainThreadExecutor(Handler handler, int mode) {
        this.mode = mode;
        this.handler = handler;
    }

    @Override
    public void execute(Runnable runnable) {
        switch (mode) {
            case 0:
                // Compares against the main looper, not the handler's own, so a non-main handler
                // in mode 0 still runs the task inline when called on the main thread.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    runnable.run();
                } else {
                    this.handler.post(runnable);
                }
                return;
            case 1: {
                // Throws NullPointerException for a null task before anything is posted.
                runnable.getClass();

                Handler handler = this.handler;
                // post returns false once the looper is quitting, and that is turned into the
                // RejectedExecutionException the Executor contract uses.
                if (!handler.post(runnable)) {
                    throw new RejectedExecutionException(handler + " is shutting down");
                }
                return;
            }
            default: {
                runnable.getClass();

                Handler handler = this.handler;
                if (!handler.post(runnable)) {
                    throw new RejectedExecutionException(handler + " is shutting down");
                }
                return;
            }
        }
    }

    /**
     * Default: mode 0 on a new main-looper Handler.
     */
    public MainThreadExecutor() {
        this.mode = 0;
        this.handler = new Handler(Looper.getMainLooper());
    }
}
