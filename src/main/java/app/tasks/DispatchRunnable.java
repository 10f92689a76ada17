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

import app.common.ShapeAppearanceOverlay;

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
     * Chooses the branch in run(); any value not listed there, 23 included, runs the default
     * branch.
     */
    public final int kind;
    /**
     * The expected types of target and argument depend on kind; a mismatch throws
     * ClassCastException only when run() executes.
     */
    public final Object target;
    public final Object argument;

    public DispatchRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Sets kind 8; the executor goes into argument and the task into target, the reverse of the
     * parameter order.
     */
    public DispatchRunnable(TransactionExecutor transactionExecutor, Runnable runnable) {
        this.kind = 8;
        this.argument = transactionExecutor;
        this.target = runnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            // Kinds 0 and 8 behave alike: scheduleNext runs in finally, so the queue keeps moving
            // even when the task throws; the exception still propagates.
            case 0:
                Runnable task = (Runnable) this.target;
                TransactionExecutor transactionExecutor = (TransactionExecutor) this.argument;
                try {
                    task.run();
                } finally {
                    transactionExecutor.scheduleNext();
                }
                return;
            case 8:
                TransactionExecutor transactionExecutor2 = (TransactionExecutor) this.argument;
                Runnable task2 = (Runnable) this.target;
                try {
                    task2.run();
                } finally {
                    transactionExecutor2.scheduleNext();
                }
                return;
            case 9:
                ((ResourcesCompat.FontCallback) this.target).onFontRetrieved((Typeface) this.argument);
                return;
            case 10:
                Context context = (Context) this.argument;
                // The fallback notification is shown only when all three conditions hold;
                // otherwise nothing happens.
                if (!WelriLixActivity.alertVisible && !WelriLixController.getInstance().isCountdownFinished() && WelriLixController.getInstance().isFallActive()) {
                    Log.i("AppNotificationManager", "WelriLixActivity not visible after timeout, showing fallback notification");
                    AppNotificationManager.showWelriLix(context);
                    return;
                }
                return;
            case 11:
                Context context2 = (Context) this.target;
                Toast.makeText(context2, context2.getString(R.string.sos_connection_approved_for, ((PendingRequest) this.argument).username), Toast.LENGTH_SHORT).show();
                return;
            case 12:
                PendingRequest pendingRequest = (PendingRequest) this.target;
                Activity activity = (Activity) this.argument;
                // The check and the clear happen under the class lock, so other code holding the
                // same lock cannot swap the pending request in between.
                synchronized (ConnectionRequestManager.class) {
                    PendingRequest pendingRequest2 = ConnectionRequestManager.pendingRequest;
                    if (pendingRequest2 != null) {
                        // If a newer request replaced this one, its expiry is ignored and that
                        // request stays pending.
                        if (pendingRequest2.requestId.equals(pendingRequest.requestId)) {
                            Log.d("ConnectionRequestMgr", "Request validity expired, auto-dismissing approval dialog: ".concat(pendingRequest.requestId));
                            SettingsStore.getInstance(activity).clearPendingConnectionRequest();
                            SosUtils.markRequestHandled(activity, pendingRequest.topic, pendingRequest.timestamp);
                            ConnectionRequestManager.dismissDialog();
                            // The toast is skipped when the activity is finishing or destroyed.
                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                Toast.makeText(activity, R.string.sos_request_expired, 0).show();
                            }
                        }
                    }
                }
                return;
            case 13:
                // Poll the pairing topic for pending connection requests and show the newest one.
                Context context3 = (Context) this.target;
                ShapeAppearanceOverlay shapeAppearanceOverlay = (ShapeAppearanceOverlay) this.argument;
                HttpURLConnection httpURLConnection = null;
                try {
                    String pairingTopic = "pillsos_req_".concat(SettingsStore.getInstance(context3).getUserUuid());
                    // Each line of the response is read as a separate JSON object until the stream
                    // ends.
                    HttpURLConnection httpURLConnection2 = (HttpURLConnection) new URL(SettingsStore.getInstance(context3).getServerUrl().concat(pairingTopic.concat("/json?poll=1"))).openConnection();
                    try {
                        ForceIpv4SocketFactory.applyTo(httpURLConnection2);
                        httpURLConnection2.setRequestMethod("GET");
                        httpURLConnection2.setConnectTimeout(5000);
                        // Any status other than 200 ends the poll without reading the body.
                        if (httpURLConnection2.getResponseCode() != 200) {
                            httpURLConnection2.disconnect();
                            return;
                        }
                        ArrayList arrayList2 = new ArrayList();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection2.getInputStream(), StandardCharsets.UTF_8));
                        while (true) {
                            try {
                                String readLine = bufferedReader.readLine();
                                if (readLine == null) {
                                    break;
                                } else if (!readLine.trim().isEmpty()) {
                                    JSONObject jSONObject = new JSONObject(readLine);
                                    if ("message".equals(jSONObject.optString("event"))) {
                                        String extractPayload = SosNotifier.extractMessage(jSONObject);
                                        String pairingKey = SettingsStore.getInstance(context3).getPairingKey();
                                        String decrypt = MessageCrypto.decrypt(extractPayload, pairingKey);
                                        // A payload that does not decrypt with the stored pairing
                                        // key is skipped, and the loop continues.
                                        if (decrypt == null) {
                                            continue;
                                        }
                                        PendingRequest parse = PendingRequest.parse(new JSONObject(decrypt), pairingKey);
                                        if (parse != null && !SosUtils.isRequestHandled(context3, parse.topic, parse.timestamp)) {
                                            arrayList2.add(parse);
                                        }
                                    }
                                }
                            } catch (Throwable th) {
                                // When a line fails to parse, the reader is closed, any close
                                // failure is attached as suppressed, and the error is rethrown to
                                // the catch below.
                                try {
                                    bufferedReader.close();
                                } catch (Throwable th2) {
                                    th.addSuppressed(th2);
                                }
                                throw th;
                            }
                        }
                        bufferedReader.close();
                        if (!arrayList2.isEmpty()) {
                            // After sorting, only the first request is shown. The rest are marked
                            // handled so they are not offered again. The shown one is not marked,
                            // so a later poll can return it.
                            Collections.sort(arrayList2, new RequestComparator(0));
                            PendingRequest pendingRequest3 = (PendingRequest) arrayList2.get(0);
                            for (int index = 1; index < arrayList2.size(); index++) {
                                PendingRequest pendingRequest4 = (PendingRequest) arrayList2.get(index);
                                SosUtils.markRequestHandled(context3, pendingRequest4.topic, pendingRequest4.timestamp);
                            }
                            // The dialog step runs as kind 15 on the main looper because it
                            // touches the UI.
                            new Handler(Looper.getMainLooper()).post(new DispatchRunnable(15, shapeAppearanceOverlay, pendingRequest3));
                        }
                        httpURLConnection2.disconnect();
                        return;
                    } catch (Exception e) {
                        httpURLConnection = httpURLConnection2;
                        Log.d("PinPairingManager", "No pending connection requests");
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                            return;
                        }
                        return;
                    } catch (Throwable th3) {
                        httpURLConnection = httpURLConnection2;
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                        throw th3;
                    }
                } catch (Exception unused) {
                    Log.d("PinPairingManager", "No pending connection requests");
                    return;
                }
            case 14:
                PickerResultHandler resultHandler = (PickerResultHandler) this.target;
                Object[] formatArgs = {(String) this.argument};
                EnterPinBottomSheetDialogFragment pinFragment = (EnterPinBottomSheetDialogFragment) resultHandler.extra;
                EnterPinBottomSheetDialogFragment.showInputState(pinFragment);
                EnterPinBottomSheetDialogFragment.showMessage(pinFragment, 3, pinFragment.getString(R.string.sos_already_connected_title), pinFragment.getString(R.string.sos_already_connected_receive_msg, formatArgs), pinFragment.getString(R.string.btn_close));
                return;
            case 15:
                ShapeAppearanceOverlay shapeAppearanceOverlay2 = (ShapeAppearanceOverlay) this.target;
                PendingRequest pendingRequest5 = (PendingRequest) this.argument;
                Activity activity2 = (Activity) shapeAppearanceOverlay2.target;
                // The activity may have gone away before this posted task runs. The task is also
                // dropped while another dialog is showing.
                if (activity2 != null && !activity2.isFinishing() && !activity2.isDestroyed() && !ConnectionRequestManager.dialogShowing) {
                    // A request from an already connected sender only clears its saved state and
                    // notification; no dialog is shown.
                    if (pendingRequest5.isAlreadyConnected()) {
                        SettingsStore.getInstance(activity2).clearPendingConnectionRequest();
                        SosUtils.markRequestHandled(activity2, pendingRequest5.topic, pendingRequest5.timestamp);
                        ConnectionRequestManager.cancelRequestNotification(activity2);
                        return;
                    }
                    ConnectionRequestManager.showRequestDialog(activity2, pendingRequest5);
                    return;
                }
                return;
            case 16:
                AlarmRepository alarmRepository = (AlarmRepository) this.target;
                String str = (String) this.argument;
                PickerResultHandler pickerResultHandler = (PickerResultHandler) alarmRepository.dbHelper;
                Context context4 = (Context) pickerResultHandler.target;
                ConnectionRequestManager.cancelActionNotification(context4);
                EnterPinBottomSheetDialogFragment enterPinBottomSheetDialogFragment = (EnterPinBottomSheetDialogFragment) pickerResultHandler.extra;
                // If the fragment is detached, the rejection is posted as a notification instead.
                if (enterPinBottomSheetDialogFragment.isAdded() && enterPinBottomSheetDialogFragment.getActivity() != null) {
                    EnterPinBottomSheetDialogFragment.showInputState(enterPinBottomSheetDialogFragment);
                    EnterPinBottomSheetDialogFragment.showMessage(enterPinBottomSheetDialogFragment, 2, enterPinBottomSheetDialogFragment.getString(R.string.sos_request_rejected_title), enterPinBottomSheetDialogFragment.getString(R.string.sos_request_rejected_desc, str), null);
                    return;
                }
                ConnectionRequestManager.postResultNotification(context4, context4.getString(R.string.sos_request_rejected_title), context4.getString(R.string.sos_request_rejected_desc, str));
                return;
            case 17:
                AlarmRinger alarmRinger = (AlarmRinger) this.target;
                Context context5 = (Context) this.argument;
                // Holds the ringer's lock so the ringing flag and the player are read
                // consistently. Playback restarts only while the ringer is still ringing.
                synchronized (alarmRinger) {
                    if (alarmRinger.ringing) {
                        try {
                            if (alarmRinger.mediaPlayer != null) {
                                alarmRinger.mediaPlayer.seekTo(0);
                                alarmRinger.mediaPlayer.start();
                            } else {
                                alarmRinger.playSound(context5);
                            }
                        } catch (Exception e2) {
                            Log.i("AlarmRinger", "Error re-starting MediaPlayer with seekTo: " + e2.getMessage() + ", re-initializing");
                            // If seekTo or start throws, the player is rebuilt through playSound.
                            alarmRinger.playSound(context5);
                        }
                    }
                }
                return;
            case 18:
                AlarmsFragment alarmsFragment = (AlarmsFragment) this.target;
                // Alarms are read on the current thread; the UI update is handed to the
                // main-thread executor as kind 19.
                ArrayList allAlarms = AlarmRepository.getInstance((Context) this.argument).getAllAlarms();
                ((MainThreadExecutor) PickerResultHandler.getInstance().extra).execute(new DispatchRunnable(19, alarmsFragment, allAlarms));
                return;
            case 19:
                AlarmsFragment alarmsFragment2 = (AlarmsFragment) this.target;
                ArrayList arrayList3 = (ArrayList) this.argument;
                View view2;
                // The fragment may have detached while loading, or its views may be gone; in that
                // case the result is dropped.
                if (alarmsFragment2.isAdded() && alarmsFragment2.getActivity() != null && (view2 = alarmsFragment2.rootView) != null && alarmsFragment2.adapter != null) {
                    View findViewById = view2.findViewById(R.id.emptyMessage);
                    // An empty list shows the empty message, hides the grid
                    // and clears the adapter.
                    if (arrayList3.isEmpty()) {
                        if (findViewById != null) {
                            findViewById.setVisibility(View.VISIBLE);
                        }
                        View view3 = alarmsFragment2.gridView;
                        if (view3 != null) {
                            view3.setVisibility(View.GONE);
                        }
                        AlarmGridAdapter alarmGridAdapter = alarmsFragment2.adapter;
                        ArrayList arrayList4 = new ArrayList();
                        ArrayList arrayList5 = alarmGridAdapter.alarms;
                        arrayList5.clear();
                        arrayList5.addAll(arrayList4);
                        alarmGridAdapter.notifyDataSetChanged();
                        return;
                    }
                    if (findViewById != null) {
                        findViewById.setVisibility(View.GONE);
                    }
                    View view4 = alarmsFragment2.gridView;
                    if (view4 != null) {
                        view4.setVisibility(View.VISIBLE);
                    }
                    AlarmGridAdapter alarmGridAdapter2 = alarmsFragment2.adapter;
                    ArrayList arrayList6 = alarmGridAdapter2.alarms;
                    arrayList6.clear();
                    arrayList6.addAll(arrayList3);
                    alarmGridAdapter2.notifyDataSetChanged();
                    return;
                }
                return;
            case 20:
                NewAlarmFragment newAlarmFragment = (NewAlarmFragment) this.target;
                String string = (String) this.argument;
                // Runs only while attached, since requireContext throws once the fragment is
                // detached.
                if (newAlarmFragment.isAdded() && newAlarmFragment.getActivity() != null) {
                    AppDialogBuilder.create(newAlarmFragment.requireContext(), string + " " + newAlarmFragment.getString(R.string.dialog_t_3), string + " " + newAlarmFragment.getString(R.string.dialog_s_7));
                    return;
                }
                return;
            case 21:
                CountdownDialog countdownDialog = (CountdownDialog) this.target;
                AlarmRepository alarmRepository2 = AlarmRepository.getInstance((Context) this.argument);
                int reminderId = countdownDialog.reminder.id;
                SQLiteDatabase writableDatabase = ((SosDatabaseHelper) alarmRepository2.dbHelper).getWritableDatabase();
                // The id is passed as a bound argument. notifyChanged runs after the delete so
                // observers reload.
                writableDatabase.delete("AvvertimiTable", "ID=?", new String[]{String.valueOf(reminderId)});
                alarmRepository2.notifyChanged();
                return;
            case 22:
                View view5 = (View) this.target;
                NestedScrollView nestedScrollView = (NestedScrollView) this.argument;
                // The target scroll is the view's top minus 30, floored at 0; for example, top 100
                // gives 70 and top 20 gives 0.
                int max = Math.max(0, view5.getTop() - 30);
                // x returns to 0 and y reaches the target.
                nestedScrollView.smoothScrollTo(0, max);
                return;
            default:
                SOSMessageHistoryFragment sOSMessageHistoryFragment = (SOSMessageHistoryFragment) this.target;
                ArrayList arrayList7 = (ArrayList) this.argument;
                if (sOSMessageHistoryFragment.isAdded() && sOSMessageHistoryFragment.getActivity() != null && sOSMessageHistoryFragment.messagesList != null && sOSMessageHistoryFragment.emptyView != null) {
                    View messagesView = sOSMessageHistoryFragment.messagesList;
                    // An empty list hides the messages, shows the empty view and diffs the adapter
                    // down to no items.
                    if (arrayList7.isEmpty()) {
                        messagesView.setVisibility(View.GONE);
                        sOSMessageHistoryFragment.emptyView.setVisibility(View.VISIBLE);
                        MessageAdapter messageAdapter = sOSMessageHistoryFragment.messageAdapter;
                        if (messageAdapter != null) {
                            ArrayList arrayList8 = new ArrayList();
                            List list = messageAdapter.messages;
                            SosChatDiffCallback sosChatDiffCallback = new SosChatDiffCallback(messageAdapter, arrayList8, 1);
                            // The diff is calculated while the adapter still holds the old list
                            // and dispatched after the swap.
                            DiffUtil.DiffResult diffOutcome = DiffUtil.calculateDiff(sosChatDiffCallback);
                            list.clear();
                            list.addAll(arrayList8);
                            diffOutcome.dispatchUpdatesTo(messageAdapter);
                            return;
                        }
                        return;
                    }
                    messagesView.setVisibility(View.VISIBLE);
                    sOSMessageHistoryFragment.emptyView.setVisibility(View.GONE);
                    if (sOSMessageHistoryFragment.messageAdapter != null) {
                        // Both values are read before the update: whether the list could scroll
                        // further down, and whether it held at most one item.
                        boolean canScrollVertically = sOSMessageHistoryFragment.messagesList.canScrollVertically(1);
                        boolean hadAtMostOneItem = sOSMessageHistoryFragment.messageAdapter.getItemCount() <= 1;
                        MessageAdapter messageAdapter2 = sOSMessageHistoryFragment.messageAdapter;
                        List list2 = messageAdapter2.messages;
                        SosChatDiffCallback sosChatDiffCallback2 = new SosChatDiffCallback(messageAdapter2, arrayList7, 1);
                        DiffUtil.DiffResult diffOutcome2 = DiffUtil.calculateDiff(sosChatDiffCallback2);
                        list2.clear();
                        list2.addAll(arrayList7);
                        diffOutcome2.dispatchUpdatesTo(messageAdapter2);
                        // It scrolls to the last position only when the list had at most one item
                        // or could not scroll further down.
                        if (hadAtMostOneItem || !canScrollVertically) {
                            sOSMessageHistoryFragment.messagesList.smoothScrollToPosition(sOSMessageHistoryFragment.messageAdapter.getItemCount() - 1);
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
