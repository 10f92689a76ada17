/*
 * Coordinates incoming connection requests between persistent storage, notifications and an in-app
 * dialog. A request arriving in handleIncomingRequest is saved in SettingsStore and broadcast;
 * when no activity is in the foreground a notification with approve and reject actions is posted,
 * otherwise restorePendingRequest or showRequestDialog shows a single modal dialog guarded by a
 * timeout task. approve, handleRejected and handleAlreadyConnected each clear the saved request,
 * mark it handled through SosUtils and send a response on a new thread. Dialog state (dialog,
 * dialogShowing, pendingRequest, timeoutTask) and fetch state (fetching, fetchThread,
 * fetchConnection) are static and shared, and are mostly changed inside synchronized static
 * methods.
 */
package app.sos.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;
import app.tasks.DispatchRunnable;


import java.net.HttpURLConnection;
import java.util.ArrayList;

import app.common.TargetCallback;
import app.sos.AppCompatHelper;
import app.data.database.SettingsStore;
import app.notify.AppNotificationManager;
import app.util.callbacks.AppDialogBuilder;
import app.base.HostOwner;
import app.sos.alert.SosNotifier;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.core.sos.ConnectionRequestActionReceiver;
import dorvarex.ricordamelo.ui.alarms.MainActivity;

public abstract class ConnectionRequestManager {
    /**
     * Bound to the main looper; the dialog timeout is posted here, and dismissDialog can only
     * cancel it because it calls removeCallbacks on this same handler.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so stopSync, running on another thread, sees the latest value; stopSync disconnects
     * whatever connection is held here and then clears it.
     */
    public static volatile HttpURLConnection fetchConnection;
    public static Thread fetchThread;
    /**
     * Set before the fetch thread starts, so further syncPendingRequest calls start no second
     * thread while it is true; stopSync resets it.
     */
    public static boolean fetching;

    /**
     * The delayed task from showRequestDialog; each new one is posted only after the previous one
     * is removed, so at most one is pending.
     */
    public static DispatchRunnable timeoutTask;
    public static AppDialogBuilder dialog;

    /** When set, syncing runs even without stored contacts */
    public static volatile boolean forceShow = false;

    /**
     * dialogShowing and pendingRequest are set together in showRequestDialog and reset together in
     * dismissDialog.
     */
    public static boolean dialogShowing;
    public static PendingRequest pendingRequest;

    /**
     * Accepts a request: clears it from storage, the notification and the dialog, then either
     * reports expiry or adds the mutual contact, starts protection and sends an APPROVED response
     * off the calling thread.
     */
    public static void approve(Context ctx, PendingRequest request) {
        if (ctx == null || request == null) return;

        // Save the values before clearing the request
        String targetTopic = request.topic;
        String targetUser = request.username;
        String myKey = request.key;
        String myAvatar = request.avatar;
        long requestTime = request.timestamp;

        // Cleanup runs before the expiry check, so an expired request still disappears from
        // storage and from the screen.
        SettingsStore.getInstance(ctx).clearPendingConnectionRequest();
        cancelRequestNotification(ctx);
        dismissDialog();

        // Check if request is expired
        if (request.isExpired()) {
            // An expired request is still marked handled so restorePendingRequest and
            // showRequestDialog will not offer it again; the toast task is posted to the main
            // looper so it runs there whatever thread calls approve.
            SosUtils.markRequestHandled(ctx, targetTopic, requestTime);
            new Handler(Looper.getMainLooper()).post(new RequestToastTask(ctx, 4));
            return;
        }

        // Mark as handled
        SosUtils.markRequestHandled(ctx, targetTopic, requestTime);
        SosUtils.addMutualContact(ctx, targetTopic, targetUser, myKey, myAvatar);
        AppCompatHelper.startProtection(ctx);

        final String reqId = request.requestId;
        // The response runs on its own thread so the caller is not blocked waiting for it.
        new Thread(new PairingResponseTask(
                ctx, "APPROVED", reqId, myKey, targetTopic,
                2
        )).start();

        new Handler(Looper.getMainLooper()).post(new DispatchRunnable(11, ctx, request));
    }

