/*
 * Collects a six-digit pairing PIN typed one digit per box and starts pairing on a background
 * thread. onViewCreated gives every box a focus scroller plus a text watcher and key listener that
 * receive its index, and gives the last box an editor-action listener. submitPin checks for
 * exactly six digits, hides the keyboard, disables the connect button with a verifying label, then
 * hands the PIN to a PinPairingTask together with a main-thread Handler and a PickerResultHandler.
 * The static showInputState and showMessage take the fragment as an argument and do nothing once
 * it is no longer added.
 */
package dorvarex.ricordamelo.ui.sos;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import app.tasks.AppTask;

import com.google.android.material.button.MaterialButton;
import app.ui.ViewClickListener;
import com.google.android.material.imageview.ShapeableImageView;

import app.common.TargetCallback;

import app.sos.util.ConnectionRequestManager;
import app.sos.util.SosUtils;

import app.util.callbacks.AppDialogBuilder;

import app.sos.alert.SosNotifier;

import app.sos.ui.PinBackspaceKeyListener;
import app.sos.ui.PinDigitTextWatcher;
import app.sos.ui.PinEditorActionListener;
import app.sos.ui.ScrollOnFocusListener;

import app.alarm.PickerResultHandler;

import app.sos.util.PinPairingTask;

import dorvarex.ricordamelo.R;

/**
 * Dialog that allows the user to enter a pairing PIN.
 */
public class EnterPinBottomSheetDialogFragment extends BaseBottomSheetDialogFragment {
    /**
     * Six boxes in layout order etPin1 to etPin6; a box's array index is the index passed to its
     * text watcher and key listener, and submitPin joins the boxes in this order.
     */
    public EditText[] pinInputs;

    public MaterialButton connectButton;
    /**
     * Not assigned anywhere in this class.
     */
    public TargetCallback pinController;

    public ShapeableImageView waitingAvatar;
    public TextView waitingTitle;

    /**
     * The input and waiting layouts are alternate views; showInputState hides the waiting one and
     * shows the input one.
     */
    public View inputStateLayout;
    public View waitingStateLayout;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_enter_pin_bottomsheet, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        this.inputStateLayout = view.findViewById(R.id.layoutInputState);
        this.waitingStateLayout = view.findViewById(R.id.layoutWaitingState);

        this.connectButton = view.findViewById(R.id.btnConnect);
        this.waitingAvatar = view.findViewById(R.id.ivWaitingAvatar);
        this.waitingTitle = view.findViewById(R.id.tvWaitingTitle);

        this.pinInputs = new EditText[]{
                view.findViewById(R.id.etPin1),
                view.findViewById(R.id.etPin2),
                view.findViewById(R.id.etPin3),
                view.findViewById(R.id.etPin4),
                view.findViewById(R.id.etPin5),
                view.findViewById(R.id.etPin6)
        };

        NestedScrollView scrollEnterPin = view.findViewById(R.id.scrollEnterPin);
        View layoutPinBoxes = view.findViewById(R.id.layoutPinBoxes);

        // A box the layout lacks is skipped, so listeners are attached only to boxes that were
        // found.
        for (int i = 0; i < pinInputs.length; i++) {
            if (pinInputs[i] != null) {
                pinInputs[i].setOnFocusChangeListener(new ScrollOnFocusListener(layoutPinBoxes, scrollEnterPin));
                
                // Editor action on the last pin box
                if (i == pinInputs.length - 1) {
                    pinInputs[i].setOnEditorActionListener(new PinEditorActionListener(this));
                }

                // Passing i lets each watcher and key listener know which of the six boxes it
                // serves.
                pinInputs[i].addTextChangedListener(new PinDigitTextWatcher(this, i));
                pinInputs[i].setOnKeyListener(new PinBackspaceKeyListener(this, i));
            }
        }

        connectButton.setOnClickListener(new ViewClickListener(this, 9));

        if (pinInputs != null && pinInputs[0] != null) {
            // The AppTask is posted 300 ms after the view is created, and only when the first box
            // exists.
            view.postDelayed(new AppTask(this, 23), 300);
        }
    }

    /**
     * Example: boxes holding "1", "2", " 3", "4", "5" and an empty one join to "12345", five
     * digits, so only a toast is shown; a box holding "12" still adds two digits, so "12", "3",
     * "4", "5", "6" and an empty box pass as "123456".
     */
    public final void submitPin() {
        StringBuilder otpBuilder = new StringBuilder();
        if (pinInputs != null) {
            for (EditText f : pinInputs) {
                if (f != null && f.getText() != null) {
                    otpBuilder.append(f.getText().toString().trim());
                }
            }
        }
        // Anything outside 0-9 is dropped after joining, so letters or symbols in a box never
        // count toward the six digits.
        String otp = otpBuilder.toString().replaceAll("[^0-9]", "");
        
        if (otp.length() != 6) {
            Toast.makeText(requireContext(), R.string.otp_must_be_6_digits, Toast.LENGTH_SHORT).show();
            return;
        }

        // Hide keyboard
        try {
            View rootView = getView();
            if (rootView != null && getContext() != null) {
                InputMethodManager imm = (InputMethodManager)
                        requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                }
            }
        } catch (Exception ignored) {
        }

        // Disable the connect button and update text state
        connectButton.setEnabled(false);
        connectButton.setText(R.string.otp_verifying);

        // The application context is handed to the background work instead of the fragment's,
        // since it is not tied to the fragment's lifetime.
        final Context appCtx = requireContext().getApplicationContext();
        PickerResultHandler resultHandler = new PickerResultHandler(15, this, appCtx, false);
        // Work posted to this Handler runs on the main thread; PinPairingTask receives it
        // alongside the result handler.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each accepted submit starts its own new Thread.
        new Thread(
                new PinPairingTask(otp, mainHandler, resultHandler, appCtx, 2)).start();
    }

    /**
     * Does nothing unless fragment.isAdded() is true and its view is non-null. Otherwise it swaps back to the
     * input layout and restores the sos_connect_btn label.
     */
    public static void showInputState(
            EnterPinBottomSheetDialogFragment fragment) {
        if (!fragment.isAdded() || fragment.getView() == null) {
            return;
        }
        if (fragment.waitingStateLayout != null) {
            fragment.waitingStateLayout.setVisibility(View.GONE);
        }
        if (fragment.inputStateLayout != null) {
            fragment.inputStateLayout.setVisibility(View.VISIBLE);
        }

        // Undoes the disabled state and the verifying label that submitPin set.
        if (fragment.connectButton != null) {
            fragment.connectButton.setEnabled(true);
            fragment.connectButton.setText(R.string.sos_connect_btn);
        }
    }

    /**
     * Shows a dialog only when isAdded() is true and getContext() is non-null. A null btnText keeps the builder's
     * own button text.
     */
    public static void showMessage(EnterPinBottomSheetDialogFragment fragment, int iconRes, String title, String desc, String btnText) {
        if (fragment.isAdded()) {
            if (fragment.getContext() != null) {
                AppDialogBuilder builder = new AppDialogBuilder(fragment.requireContext(), iconRes);
                builder.setTitle(title);
                builder.setMessage(desc);
                if (btnText != null) {
                    builder.positiveText = btnText;
                }
                builder.show();
            }
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // After dismissal with no contacts stored, request syncing is stopped and
        // SosNotifier.instance is cleared; with at least one contact both are left alone, and a
        // null context skips the check entirely.
        super.onDismiss(dialog);
        if (getContext() != null && !SosUtils.hasStoredContacts(getContext())) {
            ConnectionRequestManager.stopSync();
            SosNotifier.instance = null;
        }
    }
}
