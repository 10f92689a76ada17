/*
 * Shows a bottom sheet with two cards, one to share the user's own PIN and one to enter someone
 * else's, and sends taps on both through one ConnectChoiceClickListener type.
 */
package dorvarex.ricordamelo.ui.sos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.sos.connect.FragmentHolder;

import app.sos.ui.ConnectChoiceClickListener;

import dorvarex.ricordamelo.R;

/**
 * BottomSheet that lets the user choose between sharing their PIN or entering a PIN.
 */
public class ConnectChoiceBottomSheetDialogFragment extends BaseBottomSheetDialogFragment {

    /**
     * Public and not assigned anywhere in this class.
     */
    public FragmentHolder listener;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.dialog_connect_choice_bottomsheet, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        // The integer, 0 for the share card and 1 for the enter card, is how the shared listener
        // type tells the two taps apart.
        view.findViewById(R.id.cardSharePin).setOnClickListener(new ConnectChoiceClickListener(this, 0));
        view.findViewById(R.id.cardEnterPin).setOnClickListener(new ConnectChoiceClickListener(this, 1));
    }

}
