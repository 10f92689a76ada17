/*
 * Shows the message history for the contact whose topic arrives in the fragment arguments, and
 * puts that contact's avatar and name in the activity's action bar as a custom title.
 * onViewCreated reads the arguments and sets up the list with an empty adapter. It then fills in
 * missing name and avatar from the stored contact and starts a background sync on the shared
 * executor. onResume repeats both steps, starts ntfy receiving on the contact's topic and on the
 * user's own UUID, and registers a receiver for the contacts-updated broadcast, which onPause
 * unregisters. updateToolbar saves the toolbar's original start insets in two fields before
 * zeroing them, and onDestroyView puts them and the navigation label back.
 */
package dorvarex.ricordamelo.ui.sos;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;

import adapter.HistoryMenuProvider;
import app.sos.ui.MessageAdapter;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;

import app.sos.util.Contact;
import app.sos.util.SosUtils;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import app.ntfy.NtfyManager;

import receiver.FragmentReceiver;

import androidx.recyclerview.widget.SimpleItemAnimator;

import app.data.database.SettingsStore;

import dorvarex.ricordamelo.R;

import app.alarm.BitmapUtils;
import app.alarm.PickerResultHandler;

public class SOSMessageHistoryFragment extends Fragment {
    public RecyclerView messagesList;
    public TextView emptyView;
    public MessageAdapter messageAdapter;
    public String contactTopic;
    public String contactName;
    public String contactAvatar;
    public View toolbarTitleView;
    /**
     * -1 means the toolbar's original start insets have not been captured yet. Once set, these
     * fields are never reset, so a later updateToolbar cannot overwrite them with the zero insets
     * it applied itself.
     */
    public int savedInsetStart = -1;
    public int savedInsetStartWithNavigation = -1;

    /**
     * Registered in onResume and unregistered in onPause, so it only receives broadcasts while the
     * fragment is resumed.
     */
    public final FragmentReceiver statusReceiver = new FragmentReceiver(this, 2);

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sos_message_history, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Without arguments contactTopic stays null, and loadContact and syncMessages then return
        // at once, leaving the list empty; the name falls back to "Contatto" when the key is
        // missing or holds null.
        if (getArguments() != null) {
            contactTopic = getArguments().getString("topic");
            contactName = getArguments().getString("name", "Contatto");
            contactAvatar = getArguments().getString("avatar");
        }

        // Runs before the list is set up so the action bar shows the argument name and avatar at
        // once; loadContact calls it again after reading the stored contact.
        updateToolbar();

        messagesList = view.findViewById(R.id.rvMessageHistory);
        emptyView = view.findViewById(R.id.tvEmptyHistory);

        messagesList.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Disabling change animations keeps rows that are updated in place from cross-fading on
        // every refresh.
        if (messagesList.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) messagesList.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        // The adapter starts with no rows; the sync task started below is what fills the history.
        ArrayList initialList = new ArrayList<>();
        messageAdapter = new MessageAdapter(requireContext(), initialList);
        messagesList.setAdapter(messageAdapter);

        loadContact();
        syncMessages();

