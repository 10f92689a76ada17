/*
 * Runs one of several small deferred jobs chosen by an integer kind, with two untyped slots,
 * target and argument, that each kind casts to its own types. Jobs cover draining
 * TransactionExecutor queues, delivering a loaded font, polling, expiring and showing SOS
 * connection requests, restarting the alarm sound, refreshing the alarm list and the SOS message
 * history, deleting a reminder and scrolling to a view. Some kinds chain: kind 13 polls the server
 * and posts kind 15 on the main looper, and kind 18 loads alarms and hands kind 19 to the
 * MainThreadExecutor. Any kind no case matches, including 1 to 7, falls to the default branch,
 * which refreshes the message history.
 */
package app.tasks;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.room.TransactionExecutor;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DiffUtil;

import app.common.TargetCallback;

import app.data.alarm.AlarmRepository;
import app.data.database.SettingsStore;
import app.data.database.SosDatabaseHelper;
import app.alarm.AlarmRinger;
import app.alarm.ForceIpv4SocketFactory;
import app.alarm.MainThreadExecutor;
import app.alarm.MessageCrypto;
import app.alarm.PickerResultHandler;
import app.alarms.listeners.AlarmGridAdapter;
import app.welrilix.WelriLixController;
import app.notify.AppNotificationManager;
import app.sos.util.ConnectionRequestManager;
import app.sos.util.PendingRequest;
import app.sos.util.RequestComparator;
import app.sos.util.SosUtils;
import app.sos.ui.MessageAdapter;
import app.sos.ui.SosChatDiffCallback;
import app.util.callbacks.AppDialogBuilder;
import app.util.callbacks.CountdownDialog;
import app.sos.alert.SosNotifier;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.alarms.AlarmsFragment;
import dorvarex.ricordamelo.ui.alarms.NewAlarmFragment;
import dorvarex.ricordamelo.ui.sos.EnterPinBottomSheetDialogFragment;
import dorvarex.ricordamelo.ui.sos.WelriLixActivity;
import dorvarex.ricordamelo.ui.sos.SOSMessageHistoryFragment;

// Small tasks posted to executors and handlers; kind selects which one runs.
public final class DispatchRunnable implements Runnable {
    /**
     * Chosen at construction and never changed; it fixes which branch of run executes and how
     * target and argument are cast.
     */
    public final int kind;
    /**
     * Its type depends on kind; a mismatched pairing fails with ClassCastException when run
     * executes.
     */
    public final Object target;
    public final Object argument;

