/*
 * Lists the stored emergency contacts and, on each resume, reloads them, pings every contact's
 * topic over ntfy with this device's UUID, pairing key and name, and listens for the
 * contacts-updated broadcast until paused. refreshContacts copies the stored contacts into the
 * contacts field, diffs them against the adapter's list, refills that list and dispatches the
 * changes, then switches between the list and the empty-state view. The static styleLabels helper
 * bolds and colors each line's text up to and including its first colon within a range of a
 * SpannableStringBuilder.
 */
package dorvarex.ricordamelo.ui.sos;

import app.sos.ui.ContactListAdapter;
import app.sos.ui.SosChatDiffCallback;
import adapter.SosClickListener;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.ntfy.ContactTask;

import app.sos.util.ConnectionRequestManager;
import app.sos.util.Contact;
import app.sos.util.SosUtils;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.ntfy.NtfyManager;

import receiver.FragmentReceiver;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.data.database.SettingsStore;

import dorvarex.ricordamelo.R;

public class SosFragment extends Fragment {
    // Bolds and colors the "label:" part of every line in the given range
    public static void styleLabels(SpannableStringBuilder ssb, int start, int end, int color) {
        // Splitting with limit -1 keeps trailing empty lines, and each line advances offset by its
        // length plus one for the newline, so offsets stay aligned with ssb. Example: range "Name:
        // A\nAge: 3" starting at 10 styles 10..15, then offset 8 styles 18..22.
        String text = ssb.subSequence(start, end).toString();
        String[] lines = text.split("\n", -1);
        int offset = 0;
        for (String line : lines) {
            // Only the first colon counts, and the span includes the colon; a line without one
            // gets no span.
            int colonIndex = line.indexOf(':');
            if (colonIndex != -1) {
                int labelStart = start + offset;
                int labelEnd = labelStart + colonIndex + 1;
                // EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge of the label from
                // taking the bold or color.
                ssb.setSpan(new StyleSpan(Typeface.BOLD), labelStart, labelEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(color), labelStart, labelEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            offset += line.length() + 1;
        }
    }

    public View rootView;
    /**
     * One final list is reused: refreshContacts clears and refills it from storage, and onResume
     * iterates it to send pings.
     */
    public final ArrayList<Contact> contacts = new ArrayList<>();

    public RecyclerView contactsList;
    public ContactListAdapter contactsAdapter;
    public View emptyState;

    /**
     * Only registered between onResume and onPause.
     */
    public final FragmentReceiver contactsReceiver = new FragmentReceiver(this, 3);

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sos, container, false);
        return rootView;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        contactsList = rootView.findViewById(R.id.rvContacts);
        emptyState = rootView.findViewById(R.id.layoutEmptyState);

        contactsList.setLayoutManager(new LinearLayoutManager(requireContext()));
        if (contactsList.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) contactsList.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        contactsAdapter = new ContactListAdapter(requireContext());
        contactsList.setAdapter(contactsAdapter);

        // The card and the button share one listener built with the same arguments, so a tap on
        // either is handled the same way.
        SosClickListener sosListener = new SosClickListener(this, 0);
        View cardConnectContact = rootView.findViewById(R.id.cardConnectContact);
        View btnConnectContact = rootView.findViewById(R.id.btnConnectContact);
        // Null checks let layouts that lack these views still load.
        if (cardConnectContact != null) cardConnectContact.setOnClickListener(sosListener);
        if (btnConnectContact != null) btnConnectContact.setOnClickListener(sosListener);

        View btnLearnWhenSent = rootView.findViewById(R.id.btnSosLearnWhenSent);
        if (btnLearnWhenSent != null) {
            btnLearnWhenSent.setOnClickListener(new SosClickListener(this, 1));
        }

        // First fill before onResume runs, which refreshes again.
        refreshContacts();
    }

    public final void refreshContacts() {
        if (!isAdded() || getContext() == null) return;
        contacts.clear();
        contacts.addAll(SosUtils.getContacts(requireContext()));

        ContactListAdapter adapter = contactsAdapter;
        // calculateDiff runs before the adapter's list is cleared and refilled, and
        // dispatchUpdatesTo runs after, so the notifications match the adapter's new contents.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new SosChatDiffCallback(adapter, contacts, 0));
        // The adapter's own list is emptied and refilled in place rather than replaced.
        ArrayList items = adapter.contacts;
        items.clear();
        if (contacts != null) {
            items.addAll(contacts);
        }
        diffResult.dispatchUpdatesTo(adapter);

        // With zero contacts the list is hidden and the empty-state layout is shown instead.
        boolean isEmpty = contacts.isEmpty();
        contactsList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        emptyState.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // The title is reset on every resume so it shows the SOS network title whenever this
            // screen returns.
            getActivity().setTitle(R.string.sos_emergency_network);
        }
        refreshContacts();
        // A pending connection request is only restored once at least one contact is stored.
        if (getActivity() != null && SosUtils.hasStoredContacts(getActivity())) {
            ConnectionRequestManager.restorePendingRequest((AppCompatActivity) getActivity());
        }

        // Ping every contact's topic, skipping this device's own
        if (getContext() != null && !contacts.isEmpty()) {
            String myUuid = SettingsStore.getInstance(requireContext()).getUserUuid();
            // One manager, keyed by this device's UUID, sends every ping.
            NtfyManager ntfyManager = NtfyManager.getInstance(requireContext(), myUuid);

            for (Contact contact : contacts) {
                String topicToPing = contact.topic;
                if (topicToPing != null) {
                    Context senderContext = ntfyManager.context;
                    // The sender's UUID, pairing key and name are read again from the manager's
                    // context for each contact.
                    String senderUuid = SettingsStore.getInstance(senderContext).getUserUuid();
                    String pairingKey = SettingsStore.getInstance(senderContext).getPairingKey();
                    String myName = SettingsStore.getInstance(senderContext).getUserName();

                    if (topicToPing.equals(senderUuid)) continue;
                    // Null parts are dropped along with their colon: UUID "u1", key "k" and name
                    // "N" give "PING_SOS:u1:k:N", and a null key gives "PING_SOS:u1:N".
                    String payload = "PING_SOS:" + senderUuid +
                            (pairingKey != null ? ":" + pairingKey : "") +
                            (myName != null ? ":" + myName : "");
                    // Each ping runs on its own new thread, keeping the sends off the main thread.
                    new Thread(new ContactTask(ntfyManager, topicToPing, payload, 3)).start();
                }
            }
        }

        if (getContext() != null) {
            android.content.IntentFilter filter = new android.content.IntentFilter("dorvarex.ricordamelo.ACTION_SOS_CONTACTS_UPDATED");
            // On Android 13 and later the receiver must be registered as not exported, which
            // limits it to broadcasts sent from within the app.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                requireContext().registerReceiver(contactsReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
            } else {
                requireContext().registerReceiver(contactsReceiver, filter);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (getContext() != null) {
            try {
                // Unregistering a receiver that is not registered throws, so the exception is
                // swallowed and pausing always completes.
                requireContext().unregisterReceiver(contactsReceiver);
            } catch (Exception ignored) {
            }
        }
    }
}
