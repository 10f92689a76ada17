package app.notify;

/** A task posted on AppNotificationManager.delayedHandler, dropped by cancelDelayedTask. */
public interface PendingTask extends Runnable {
}