    public static void cancelActionNotification(Context ctx) {
        if (ctx == null) {
            return;
        }
        // 7778 is the id postResultNotification posts under, so this removes that result
        // notification.
        AppNotificationManager.getInstance().cancelNotification(ctx, 7778);
        SosNotifier.pendingNotification = null;
    }

    public static void cancelRequestNotification(Context ctx) {
        if (ctx == null) {
            return;
        }
        // 7777 is the id showRequestNotification posts under.
        AppNotificationManager.getInstance().cancelNotification(ctx, 7777);
    }

    /**
     * Called by showRequestDialog when a contact for the request's topic already exists: rewrites
     * that contact as MUTUAL and APPROVED, starts protection and answers ALREADY_CONNECTED without
     * showing a dialog. It neither cancels the notification nor dismisses a dialog itself.
     */
    public static void handleAlreadyConnected(Context ctx, PendingRequest request) {
        if (ctx == null || request == null) return;

        String myKey = request.key;
        String targetTopic = request.topic;
        long requestTime = request.timestamp;

        SettingsStore.getInstance(ctx).clearPendingConnectionRequest();

        // Preserve the original acceptance timestamp when syncing contacts
        Contact existingContact = SosUtils.findContact(ctx, targetTopic);
        // For example, an existing contact created at 1000 with a request timestamp of 5000 keeps
        // 1000; with no existing contact the request time 5000 is used.
        long preservedCreatedAt = (existingContact != null) ? existingContact.createdAt : requestTime;

        Contact contact = new Contact(
                targetTopic,
                request.username,
                targetTopic,
                myKey,
                "MUTUAL",
                "APPROVED",
                preservedCreatedAt,
                System.currentTimeMillis(),
                "",
                0L,
                request.avatar
        );
        SosUtils.addContact(ctx, contact);
        AppCompatHelper.startProtection(ctx);

        final String getVal = request.requestId;
        new Thread(new PairingResponseTask(
                ctx, "ALREADY_CONNECTED", getVal, myKey, targetTopic,
                2
        )).start();

        // Marked handled so the same topic and timestamp are skipped if they are offered again.
        SosUtils.markRequestHandled(ctx, targetTopic, requestTime);
    }

    /**
     * Saves the request first so restorePendingRequest can find it later, then broadcasts it only
     * to this app's own package. A notification is posted only when HostOwner.isInForeground is
     * false. An exception from any step is logged and swallowed, so a failed save also skips the
     * broadcast and the notification.
     */
    public static void handleIncomingRequest(Context ctx, PendingRequest request) {
        if (ctx == null) {
            return;
        }
        try {
            SettingsStore.getInstance(ctx).savePendingConnectionRequest(request);
            Intent receivedIntent = new Intent("dorvarex.ricordamelo.ACTION_CONNECTION_REQUEST_RECEIVED");
            receivedIntent.setPackage(ctx.getPackageName());
            request.addExtras(receivedIntent);
            ctx.sendBroadcast(receivedIntent);
            if (!HostOwner.isInForeground) {
                showRequestNotification(ctx, request);
                return;
            }
        } catch (Exception ex) {
            Log.e("ConnectionRequestMgr", "Error sending connection request broadcast", ex);
        }
    }

    /**
     * Same cleanup as approve, but with no expiry check: even an expired request is marked handled
     * and answered REJECTED.
     */
    public static void handleRejected(Context ctx, PendingRequest request) {
        if (ctx == null || request == null) return;

        String targetTopic = request.topic;

        SettingsStore.getInstance(ctx).clearPendingConnectionRequest();
        cancelRequestNotification(ctx);
        dismissDialog();
        SosUtils.markRequestHandled(ctx, targetTopic, request.timestamp);

        String myKey = request.key;
        final String reqId = request.requestId;
        new Thread(new PairingResponseTask(
                ctx, "REJECTED", reqId, myKey, targetTopic,
                2
        )).start();

        // The toast task is posted to the main looper, as in approve.
        new Handler(Looper.getMainLooper()).post(new RequestToastTask(ctx, 3));
    }

