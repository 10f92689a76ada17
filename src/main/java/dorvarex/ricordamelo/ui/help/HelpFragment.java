package dorvarex.ricordamelo.ui.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.datepicker.n_2;
import com.google.android.material.datepicker.o_2;

import androidx.fragment.app.Fragment;

import dorvarex.ricordamelo.R;

public class HelpFragment extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {

        // There are no null checks, so fragment_help must contain faq4_b and faq3_b, or setting
        // the listeners throws.
        Button settings = view.findViewById(R.id.faq4_b);
        Button batteryLogs = view.findViewById(R.id.faq3_b);

        settings.setOnClickListener(new n_2(this, 7));
        batteryLogs.setOnClickListener(new o_2(this, 5));
    }
}
