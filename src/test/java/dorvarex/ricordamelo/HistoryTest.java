/*
 * Stores one contact and writes rows straight into the sent and received tables through the app's
 * SosDatabaseHelper. It then opens that contact's history from the SOS tab and reads the entries
 * its adapter holds. The tests cover time order, live updates, clearing, disconnecting and how
 * much history is kept and shown.
 */
package dorvarex.ricordamelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import adapter.HistoryMenuProvider;

import app.data.alarm.CallbackHandler;
import app.data.database.SettingsStore;
import app.data.database.SosDatabaseHelper;
import app.sos.history.SosHistoryEntry;

import app.sos.util.SosUtils;
import dorvarex.ricordamelo.ui.alarms.MainActivity;
import dorvarex.ricordamelo.ui.sos.SOSMessageHistoryFragment;
import ntfy.NtfyServer;

/** A contact's message history, clearing it and disconnecting the contact. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private static final String PEER = TestSupport.PEER;
    private static final String PEER_KEY = TestSupport.PEER_KEY;
    /**
     * 86,400,000 ms, used to date a row 31 days back.
     */
    private static final long DAY = 86_400_000L;

    private NtfyServer server;
    private MainActivity activity;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.storePeer(System.currentTimeMillis() - 60_000L);
        activity = TestSupport.launch();
        context = activity.getApplicationContext();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer(server);
    }

    private void insert(String table, String message, long at, boolean delivered) {
        ContentValues row = new ContentValues();
        row.put("contact_topic", PEER);
        row.put("message", message);
        row.put("timestamp", at);
        // Only delivered rows set ack_delivered, and other rows leave the column out of the
        // insert.
        if (delivered) row.put("ack_delivered", 1);
        database().insert(table, null, row);
    }

    private SQLiteDatabase database() {
        // The database is reached through CallbackHandler's target, cast to SosDatabaseHelper, so
        // rows land where the history screen reads them.
        return ((SosDatabaseHelper) CallbackHandler.getInstance(context).target).getWritableDatabase();
    }

    private SOSMessageHistoryFragment openHistory() {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_sos);
        ShadowLooper.idleMainLooper();
        RecyclerView contacts = activity.findViewById(R.id.rvContacts);
        // The first row is the one stored contact, and clicking it must navigate to its history.
        contacts.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.nav_sos_history, Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        // The history screen is the nav host's primary navigation fragment.
        return (SOSMessageHistoryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @SuppressWarnings("unchecked")
    private List<SosHistoryEntry> shown(SOSMessageHistoryFragment history) {
        // The adapter may not exist yet, so the wait comes first, and the idle lets queued updates
        // reach the list.
        TestSupport.waitFor(() -> history.messageAdapter != null);
        ShadowLooper.idleMainLooper();
        return (List<SosHistoryEntry>) history.messageAdapter.messages;
    }

    @Test
    public void aContactsHistoryShowsInTimeOrderAndIsClearedThenTheContactDisconnected() {
        long now = System.currentTimeMillis();
        // Sent three seconds ago and received two seconds ago, so oldest-first order puts Help
        // before Coming, whatever table each came from.
        insert("sos_sent_history", "Help", now - 3000L, true);
        insert("sos_received_history", "Coming", now - 2000L, false);
        SOSMessageHistoryFragment history = openHistory();
        // The toolbar shows the stored contact's name.
        assertEquals("Anna", ((TextView) activity.findViewById(R.id.tvToolbarName)).getText().toString());
        TestSupport.waitFor(() -> shown(history).size() == 2);
        List<SosHistoryEntry> entries = shown(history);
        assertEquals("Help", entries.get(0).text);
        // The sent row inserted as delivered shows as delivered.
        assertTrue(entries.get(0).delivered);
        assertEquals("Coming", entries.get(1).text);

        // A message arriving while the history is open shows.
        SosUtils.updateContactStatus(context, PEER, "All well", "RECEIVED");
        TestSupport.waitFor(() -> shown(history).size() == 3);

        shadowOf(activity).clickMenuItem(HistoryMenuProvider.ITEM_CLEAR);
        // Clearing asks for confirmation, and the positive button empties the list.
        TestSupport.click(TestSupport.latestDialog().getWindow().getDecorView(), R.id.btnDialogPositive);
        TestSupport.waitFor(() -> shown(history).isEmpty());

        shadowOf(activity).clickMenuItem(HistoryMenuProvider.ITEM_DISCONNECT);
        TestSupport.click(TestSupport.latestDialog().getWindow().getDecorView(), R.id.btnDialogPositive);
        String ownTopic = SettingsStore.getInstance(context).getUserUuid();
        // The expected text names the own topic with ALL, and the wait below needs it on both
        // topics.
        String disconnect = "DISCONNECT_SOS:" + ownTopic + ":ALL";
        // Both are sealed with the contact's key, which the other phone holds as its own.
        TestSupport.waitFor(() -> disconnect.equals(TestSupport.lastPlain(server, PEER, PEER_KEY)) && disconnect.equals(TestSupport.lastPlain(server, ownTopic, PEER_KEY)));
        // Afterwards the contact is gone and navigation is back on the SOS tab.
        assertNull(SosUtils.findContact(context, PEER));
        assertEquals(R.id.nav_sos, Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
    }

    @Test
    public void theHistoryKeepsThirtyDaysAndShowsTheLatestHundred() {
        long now = System.currentTimeMillis();
        // Dated 31 days back, outside the thirty days kept.
        insert("sos_received_history", "Too old", now - 31 * DAY, false);
        // 105 sent rows one second apart: m0 is oldest at now minus 105 s, m104 newest at now
        // minus 1 s.
        for (int i = 0; i < 105; i++) insert("sos_sent_history", "m" + i, now - 105_000L + i * 1000L, false);
        SOSMessageHistoryFragment history = openHistory();
        TestSupport.waitFor(() -> shown(history).size() == 100);
        List<SosHistoryEntry> entries = shown(history);
        // Only the newest 100 show, oldest first, so m0 to m4 drop and the list runs m5 to m104.
        assertEquals("m5", entries.get(0).text);
        assertEquals("m104", entries.get(99).text);
        // The old row is deleted from the table, not just hidden.
        try (android.database.Cursor old = database().rawQuery("SELECT * FROM sos_received_history", null)) {
            assertEquals(0, old.getCount());
        }
    }
}
