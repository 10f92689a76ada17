/*
 * Bottom sheet that inflates the what's-new layout and hands clicks on its got-it button to a
 * ViewClickListener built with this fragment and code 8.
 */
package dorvarex.ricordamelo.ui.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.ViewClickListener;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.sos.BaseBottomSheetDialogFragment;

public class WhatsNewBottomSheetDialogFragment extends BaseBottomSheetDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Standard layout inflation */
        return inflater.inflate(R.layout.dialog_whats_new_bottomsheet, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        com.google.android.material.button.MaterialButton _gotItButton = view.findViewById(R.id.btnWhatsNewGotIt);
        // If the layout has no such button, the sheet gets no click handler instead of throwing.
        if (_gotItButton != null) {
            _gotItButton.setOnClickListener(new ViewClickListener(this, 8));
        }
    }
}
