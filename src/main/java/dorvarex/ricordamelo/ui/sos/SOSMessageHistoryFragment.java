package dorvarex.ricordamelo.ui.sos;

import app.sos.a_2;

import a0.c_2;

import adapter.AlarmTextWatcher;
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

import b4.l_2;

import c.h_2;
import c.o_2;

import com.google.android.material.imageview.ShapeableImageView;

import app.sos.util.Contact;
import app.sos.util.SosUtils;

import d1.v_2;
import d1.y0_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;

import k1.w_2;

import app.ntfy.NtfyManager;

import receiver.FragmentReceiver;

import s1.j;

import app.data.database.SettingsStore;

import dorvarex.ricordamelo.R;

import app.alarm.BitmapUtils;
import app.alarm.PickerResultHandler;

public class SOSMessageHistoryFragment extends v_2 {
    public RecyclerView messagesList;
    public TextView emptyView;
    public MessageAdapter messageAdapter;
    public String contactTopic;
    public String contactName;
    public String contactAvatar;
    public View toolbarTitleView;
    public int savedInsetStart = -1;
    public int savedInsetStartWithNavigation = -1;

    public final FragmentReceiver statusReceiver = new FragmentReceiver(this, 2);

    @Override
    public final View z(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sos_message_history, container, false);
    }

    @Override
    public final void K(View view, Bundle savedInstanceState) {
        if (l != null) {
            contactTopic = l.getString("topic");
            contactName = l.getString("name", "Contatto");
            contactAvatar = l.getString("avatar");
        }

        // Called before the contact is loaded so the toolbar shows the argument values at once;
        // loadContact refreshes it again.
        updateToolbar();

        messagesList = view.findViewById(R.id.rvMessageHistory);
        emptyView = view.findViewById(R.id.tvEmptyHistory);

        P();
        messagesList.setLayoutManager(new LinearLayoutManager(1));
        if (messagesList.getItemAnimator() instanceof j) {
            ((j) messagesList.getItemAnimator()).g = false;
        }

        ArrayList initialList = new ArrayList<>();
        messageAdapter = new MessageAdapter(P(), initialList);
        messagesList.setAdapter(messageAdapter);

        loadContact();
        syncMessages();

        // Register the menu provider for the view lifecycle, replacing any earlier registration
        o_2 activity = O();
        AlarmTextWatcher menuProvider = new AlarmTextWatcher(this);
        y0_2 viewLifecycleOwner = p();
        c_2 menuHostHelper = activity.i_3;
        Lifecycle lifecycle = viewLifecycleOwner.getLifecycle();
        HashMap containers = (HashMap) menuHostHelper.d;
        r0.j oldContainer = (r0.j) containers.remove(menuProvider);
        if (oldContainer != null) {
            oldContainer.a.removeObserver(oldContainer.b);
            oldContainer.b = null;
        }
        h_2 observer = new h_2(menuHostHelper, menuProvider);
        containers.put(menuProvider, new r0.j(lifecycle, observer));
    }

    @Override
    public final void G() {
        J = true;
        loadContact();
        syncMessages();
        if (i() != null) {
            if (contactTopic != null) {
                NtfyManager.getInstance(P(), contactTopic).startReceiving();
            }

            String myUuid = SettingsStore.getInstance(P()).getUserUuid();
            // An empty UUID gives no own topic to listen on, so it is skipped.
            if (!myUuid.isEmpty()) {
                NtfyManager.getInstance(P(), myUuid).startReceiving();
            }

            // Registered while the fragment is in the foreground and unregistered when it leaves,
            // so contact updates redraw only a visible screen.
            android.content.IntentFilter filter = new android.content.IntentFilter("dorvarex.ricordamelo.ACTION_SOS_CONTACTS_UPDATED");
            // The flag argument exists only from API 33; with it the receiver gets broadcasts from
            // this app alone.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                P().registerReceiver(statusReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
            } else {
                P().registerReceiver(statusReceiver, filter);
            }
        }
    }

    public final void syncMessages() {
        // No work without a host or a topic; a null topic would leave nothing to sync.
        if (!s() || i() == null || contactTopic == null) return;
        // The application context and a local copy of the topic are handed to the background task,
        // so it does not read the fragment's fields or hold its context.
        android.content.Context context = P().getApplicationContext();
        String topic = contactTopic;
        ((Executor) PickerResultHandler.getInstance().executor).execute(new androidx.work.impl.c_2(this, context, topic, 4));
    }

    @Override
    public final void F() {
        J = true;
        if (i() != null) {
            try {
                // Unregistering a receiver that was never registered throws; that happens when
                // there was no host at registration time.
                P().unregisterReceiver(statusReceiver);
            } catch (Exception ignored) {
            }
        }
    }

    public final void loadContact() {
        if (i() == null || contactTopic == null) return;
        Contact c = SosUtils.findContact(P(), contactTopic);
        if (c != null) {
            if (contactAvatar == null || contactAvatar.isEmpty()) {
                contactAvatar = c.avatar;
            }
            // The stored contact fills in only what the arguments left blank; "Contatto" counts as
            // blank because it is the default.
            if (contactName == null || contactName.isEmpty() || "Contatto".equals(contactName)) {
                contactName = c.name;
            }
        }
        updateToolbar();
    }

    public final void updateToolbar() {
        if (!s() || g() == null) return;

        androidx.appcompat.widget.Toolbar toolbar = g().findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Remember the original insets so they can be restored when the view goes away
            if (savedInsetStart == -1) {
                savedInsetStart = toolbar.getContentInsetStart();
                savedInsetStartWithNavigation = toolbar.getContentInsetStartWithNavigation();
            }
            int contentInsetEnd = toolbar.getContentInsetEnd();
            toolbar.d();
            toolbar.z.a(0, contentInsetEnd);
            toolbar.setContentInsetStartWithNavigation(0);
        }

        if (g() != null) {
            a_2 appCompat = g().l();
            if (appCompat != null) {
                if (toolbarTitleView == null) {
                    toolbarTitleView = LayoutInflater.from(P()).inflate(R.layout.toolbar_contact_title, null);
                }

                ShapeableImageView ivToolbarAvatar = toolbarTitleView.findViewById(R.id.ivToolbarAvatar);
                TextView tvToolbarName = toolbarTitleView.findViewById(R.id.tvToolbarName);

                if (tvToolbarName != null) {
                    // A null, empty or whitespace-only name falls back to "Contatto", the same
                    // default used when the arguments carry no name.
                    String nameToShow = (contactName != null && !contactName.trim().isEmpty()) ? contactName : "Contatto";
                    tvToolbarName.setText(nameToShow);
                }
                if (ivToolbarAvatar != null) {
                    BitmapUtils.setImageFromBase64(ivToolbarAvatar, contactAvatar);
                }

                // Show the contact's avatar and name as a custom title view
                if (appCompat.p() != toolbarTitleView) {
                    appCompat.O(false);
                    i.a_2 params = new i.a_2(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    params.a = Gravity.START | Gravity.CENTER_VERTICAL;
                    appCompat.K(toolbarTitleView, params);
                    appCompat.N(true);
                }
            }
        }
    }

    @Override
    public final void B() {
        J = true;
        if (g() != null) {
            androidx.appcompat.widget.Toolbar toolbar = g().findViewById(R.id.toolbar);
            // Restores only if the insets were captured; otherwise the toolbar was never changed
            // by this fragment.
            if (toolbar != null && savedInsetStart != -1) {
                int contentInsetEnd = toolbar.getContentInsetEnd();
                toolbar.d();
                toolbar.z.a(savedInsetStart, contentInsetEnd);
                toolbar.setContentInsetStartWithNavigation(savedInsetStartWithNavigation);
            }
        }

        if (g() != null) {
            a_2 appCompat = g().l();
            if (appCompat != null) {
                appCompat.N(false);
                appCompat.J();
                appCompat.O(true);
                // Any failure while reading the previous title is ignored, leaving the toolbar
                // title as it is.
                try {
                    w_2 element = l_2.f(g()).b.f();
                    if (element != null && element.j_2 != null) {
                        appCompat.U(element.j_2);
                        g().setTitle(element.j_2);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        // Dropping the title view makes the next view inflate a fresh one instead of reusing a
        // view from the destroyed layout.
        toolbarTitleView = null;
    }
}