        // Register the menu provider for the view lifecycle, replacing any earlier registration
        HistoryMenuProvider menuProvider = new HistoryMenuProvider(this);
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Running these on every resume picks up contact edits and new messages from while the
        // screen was paused; on first display they run both here and in onViewCreated.
        loadContact();
        syncMessages();
        if (getContext() != null) {
            if (contactTopic != null) {
                NtfyManager.getInstance(requireContext(), contactTopic).startReceiving();
            }

            // Receiving is also started on the user's own UUID topic, unless the stored UUID is
            // empty.
            String myUuid = SettingsStore.getInstance(requireContext()).getUserUuid();
            if (!myUuid.isEmpty()) {
                NtfyManager.getInstance(requireContext(), myUuid).startReceiving();
            }

            android.content.IntentFilter filter = new android.content.IntentFilter("dorvarex.ricordamelo.ACTION_SOS_CONTACTS_UPDATED");
            // From Android 13 (TIRAMISU) a runtime receiver must declare whether it is exported;
            // RECEIVER_NOT_EXPORTED limits it to broadcasts sent from within the app.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                requireContext().registerReceiver(statusReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
            } else {
                requireContext().registerReceiver(statusReceiver, filter);
            }
        }
    }

    public final void syncMessages() {
        // Bails out when detached or without a topic; the task gets the application context, not
        // the activity, plus a local copy of the topic.
        if (!isAdded() || getContext() == null || contactTopic == null) return;
        android.content.Context context = requireContext().getApplicationContext();
        String topic = contactTopic;
        ((Executor) PickerResultHandler.getInstance().executor).execute(new app.ntfy.ContactTask(this, context, topic, 4));
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (getContext() != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // so the exception is swallowed and pausing always completes.
                requireContext().unregisterReceiver(statusReceiver);
            } catch (Exception ignored) {
            }
        }
    }

    public final void loadContact() {
        if (getContext() == null || contactTopic == null) return;
        // Stored values only fill gaps. The argument avatar is kept unless null or empty. The name
        // is replaced when it is null, empty or still the "Contatto" placeholder: an argument name
        // "Contatto" with a stored name "N" becomes "N".
        Contact c = SosUtils.findContact(requireContext(), contactTopic);
        if (c != null) {
            if (contactAvatar == null || contactAvatar.isEmpty()) {
                contactAvatar = c.avatar;
            }
            if (contactName == null || contactName.isEmpty() || "Contatto".equals(contactName)) {
                contactName = c.name;
            }
        }
        updateToolbar();
    }

    public final void updateToolbar() {
        // Returns when detached, since requireContext and the activity lookups below would
        // otherwise fail.
        if (!isAdded() || getActivity() == null) return;

        androidx.appcompat.widget.Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Remember the original insets so they can be restored when the view goes away
            if (savedInsetStart == -1) {
                savedInsetStart = toolbar.getContentInsetStart();
                savedInsetStartWithNavigation = toolbar.getContentInsetStartWithNavigation();
            }
            // setContentInsetsRelative sets both sides, so the current end inset is read and
            // passed back unchanged while only the start is zeroed.
            int contentInsetEnd = toolbar.getContentInsetEnd();
            toolbar.setContentInsetsRelative(0, contentInsetEnd);
            toolbar.setContentInsetStartWithNavigation(0);
        }

        if (getActivity() != null) {
            ActionBar appCompat = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (appCompat != null) {
                // Inflated once per view lifecycle and reused by later calls; onDestroyView clears
                // it so the next view gets a fresh one.
                if (toolbarTitleView == null) {
                    toolbarTitleView = LayoutInflater.from(requireContext()).inflate(R.layout.toolbar_contact_title, null);
                }

                ShapeableImageView ivToolbarAvatar = toolbarTitleView.findViewById(R.id.ivToolbarAvatar);
                TextView tvToolbarName = toolbarTitleView.findViewById(R.id.tvToolbarName);

                if (tvToolbarName != null) {
                    // A null, empty or whitespace-only name shows "Contatto" instead.
                    String nameToShow = (contactName != null && !contactName.trim().isEmpty()) ? contactName : "Contatto";
                    tvToolbarName.setText(nameToShow);
                }
                if (ivToolbarAvatar != null) {
                    BitmapUtils.setImageFromBase64(ivToolbarAvatar, contactAvatar);
                }

                // Show the contact's avatar and name as a custom title view
                if (appCompat.getCustomView() != toolbarTitleView) {
                    // The identity check stops repeated calls from reinstalling the custom view;
                    // it is installed on the first call or after something else replaced the
                    // action bar's custom view.
                    appCompat.setDisplayShowTitleEnabled(false);
                    ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                    appCompat.setCustomView(toolbarTitleView, params);
                    appCompat.setDisplayShowCustomEnabled(true);
                }
            }
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null) {
            androidx.appcompat.widget.Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            // Restores only when updateToolbar actually captured insets; -1 means this fragment
            // never changed the toolbar.
            if (toolbar != null && savedInsetStart != -1) {
                int contentInsetEnd = toolbar.getContentInsetEnd();
                toolbar.setContentInsetsRelative(savedInsetStart, contentInsetEnd);
                toolbar.setContentInsetStartWithNavigation(savedInsetStartWithNavigation);
            }
        }

        if (getActivity() != null) {
            ActionBar appCompat = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (appCompat != null) {
                // Removes the custom title, turns the standard title back on and sets it to the
                // current navigation destination's label, because the title stayed hidden while
                // this screen was shown.
                appCompat.setDisplayShowCustomEnabled(false);
                appCompat.setCustomView(null);
                appCompat.setDisplayShowTitleEnabled(true);
                try {
                    // findNavController throws IllegalStateException when no NavController is
                    // found, so the exception is caught and view teardown still completes.
                    NavDestination element = Navigation.findNavController(getActivity(), R.id.nav_host_fragment).getCurrentDestination();
                    if (element != null && element.getLabel() != null) {
                        appCompat.setTitle(element.getLabel());
                        getActivity().setTitle(element.getLabel());
                    }
                } catch (Exception ignored) {
                }
            }
        }
        // Dropping the reference lets the old title view go with the destroyed view; the next
        // updateToolbar inflates a new one.
        toolbarTitleView = null;
    }
}