    /**
     * Posts or replaces notification 7778, which opens MainActivity on tap; FLAG_UPDATE_CURRENT
     * refreshes the existing PendingIntent with request code 7780 instead of creating another.
     * Errors are logged, not thrown.
     */
    public static void postResultNotification(Context ctx, String resultTitle, String resultDesc) {
        if (ctx == null) {
            return;
        }

        AppNotificationManager.getInstance();
        String channelId = "pillsos_sos_channel";
        try {
            Intent appIntent = new Intent(ctx, MainActivity.class);
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(ctx, 7780, appIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            AppNotificationManager.postNotification(
                    ctx,
                    7778,
                    channelId,
                    resultTitle,
                    resultDesc,
                    pi
            );
        } catch (Exception ex) {
            Log.e("AppNotificationManager", "Error posting result notification", ex);
        }
    }

    /**
     * Does nothing while a dialog is already up. A saved unexpired request is shown in the dialog
     * and the method returns; an expired one is cleared, marked handled and its notification
     * removed, and control falls through to the background fetch.
     */
    public static void restorePendingRequest(AppCompatActivity owner) {
        if (owner == null || owner.isFinishing() || owner.isDestroyed() || dialogShowing) {
            return;
        }
        PendingRequest pending = SettingsStore.getInstance(owner).getPendingConnectionRequest();
        if (pending != null) {
            if (pending.isExpired()) {
                Log.d("ConnectionRequestMgr", "Locally saved pending request is expired, clearing: ".concat(pending.requestId));
                SettingsStore.getInstance(owner).clearPendingConnectionRequest();
                SosUtils.markRequestHandled(owner, pending.topic, pending.timestamp);
                cancelRequestNotification(owner);
            } else {
                showRequestDialog(owner, pending);
                return;
            }
        }

        // The fetch starts only when contacts exist or forceShow is set, and it runs on a new
        // thread.
        if (SosUtils.hasStoredContacts(owner) || forceShow) {
            TargetCallback fetchCallback = new TargetCallback(owner, 2);
            new Thread(new DispatchRunnable(13, owner, fetchCallback)).start();
        }
    }

    /**
     * Can be called repeatedly, since each step checks for null. The timeout is removed first so
     * it cannot fire for a request whose dialog is gone, and any exception from dismiss is ignored
     * so the flags are still reset.
     */
    public static synchronized void dismissDialog() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
            dialog = null;
        }
        dialogShowing = false;
        pendingRequest = null;
    }

    /**
     * Shows the modal approve/reject dialog for a request, one at a time. A request whose topic is
     * already a contact is answered at once, an expired one is cleared with a toast, and an
     * already handled one is only cleared from storage.
     */
    public static synchronized void showRequestDialog(Activity activity, PendingRequest request) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || request == null) {
            return;
        }

        if (dialogShowing) {
            PendingRequest current = pendingRequest;
            if (current != null) {
                // A showing dialog is replaced when the new request is newer or has a different
                // requestId, and is neither expired nor handled. The replaced request is marked
                // handled so it is not shown again. Any other request is ignored.
                if ((request.timestamp > current.timestamp || !request.requestId.equals(current.requestId)) && !request.isExpired() && !SosUtils.isRequestHandled(activity, request.topic, request.timestamp)) {
                    // For example, a showing request A at time 100 is replaced by request B at
                    // time 90 because the ids differ, while a repeat of A at time 100 is ignored.
                    Log.d("ConnectionRequestMgr", "Superseding older pending request (" + pendingRequest.requestId + ") with newer request (" + request.requestId + ")");
                    SosUtils.markRequestHandled(activity, pendingRequest.topic, pendingRequest.timestamp);
                    dismissDialog();
                } else {
                    return;
                }
            } else {
                // A showing flag without a stored request is reset, and the new request proceeds.
                dismissDialog();
            }
        }

        // The contact check comes before the expiry check, so a request from an existing contact
        // gets an ALREADY_CONNECTED answer even when expired.
        if (SosUtils.findContact(activity, request.topic) != null) {
            handleAlreadyConnected(activity, request);
            cancelRequestNotification(activity);
            return;
        }

        if (request.isExpired()) {
            SettingsStore.getInstance(activity).clearPendingConnectionRequest();
            SosUtils.markRequestHandled(activity, request.topic, request.timestamp);
            cancelRequestNotification(activity);
            Toast.makeText(activity, R.string.sos_request_expired, Toast.LENGTH_SHORT).show();
            return;
        }

        // A handled request is only removed from storage, with no toast.
        if (SosUtils.isRequestHandled(activity, request.topic, request.timestamp)) {
            SettingsStore.getInstance(activity).clearPendingConnectionRequest();
            return;
        }

        // State is set before the dialog is built, so a nested call sees a dialog showing and goes
        // through the supersede check.
        dialogShowing = true;
        pendingRequest = request;
        cancelRequestNotification(activity);

        // Time left until the request times out, but at least two seconds
        long remainingTime = Math.max(2000L, 300000L - (System.currentTimeMillis() - request.timestamp));
        // Any earlier timeout is removed so only this request's timeout stays queued.
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        timeoutTask = new DispatchRunnable(12, request, activity);
        handler.postDelayed(timeoutTask, remainingTime);

        try {
            // Sound or vibration failures are ignored, and
            // the dialog is still shown.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(activity.getApplicationContext(), notification);
            if (r != null) r.play();

            Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                // Waveform: no delay, 250 ms on, 150 ms off, 250 ms on; -1 means it does not
                // repeat.
                v.vibrate(VibrationEffect.createWaveform(new long[]{0, 250, 150, 250}, -1));
            }
        } catch (Exception ignored) {
        }
        AppDialogBuilder builder = new AppDialogBuilder(activity, 6);
        builder.setTitle(activity.getString(R.string.sos_connection_request_title));
        builder.setMessage(activity.getString(R.string.sos_connection_request_desc, request.username));
        builder.positiveText = activity.getString(R.string.btn_approve);
        builder.negativeText = activity.getString(R.string.btn_reject);
        builder.forceStacked = true;
        // Cancelable is turned off on the builder and, if the builder has already created its
        // Dialog, on that Dialog too, so back presses and outside touches do not close it; it
        // closes through the buttons, the timeout or dismissDialog.
        builder.cancelable = false;
        Dialog shownDialog = builder.dialog;
        if (shownDialog != null) {
            shownDialog.setCancelable(false);
            builder.dialog.setCanceledOnTouchOutside(false);
        }
        // Both listeners get the same request; code 0 is attached to approve and 1 to reject.
        builder.positiveListener = new RequestDialogListener(activity, request, 0);
        builder.negativeListener = new RequestDialogListener(activity, request, 1);
        builder.forceStacked = true;
        // Stored before show so dismissDialog can close it from any later call.
        dialog = builder;
        builder.show();
    }

    /**
     * Saves the request and posts notification 7777 with a tap action plus approve and reject
     * actions. The distinct request codes 7777, 7778 and 7779 keep the three PendingIntents from
     * replacing each other under FLAG_UPDATE_CURRENT. Every intent carries the request's extras so
     * the opened activity or ConnectionRequestActionReceiver receives the request's data.
     */
    public static void showRequestNotification(Context context, PendingRequest request) {
        if (context == null) {
            return;
        }

        AppNotificationManager.getInstance();
        String channelId = "pillsos_sos_channel";
        try {
            SettingsStore.getInstance(context).savePendingConnectionRequest(request);

            String title = context.getString(R.string.sos_connection_request_title);
            String desc = context.getString(R.string.sos_connection_request_desc, request.username);

            Intent openAppIntent = new Intent(context, MainActivity.class);
            openAppIntent.putExtra("open_sos", true);
            openAppIntent.putExtra("skip_splash", true);
            request.addExtras(openAppIntent);
            openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 7777, openAppIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Intent approveIntent = new Intent(context, ConnectionRequestActionReceiver.class);
            approveIntent.setAction("dorvarex.ricordamelo.ACTION_APPROVE_CONNECTION_REQUEST");
            request.addExtras(approveIntent);
            PendingIntent approvePendingIntent = PendingIntent.getBroadcast(context, 7778, approveIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Intent rejectIntent = new Intent(context, ConnectionRequestActionReceiver.class);
            rejectIntent.setAction("dorvarex.ricordamelo.ACTION_REJECT_CONNECTION_REQUEST");
            request.addExtras(rejectIntent);
            PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(context, 7779, rejectIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            String approveLabel = context.getString(R.string.btn_approve);
            IconCompat approveIcon = IconCompat.createWithResource(context, R.drawable.ic_check_circle_24);
            Bundle approveExtras = new Bundle();
            CharSequence approveTitle = approveLabel;
            ArrayList<RemoteInput> approveRemote = new ArrayList<>();
            ArrayList<RemoteInput> approveAll = new ArrayList<>();
            if (!approveRemote.isEmpty()) {
                RemoteInput[] approveRemoteInputs = approveRemote.toArray(new RemoteInput[approveRemote.size()]);
            }
            boolean approveAllEmpty = approveAll.isEmpty();
            RemoteInput[] noInputs = null;
            RemoteInput[] approveRemoteActionInputs = approveAllEmpty ? null : approveAll.toArray(new RemoteInput[approveAll.size()]);
            // setShowsUserInterface(true) marks the action as one that brings up UI rather than
            // running silently.
            NotificationCompat.Action approveAction = new NotificationCompat.Action.Builder(approveIcon, approveTitle, approvePendingIntent)
                    .addExtras(approveExtras).setAllowGeneratedReplies(true).setShowsUserInterface(true).build();

            String rejectLabel = context.getString(R.string.btn_reject);
            IconCompat rejectIcon = IconCompat.createWithResource(context, R.drawable.ic_close_white_24dp);
            Bundle rejectExtras = new Bundle();
            CharSequence rejectTitle = rejectLabel;
            ArrayList<RemoteInput> rejectRemote = new ArrayList<>();
            ArrayList<RemoteInput> rejectAll = new ArrayList<>();
            if (!rejectRemote.isEmpty()) {
                RemoteInput[] rejectRemoteInputs = rejectRemote.toArray(new RemoteInput[rejectRemote.size()]);
            }
            RemoteInput[] rejectRemoteActionInputs = !rejectAll.isEmpty() ? rejectAll.toArray(new RemoteInput[rejectAll.size()]) : noInputs;

            AppNotificationManager.postNotification(context, 7777, channelId, title, desc, mainPendingIntent, approveAction, new NotificationCompat.Action.Builder(rejectIcon, rejectTitle, rejectPendingIntent)
                    .addExtras(rejectExtras).setAllowGeneratedReplies(true).setShowsUserInterface(true).build());
        } catch (Exception ex) {
            Log.e("AppNotificationManager", "Error posting connection request notification", ex);
        }
    }

    /**
     * Starts at most one background ContactFetchTask for this user. The application context is
     * passed so the thread does not keep a caller's activity alive, and being synchronized makes
     * the check and set of fetching atomic across callers.
     */
    public static synchronized void syncPendingRequest(Context context) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();

        if (!SosUtils.hasStoredContacts(appContext) && !forceShow) return;

        String myUuid = SettingsStore.getInstance(appContext).getUserUuid();
        // An empty user id stops here, before fetching is set.
        if (myUuid.isEmpty()) return;

        if (fetching) return;
        fetching = true;
        fetchThread = new Thread(new ContactFetchTask(0, appContext, myUuid));
        fetchThread.start();
    }

    /**
     * Cancels a running fetch without waiting for it: resets the flag so a later sync can start,
     * disconnects the held connection to break off any blocking I/O, and interrupts the thread.
     */
    public static synchronized void stopSync() {
        fetching = false;
        HttpURLConnection conn = fetchConnection;
        if (conn != null) {
            try {
                conn.disconnect();
            } catch (Exception ignored) {
            }
            fetchConnection = null;
        }
        if (fetchThread != null) {
            fetchThread.interrupt();
            fetchThread = null;
        }
    }
}
