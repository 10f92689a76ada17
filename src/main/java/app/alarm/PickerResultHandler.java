/*
 * Two unrelated roles share one class, told apart by the constructor used. The private one builds
 * the process-wide executors; the public one builds a pairing controller that reuses the same
 * fields with other meanings. onContactResolved must run on the main thread, since it changes the
 * sheet's views directly. It records the attempt in SosNotifier, shows the waiting state, then on
 * the network pool encrypts and posts the request and runs ApprovalPoller. Every outcome returns
 * to the main thread through an AlarmRepository built around this controller.
 */
package app.alarm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.UUID;
import java.util.concurrent.Executors;

import androidx.fragment.app.Fragment;

import app.data.alarm.AlarmRepository;
import app.data.database.SettingsStore;
import app.sos.alert.SosNotifier;
import app.sos.util.ApprovalPoller;
import app.sos.util.ConnectionRequestManager;
import app.sos.util.PendingRequest;
import app.sos.util.PinStorageTask;
import app.sos.util.StatusMessageTask;
import app.util.files.FileUtils;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.sos.EnterPinBottomSheetDialogFragment;

/**
 * The app's executors, and the controller of one PIN pairing.
 * The shared instance (getInstance) holds executor (network pool), target (disk, one thread) and
 * extra (main thread). A pairing controller (kind 15) holds target = the application context and
 * extra = the PIN sheet: once the other phone's card was found by its PIN, it sends this phone's
 * connection request to the other phone's request topic, shows the waiting state and listens for
 * the answer (ApprovalPoller).
 */
public final class PickerResultHandler {
    /**
     * Volatile for the double-checked locking in getInstance, so no thread sees a partly built
     * instance.
     */
    private static volatile PickerResultHandler instance;

    public final int kind;
    public final Object executor;
    public final Object target;
    public final Object extra;
    public final boolean flag;

    private PickerResultHandler() {
        this.kind = 0;
        // Network work, with at most three tasks running at once.
        this.executor = Executors.newFixedThreadPool(3);
        // A single thread, so disk tasks run one after another in submission order.
        this.target = Executors.newSingleThreadExecutor();
        this.extra = new MainThreadExecutor(new Handler(Looper.getMainLooper()), 1);
        this.flag = false;
    }

    public PickerResultHandler(int kind, Fragment fragment, Context context, boolean flag) {
        this.kind = kind;
        // A controller has no executor of its own; onContactResolved uses the shared instance's
        // pool.
        this.executor = null;
        this.target = context;
        this.extra = fragment;
        this.flag = flag;
    }

    public static PickerResultHandler getInstance() {
        // Double-checked: the lock is taken only while no instance exists yet.
        if (instance == null) {
            synchronized (PickerResultHandler.class) {
                if (instance == null) {
                    instance = new PickerResultHandler();
                }
            }
        }
        return instance;
    }

    private EnterPinBottomSheetDialogFragment sheet() {
        // Valid only on a pairing controller. On the shared instance, extra is an executor and
        // this cast throws ClassCastException.
        return (EnterPinBottomSheetDialogFragment) extra;
    }

    /** The entered code led to no phone (or could not be read): back to input, with an error. */
    public void showInvalidCodeError() {
        EnterPinBottomSheetDialogFragment sheet = sheet();
        EnterPinBottomSheetDialogFragment.showInputState(sheet);
        // getString throws on a fragment that is not attached, so the message is shown only while
        // the sheet is added.
        if (sheet.isAdded()) {
            EnterPinBottomSheetDialogFragment.showMessage(sheet, 2, sheet.getString(R.string.otp_invalid_title),
                    sheet.getString(R.string.otp_invalid_msg), sheet.getString(R.string.btn_close));
        }
    }