    public DispatchRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Stores the executor in argument and the runnable in target, matching what case 8 reads back.
     */
    public DispatchRunnable(TransactionExecutor transactionExecutor, Runnable runnable) {
        this.kind = 8;
        this.argument = transactionExecutor;
        this.target = runnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Cases 0 and 8 do the same work and differ only in which constructor usually creates
        // them.
        switch (this.kind) {
            case 0:
                Runnable task = (Runnable) this.target;
                TransactionExecutor transactionExecutor = (TransactionExecutor) this.argument;
                // scheduleNext runs in finally so the executor moves to its next queued task even
                // if this one throws.
                try {
                    task.run();
                } finally {
                    transactionExecutor.scheduleNext();
                }
                return;
            case 8:
                TransactionExecutor queuedExecutor = (TransactionExecutor) this.argument;
                Runnable queuedTask = (Runnable) this.target;
                try {
                    queuedTask.run();
                } finally {
                    queuedExecutor.scheduleNext();
                }
                return;
            // Hands a font that has already been loaded to its callback.
            case 9:
                ((ResourcesCompat.FontCallback) this.target).onFontRetrieved((Typeface) this.argument);
                return;
            // Posts the fallback notification only when the alert activity is not visible, the
            // countdown has not finished and a fall is still active; otherwise it does nothing.
            case 10:
                Context context = (Context) this.argument;
                if (!WelriLixActivity.alertVisible && !WelriLixController.getInstance().isCountdownFinished() && WelriLixController.getInstance().isFallActive()) {
                    Log.i("AppNotificationManager", "WelriLixActivity not visible after timeout, showing fallback notification");
                    AppNotificationManager.showWelriLix(context);
                    return;
                }
                return;
            // Shows a toast naming the user whose connection was approved; target is the context
            // and argument the request.
            case 11:
                Context toastContext = (Context) this.target;
                Toast.makeText(toastContext, toastContext.getString(R.string.sos_connection_approved_for, ((PendingRequest) this.argument).username), Toast.LENGTH_SHORT).show();
                return;
            // Auto-dismisses an approval dialog when its request expires. The lock on
            // ConnectionRequestManager.class keeps the pending request from changing during the
            // check.
            case 12:
                PendingRequest pendingRequest = (PendingRequest) this.target;
                Activity activity = (Activity) this.argument;
                synchronized (ConnectionRequestManager.class) {
                    PendingRequest currentRequest = ConnectionRequestManager.pendingRequest;
                    if (currentRequest != null) {
                        // Acts only if the pending request is still this one, so a newer request
                        // that replaced it is left alone.
                        if (currentRequest.requestId.equals(pendingRequest.requestId)) {
                            Log.d("ConnectionRequestMgr", "Request validity expired, auto-dismissing approval dialog: ".concat(pendingRequest.requestId));
                            SettingsStore.getInstance(activity).clearPendingConnectionRequest();
                            SosUtils.markRequestHandled(activity, pendingRequest.topic, pendingRequest.timestamp);
                            ConnectionRequestManager.dismissDialog();
                            // The toast is skipped when the activity is finishing or destroyed,
                            // but the stored request is still cleared and marked handled.
                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                Toast.makeText(activity, R.string.sos_request_expired, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                return;
            case 13:
                // Poll the pairing topic for pending connection requests and show the newest one.
                Context pollContext = (Context) this.target;
                TargetCallback activityHolder = (TargetCallback) this.argument;
                try {
                    // The topic is the fixed prefix joined to the stored user id, and the poll URL
                    // is the server URL followed by that topic and "/json?poll=1".
                    String pairingTopic = "pillsos_req_".concat(SettingsStore.getInstance(pollContext).getUserUuid());
                    HttpURLConnection connection = (HttpURLConnection) new URL(SettingsStore.getInstance(pollContext).getServerUrl().concat(pairingTopic.concat("/json?poll=1"))).openConnection();
                    try {
                        // Only the connect timeout is set, 5000 ms; any status other than 200 ends
                        // the poll with nothing shown.
                        ForceIpv4SocketFactory.applyTo(connection);
                        connection.setRequestMethod("GET");
                        connection.setConnectTimeout(5000);
                        if (connection.getResponseCode() != 200) {
                            connection.disconnect();
                            return;
                        }
                        ArrayList requests = new ArrayList();
                        // The body is read as UTF-8, one JSON event per line.
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                        while (true) {
                            try {
                                String line = bufferedReader.readLine();
                                if (line == null) {
                                    break;
                                } else if (!line.trim().isEmpty()) {
                                    JSONObject event = new JSONObject(line);
                                    if ("message".equals(event.optString("event"))) {
                                        String payload = SosNotifier.extractMessage(event);
                                        String pairingKey = SettingsStore.getInstance(pollContext).getPairingKey();
                                        String decrypted = MessageCrypto.decrypt(payload, pairingKey);
                                        // A message that does not decrypt with the pairing key is
                                        // skipped and reading continues with the next line.
                                        if (decrypted == null) {
                                            continue;
                                        }
                                        PendingRequest request = PendingRequest.parse(new JSONObject(decrypted), pairingKey);
                                        // Requests already marked handled for their topic and
                                        // timestamp are dropped, so a request is offered only
                                        // once.
                                        if (request != null && !SosUtils.isRequestHandled(pollContext, request.topic, request.timestamp)) {
                                            requests.add(request);
                                        }
                                    }
                                }
                            } catch (Throwable lineError) {
                                try {
                                    bufferedReader.close();
                                } catch (Throwable closeError) {
                                    lineError.addSuppressed(closeError);
                                }
                                throw lineError;
                            }
                        }
                        bufferedReader.close();
                        if (!requests.isEmpty()) {
                            // Only the first request after sorting is shown; every other one is
                            // marked handled so later polls skip it.
                            Collections.sort(requests, new RequestComparator(0));
                            PendingRequest newestRequest = (PendingRequest) requests.get(0);
                            for (int index = 1; index < requests.size(); index++) {
                                PendingRequest olderRequest = (PendingRequest) requests.get(index);
                                SosUtils.markRequestHandled(pollContext, olderRequest.topic, olderRequest.timestamp);
                            }
                            // The dialog work has to run on the UI thread, so the chosen request
                            // goes to the main looper as kind 15.
                            new Handler(Looper.getMainLooper()).post(new DispatchRunnable(15, activityHolder, newestRequest));
                        }
                        connection.disconnect();
                        return;
                    } catch (Exception e) {
                        Log.d("PinPairingManager", "No pending connection requests");
                        connection.disconnect();
                        return;
                    } catch (Throwable failure) {
                        connection.disconnect();
                        throw failure;
                    }
                } catch (Exception unused) {
                    Log.d("PinPairingManager", "No pending connection requests");
                    return;
                }
            // Returns the PIN sheet to input mode and shows the "already connected" message,
            // formatted with argument.
            case 14:
                PickerResultHandler resultHandler = (PickerResultHandler) this.target;
                EnterPinBottomSheetDialogFragment pinFragment = (EnterPinBottomSheetDialogFragment) resultHandler.extra;
                EnterPinBottomSheetDialogFragment.showInputState(pinFragment);
                EnterPinBottomSheetDialogFragment.showMessage(pinFragment, 3, pinFragment.getString(R.string.sos_already_connected_title), pinFragment.getString(R.string.sos_already_connected_receive_msg, this.argument), pinFragment.getString(R.string.btn_close));
                return;
            // Runs on the main thread after kind 13. Nothing happens if the activity is gone,
            // null, finishing or destroyed, or if a request dialog is already showing.
            case 15:
                TargetCallback holder = (TargetCallback) this.target;
                PendingRequest shownRequest = (PendingRequest) this.argument;
                Activity holderActivity = (Activity) holder.target;
                if (holderActivity != null && !holderActivity.isFinishing() && !holderActivity.isDestroyed() && !ConnectionRequestManager.dialogShowing) {
                    // A request for a peer that is already connected is cleared, marked handled
                    // and has its notification cancelled instead of being shown.
                    if (shownRequest.isAlreadyConnected()) {
                        SettingsStore.getInstance(holderActivity).clearPendingConnectionRequest();
                        SosUtils.markRequestHandled(holderActivity, shownRequest.topic, shownRequest.timestamp);
                        ConnectionRequestManager.cancelRequestNotification(holderActivity);
                        return;
                    }
                    ConnectionRequestManager.showRequestDialog(holderActivity, shownRequest);
                    return;
                }
                return;
            // Reports a rejected request. The action notification is always cancelled; the message
            // goes into the PIN sheet when it is still attached to an activity, otherwise into a
            // result notification.
            case 16:
                AlarmRepository approvalCallback = (AlarmRepository) this.target;
                String peerName = (String) this.argument;
                PickerResultHandler pinHandler = (PickerResultHandler) approvalCallback.dbHelper;
                Context appContext = (Context) pinHandler.target;
                ConnectionRequestManager.cancelActionNotification(appContext);
                EnterPinBottomSheetDialogFragment pinSheet = (EnterPinBottomSheetDialogFragment) pinHandler.extra;
                if (pinSheet.isAdded() && pinSheet.getActivity() != null) {
                    EnterPinBottomSheetDialogFragment.showInputState(pinSheet);
                    EnterPinBottomSheetDialogFragment.showMessage(pinSheet, 2, pinSheet.getString(R.string.sos_request_rejected_title), pinSheet.getString(R.string.sos_request_rejected_desc, peerName), null);
                    return;
                }
                ConnectionRequestManager.postResultNotification(appContext, appContext.getString(R.string.sos_request_rejected_title), appContext.getString(R.string.sos_request_rejected_desc, peerName));
                return;
            // Restarts the alarm sound. Holding the ringer's lock keeps ringing and the player
            // stable during the check.
            case 17:
                AlarmRinger alarmRinger = (AlarmRinger) this.target;
                Context soundContext = (Context) this.argument;
                synchronized (alarmRinger) {
                    // Only a ringer that is still ringing is restarted, so a stop that came first
                    // is respected.
                    if (alarmRinger.ringing) {
                        try {
                            if (alarmRinger.mediaPlayer != null) {
                                // An existing player is rewound and started again; with no player,
                                // or if that throws, playSound builds a new one.
                                alarmRinger.mediaPlayer.seekTo(0);
                                alarmRinger.mediaPlayer.start();
                            } else {
                                alarmRinger.playSound(soundContext);
                            }
                        } catch (Exception restartError) {
                            Log.i("AlarmRinger", "Error re-starting MediaPlayer with seekTo: " + restartError.getMessage() + ", re-initializing");
                            alarmRinger.playSound(soundContext);
                        }
                    }
                }
                return;
            // Loads every alarm, then hands the list to the executor stored in the
            // PickerResultHandler singleton's extra, which runs kind 19 to update the fragment.
            case 18:
                AlarmsFragment alarmsFragment = (AlarmsFragment) this.target;
                ArrayList allAlarms = AlarmRepository.getInstance((Context) this.argument).getAllAlarms();
                ((MainThreadExecutor) PickerResultHandler.getInstance().extra).execute(new DispatchRunnable(19, alarmsFragment, allAlarms));
                return;
            case 19:
                AlarmsFragment listFragment = (AlarmsFragment) this.target;
                ArrayList alarms = (ArrayList) this.argument;
                View rootView;
                // The fragment may have been detached or its views torn down while the alarms were
                // loading, so every view and the adapter are checked before use.
                if (listFragment.isAdded() && listFragment.getActivity() != null && (rootView = listFragment.rootView) != null && listFragment.adapter != null) {
                    View emptyMessage = rootView.findViewById(R.id.emptyMessage);
                    // An empty list shows the empty message, hides the grid and clears the adapter.
                    if (alarms.isEmpty()) {
                        if (emptyMessage != null) {
                            emptyMessage.setVisibility(View.VISIBLE);
                        }
                        View gridView = listFragment.gridView;
                        if (gridView != null) {
                            gridView.setVisibility(View.GONE);
                        }
                        AlarmGridAdapter adapter = listFragment.adapter;
                        adapter.alarms.clear();
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    if (emptyMessage != null) {
                        emptyMessage.setVisibility(View.GONE);
                    }
                    View gridView = listFragment.gridView;
                    if (gridView != null) {
                        gridView.setVisibility(View.VISIBLE);
                    }
                    // The adapter keeps its own list, which is cleared and refilled with the
                    // loaded alarms rather than swapped for the new one.
                    AlarmGridAdapter adapter = listFragment.adapter;
                    ArrayList shownAlarms = adapter.alarms;
                    shownAlarms.clear();
                    shownAlarms.addAll(alarms);
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            // Shows a dialog whose title and message each start with the alarm name followed by a
            // string resource; it is skipped if the fragment is no longer attached.
            case 20:
                NewAlarmFragment newAlarmFragment = (NewAlarmFragment) this.target;
                String alarmName = (String) this.argument;
                if (newAlarmFragment.isAdded() && newAlarmFragment.getActivity() != null) {
                    AppDialogBuilder.create(newAlarmFragment.requireContext(), alarmName + " " + newAlarmFragment.getString(R.string.dialog_t_3), alarmName + " " + newAlarmFragment.getString(R.string.dialog_s_7));
                    return;
                }
                return;
            // Deletes the reminder's row by ID, e.g. id 42 gives where-argument "42", then
            // notifies the repository's listeners.
            case 21:
                CountdownDialog countdownDialog = (CountdownDialog) this.target;
                AlarmRepository repository = AlarmRepository.getInstance((Context) this.argument);
                int reminderId = countdownDialog.reminder.id;
                SQLiteDatabase database = ((SosDatabaseHelper) repository.dbHelper).getWritableDatabase();
                database.delete("AvvertimiTable", "ID=?", new String[]{String.valueOf(reminderId)});
                repository.notifyChanged();
                return;
            case 22:
                View focusedView = (View) this.target;
                NestedScrollView nestedScrollView = (NestedScrollView) this.argument;
                // Leaves a 30-pixel margin above the view and clamps at the top: a view at top 100
                // scrolls to 70, one at top 20 scrolls to 0.
                int scrollY = Math.max(0, focusedView.getTop() - 30);
                // x returns to 0 and y reaches the target.
                nestedScrollView.smoothScrollTo(0, scrollY);
                return;
            // Every kind not listed above lands here and updates the SOS message history with the
            // list in argument.
            default:
                SOSMessageHistoryFragment historyFragment = (SOSMessageHistoryFragment) this.target;
                ArrayList entries = (ArrayList) this.argument;
                // Nothing happens unless the fragment is attached and both the list and the empty
                // view exist.
                if (historyFragment.isAdded() && historyFragment.getActivity() != null && historyFragment.messagesList != null && historyFragment.emptyView != null) {
                    View messagesView = historyFragment.messagesList;
                    if (entries.isEmpty()) {
                        messagesView.setVisibility(View.GONE);
                        historyFragment.emptyView.setVisibility(View.VISIBLE);
                        MessageAdapter messageAdapter = historyFragment.messageAdapter;
                        if (messageAdapter != null) {
                            // The diff against an empty list is computed while the adapter still
                            // holds the old entries; the list is then emptied and the removals
                            // dispatched.
                            ArrayList noEntries = new ArrayList();
                            List shownEntries = messageAdapter.messages;
                            SosChatDiffCallback diffCallback = new SosChatDiffCallback(messageAdapter, noEntries, 1);
                            DiffUtil.DiffResult diffOutcome = DiffUtil.calculateDiff(diffCallback);
                            shownEntries.clear();
                            shownEntries.addAll(noEntries);
                            diffOutcome.dispatchUpdatesTo(messageAdapter);
                            return;
                        }
                        return;
                    }
                    messagesView.setVisibility(View.VISIBLE);
                    historyFragment.emptyView.setVisibility(View.GONE);
                    if (historyFragment.messageAdapter != null) {
                        // Both values are read before the update, because adding items changes how
                        // far the list can scroll and how many items it has.
                        boolean canScrollDown = historyFragment.messagesList.canScrollVertically(1);
                        boolean hadAtMostOneItem = historyFragment.messageAdapter.getItemCount() <= 1;
                        MessageAdapter messageAdapter = historyFragment.messageAdapter;
                        List shownEntries = messageAdapter.messages;
                        // Order matters: the diff is calculated while the adapter still holds the
                        // old messages, then the list is replaced and the changes dispatched.
                        SosChatDiffCallback diffCallback = new SosChatDiffCallback(messageAdapter, entries, 1);
                        DiffUtil.DiffResult diffOutcome = DiffUtil.calculateDiff(diffCallback);
                        shownEntries.clear();
                        shownEntries.addAll(entries);
                        diffOutcome.dispatchUpdatesTo(messageAdapter);
                        // It scrolls to the last position only when the list had at most one item
                        // or could not scroll further down.
                        if (hadAtMostOneItem || !canScrollDown) {
                            // The entries list is not empty here, so the item count is at least 1
                            // and the target position is at least 0.
                            historyFragment.messagesList.smoothScrollToPosition(historyFragment.messageAdapter.getItemCount() - 1);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
