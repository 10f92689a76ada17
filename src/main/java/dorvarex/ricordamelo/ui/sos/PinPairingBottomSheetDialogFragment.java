/*
 * Generates a random six-digit PIN, shows it both as a spaced code and as one digit per box, and
 * saves it through a PinStorageTask on its own thread. Opening the view calls
 * ConnectionRequestManager.dismissDialog, sets forceShow and starts a pending-request sync.
 * onDestroyView and onDismiss both clear forceShow, and stop syncing when no contacts are stored.
 * The share and close buttons use one listener type, told apart by 0 and 1.
 */
package dorvarex.ricordamelo.ui.sos;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.security.SecureRandom;

import app.sos.util.PinStorageTask;
import app.sos.util.ConnectionRequestManager;
import app.sos.util.SosUtils;

import app.sos.ui.PinPairingClickListener;

import dorvarex.ricordamelo.R;

/**
 * Dialog that displays a 6-digit pairing PIN.
 */
public class PinPairingBottomSheetDialogFragment extends BaseBottomSheetDialogFragment {

    /**
     * pin holds the six plain digits, and formattedPin holds the same digits split three and three
     * with a space, as shown in tvCode.
     */
    public String pin;
    public String formattedPin;

    @Override
    public final void onDestroyView() {
        // forceShow is reset whenever the view goes away, and syncing stops only if no contacts
        // were stored by then.
        super.onDestroyView();
        ConnectionRequestManager.forceShow = false;
        if (getContext() != null && !SosUtils.hasStoredContacts(getContext())) {
            ConnectionRequestManager.stopSync();
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        TextView tvCode = view.findViewById(R.id.tvCode);
        Button shareBtn = view.findViewById(R.id.btnShare);
        Button closeBtn = view.findViewById(R.id.btnCloseSheet);

        // The order is dismissDialog first, then the forceShow flag, then the sync.
        ConnectionRequestManager.dismissDialog();
        ConnectionRequestManager.forceShow = true;
        ConnectionRequestManager.syncPendingRequest(requireContext());

        SecureRandom random = new SecureRandom();
        // nextInt(900_000) yields 0 to 899999, so adding 100000 gives 100000 to 999999: always six
        // digits and never a leading zero.
        int randomNum = random.nextInt(900_000) + 100_000;
        pin = String.valueOf(randomNum);
        formattedPin = pin;
        
        if (formattedPin != null && formattedPin.length() >= 6) {
            String digits = formattedPin.replaceAll("[^0-9]", "");
            if (digits.length() == 6) {
                // Example: 482913 becomes "482 913".
                formattedPin = digits.substring(0, 3) + " " + digits.substring(3);
            }
        }
        
        // The stored value is the plain pin, not the spaced form.
        new Thread(new PinStorageTask(1, requireContext(), pin)).start();

        String digitsOnly = pin.replaceAll("[^0-9]", "");
        if (digitsOnly.length() == 6) {
            TextView[] digitViews = new TextView[]{
                    view.findViewById(R.id.tvDigit1),
                    view.findViewById(R.id.tvDigit2),
                    view.findViewById(R.id.tvDigit3),
                    view.findViewById(R.id.tvDigit4),
                    view.findViewById(R.id.tvDigit5),
                    view.findViewById(R.id.tvDigit6)
            };
            // Each view gets one digit, so for 482913 tvDigit1 shows "4" and tvDigit6 shows "3";
            // views the layout lacks are skipped.
            for (int i = 0; i < 6; i++) {
                if (digitViews[i] != null) {
                    digitViews[i].setText(String.valueOf(digitsOnly.charAt(i)));
                }
            }
        }

        if (tvCode != null) {
            tvCode.setText(formattedPin);
        }

        shareBtn.setOnClickListener(new PinPairingClickListener(this, 0));
        if (closeBtn != null) {
            closeBtn.setOnClickListener(new PinPairingClickListener(this, 1));
        }

    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        ConnectionRequestManager.forceShow = false;
        if (getContext() != null && !SosUtils.hasStoredContacts(getContext())) {
            ConnectionRequestManager.stopSync();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.dialog_pin_pairing_bottomsheet, container, false);
    }

}
