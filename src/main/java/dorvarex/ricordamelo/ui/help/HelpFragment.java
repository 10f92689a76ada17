/*
 * Inflates the help layout and wires two FAQ buttons: faq4_b gets a HelpClickListener with code 7,
 * and faq3_b gets a ViewClickListener with code 5, each built with this fragment.
 */
package dorvarex.ricordamelo.ui.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.ui.HelpClickListener;
import app.ui.ViewClickListener;

import androidx.fragment.app.Fragment;

import dorvarex.ricordamelo.R;

public class HelpFragment extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {

        Button settings = view.findViewById(R.id.faq4_b);
        Button batteryLogs = view.findViewById(R.id.faq3_b);

        // Both lookups are used without null checks, so the layout must contain both ids or this
        // throws a NullPointerException.
        settings.setOnClickListener(new HelpClickListener(this, 7));
        batteryLogs.setOnClickListener(new ViewClickListener(this, 5));
    }
}