    /**
     * The other phone's card was read: the request goes to its request topic, encrypted with its
     * key, then this phone waits for the answer on its own response topic.
     */
    public void onContactResolved(String name, String key, String avatar, String contactId) {
        Context context = (Context) target;
        // A fresh random id for this attempt, passed to both the waiting notification and the
        // poller.
        String requestId = UUID.randomUUID().toString();
        // The time is taken once, so the posted request and the poller share the same send time.
        long sentAt = System.currentTimeMillis();
        SosNotifier.MODE_PIN = requestId;
        // Set before the request is sent, so SosNotifier already holds this attempt's id and
        // controller when any answer can come back.
        SosNotifier.instance = this;
        postWaitingNotification(name, key, avatar, requestId);
        Handler main = new Handler(Looper.getMainLooper());
        // Created on the main thread and captured by the background task; it carries the card's
        // avatar as the fallback for the new contact.
        AlarmRepository callback = new AlarmRepository(this, avatar);
        ((java.util.concurrent.Executor) getInstance().executor).execute(() -> {
            // Settings and the avatar file are read on the pool thread, away from the main thread.
            SettingsStore settings = SettingsStore.getInstance(context);
            PendingRequest request = new PendingRequest();
            request.requestId = requestId;
            request.username = settings.getUserName();
            request.topic = settings.getUserUuid();
            request.key = settings.getPairingKey();
            request.avatar = FileUtils.loadAvatar(context);
            request.timestamp = sentAt;
            request.status = "PENDING";
            try {
                // Sealed with the key read from the other phone's card. A null from encrypt
                // becomes an exception, so encryption and posting failures share one catch.
                String body = MessageCrypto.encrypt(request.toJson().toString(), key);
                if (body == null) throw new IllegalStateException("Cannot encrypt the request");
                int status = PinStorageTask.post(context, "pillsos_req_" + contactId, body);
                // Only statuses 200 to 299 pass, because integer division gives 2 only for them.
                // For example, 201 / 100 = 2 but 404 / 100 = 4.
                if (status / 100 != 2) throw new IllegalStateException("Request refused: " + status);
            } catch (Exception e) {
                Log.e("PinPairingManager", "Failed sending connection request", e);
                // A failure is reported on the main thread with code 2, and no polling starts.
                main.post(new StatusMessageTask(callback, 2));
                return;
            }
            // Polling runs on the same pool thread, only after a successful post, with the same
            // id, key and send time.
            new ApprovalPoller(context, requestId, key, requestId, sentAt, main, callback).run();
        });
    }

    /**
     * Shows that this phone waits for the other to approve: the sheet's waiting state and a
     * notification (7778). The review demo request is answered at once by its demo caregiver.
     */
    public void postWaitingNotification(String name, String key, String avatar, String requestId) {
        Context context = (Context) target;
        EnterPinBottomSheetDialogFragment sheet = sheet();
        // Views are changed only while the sheet is attached and has a view, and each one is
        // null-checked on its own.
        if (sheet.isAdded() && sheet.getView() != null) {
            if (sheet.inputStateLayout != null) sheet.inputStateLayout.setVisibility(View.GONE);
            if (sheet.waitingStateLayout != null) sheet.waitingStateLayout.setVisibility(View.VISIBLE);
            if (sheet.waitingTitle != null) sheet.waitingTitle.setText(sheet.getString(R.string.sos_waiting_for, name));
            if (sheet.waitingAvatar != null) BitmapUtils.setImageFromBase64(sheet.waitingAvatar, avatar);
        }
        SosNotifier.pendingNotification = requestId;
        ConnectionRequestManager.postResultNotification(context, context.getString(R.string.sos_waiting_title),
                context.getString(R.string.sos_waiting_for, name));
        // For this request id, approval is simulated: StatusMessageTask with code 0 is posted to
        // the main thread after 1500 ms.
        if ("google_review_demo_req".equals(requestId)) {
            new Handler(Looper.getMainLooper()).postDelayed(new StatusMessageTask(new AlarmRepository(this, avatar), 0), 1500L);
        }
    }
}
