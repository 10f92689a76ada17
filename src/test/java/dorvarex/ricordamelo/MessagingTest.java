/*
 * Runs a local message server and a stored contact, launches the app, then checks what the app
 * posts and what it stores. It reads posts by decrypting the last message on a topic and counts
 * rows with raw SQL. Outgoing messages go on the own topic with the own key, and incoming ones are
 * published on the contact's topic with the contact's key. Other tests cover the offline outbox
 * and its worker, the IPv4 socket factory, a rate-limited server, the missed-reminder send and
 * message classification.
 */
package dorvarex.ricordamelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Executors;

import app.alarm.AlarmRinger;
import app.alarm.MessageCrypto;
import app.data.alarm.CallbackHandler;
import app.data.alarm.DebugLog;
import app.data.database.SettingsStore;
import app.data.database.SosDatabaseHelper;
import app.ntfy.NtfyManager;
import app.sos.AppCompatHelper;

import app.sos.util.SosUtils;
import app.util.SosMessageType;
import dorvarex.ricordamelo.core.sos.SOSOutboxWorker;
import dorvarex.ricordamelo.services.MissedAlarmReceiver;
import dorvarex.ricordamelo.services.ProtectionService;
import dorvarex.ricordamelo.ui.alarms.MainActivity;
import ntfy.NtfyServer;

/** Receiving, I'm OK and SOS, the outbox and the missed reminder's send, with the message server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private static final String PEER = TestSupport.PEER;
    private static final String PEER_KEY = TestSupport.PEER_KEY;

    private NtfyServer server;
    private MainActivity activity;
    private Context context;
    private String ownTopic;
    private String ownKey;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // A contact paired a minute ago, stored as pairing stores it.
        TestSupport.storePeer(System.currentTimeMillis() - 60_000L);
        activity = TestSupport.launch();
        context = activity.getApplicationContext();
        ownTopic = SettingsStore.getInstance(context).getUserUuid();
        ownKey = SettingsStore.getInstance(context).getPairingKey();
    }

    @After
    public void tearDown() {
        // The ringer is a singleton, so a ring started by one test is stopped before the next.
        AlarmRinger.getInstance().stopRinging(context);
        TestSupport.stopServer(server);
    }

    private void waitForPlain(String topic, String key, String prefix) {
        TestSupport.waitFor(() -> {
            String plain = TestSupport.lastPlain(server, topic, key);
            // A null from lastPlain keeps waiting, and only a text starting with the prefix ends
            // the wait.
            return plain != null && plain.startsWith(prefix);
        });
    }

    private int rows(String table, String where) {
        CallbackHandler dao = CallbackHandler.getInstance(context);
        // The where clause is pasted into the SQL as is, so callers quote string values
        // themselves.
        try (Cursor cursor = ((SosDatabaseHelper) dao.target).getReadableDatabase().rawQuery("SELECT * FROM " + table + " WHERE " + where, null)) {
            return cursor.getCount();
        }
    }

    private void startProtection() {
        // The launch asked to start ProtectionService. The test builds and starts it from that
        // intent, then idles the looper so its start-up work runs.
        Intent started = shadowOf((Application) context).getNextStartedService();
        assertNotNull(started);
        assertEquals(ProtectionService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ProtectionService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    private NotificationManager notifications() {
        return context.getSystemService(NotificationManager.class);
    }

    @Test
    public void imOkAndSosArePostedEncryptedAndNotedAsSent() {
        // Committed synchronously, so the flag is stored before the click.
        SettingsStore.getInstance(context).databasePrefs.edit().putBoolean("im_ok_explained", true).commit();
        TestSupport.click(activity.getWindow().getDecorView(), R.id.btn_im_ok_action);
        waitForPlain(ownTopic, ownKey, "IM_OK_SOS:" + context.getString(R.string.im_ok_status_msg));
        TestSupport.waitFor(() -> rows("sos_sent_history", "contact_topic = '" + PEER + "'") == 1);

        // sendSosAlarm returns true, the SOS goes out on the own topic, and notification 1005
        // follows.
        assertTrue(AppCompatHelper.sendSosAlarm(context, "Help"));
        waitForPlain(ownTopic, ownKey, "ALARM_SOS:Help");
        TestSupport.waitFor(() -> shadowOf(notifications()).getNotification(1005) != null);
    }

    @Test
    public void theServiceReceivesTheContactsMessagesAndActsOnEachType() {
        startProtection();
        // Starting the service posts notification 70001.
        assertNotNull(shadowOf(notifications()).getNotification(70001));

        server.publish(PEER, MessageCrypto.encrypt("ALARM_SOS:Help me", PEER_KEY), null);
        TestSupport.waitFor(() -> shadowOf(notifications()).getNotification(1001) != null);
        // An incoming SOS posts notification 1001, starts ringing and stores one received row.
        assertTrue(AlarmRinger.getInstance().ringing);
        assertEquals(1, rows("sos_received_history", "contact_topic = '" + PEER + "'"));
        // The sender gets a delivery ACK on its topic.
        waitForPlain(PEER, PEER_KEY, "ACK_SOS:" + ownTopic);
        // The notification opens the app on the contact's history with the SOS dialog.
        Intent open = shadowOf(shadowOf(notifications()).getNotification(1001).fullScreenIntent).getSavedIntent();
        MainActivity shown = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Anna", TestSupport.dialogText(R.id.tvDialogTitle));
        assertEquals("Help me", TestSupport.dialogText(R.id.tvDialogMessage));
        assertEquals(R.id.nav_sos_history, androidx.navigation.Navigation.findNavController(shown, R.id.nav_host_fragment).getCurrentDestination().getId());
        // The dialog's positive button stops the ring.
        TestSupport.latestDialog().findViewById(R.id.btnDialogPositive).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(AlarmRinger.getInstance().ringing);

        server.publish(PEER, MessageCrypto.encrypt("IM_OK_SOS:All well", PEER_KEY), null);
        TestSupport.waitFor(() -> shadowOf(notifications()).getNotification(1002) != null);

        // An ACK from the contact on the own topic marks the sent message delivered.
        SosUtils.updateContactStatus(context, ownTopic, "Help", "SENT");
        server.publish(ownTopic, MessageCrypto.encrypt("ACK_SOS:" + PEER, ownKey), null);
        TestSupport.waitFor(() -> rows("sos_sent_history", "ack_delivered = 1") == 1);

        // The rename carries the new name and the sender's topic.
        server.publish(PEER, MessageCrypto.encrypt("NAME_UPDATE_SOS:Bella:" + PEER, PEER_KEY), null);
        TestSupport.waitFor(() -> "Bella".equals(SosUtils.findContact(context, PEER).name));

        // A ping carries the contact's topic, key and name, and the reply on the contact's topic
        // carries the own topic and own key.
        server.publish(PEER, MessageCrypto.encrypt("PING_SOS:" + PEER + ":" + PEER_KEY + ":Bella", PEER_KEY), null);
        waitForPlain(PEER, PEER_KEY, "PONG_SOS:" + ownTopic + ":" + ownKey);

        server.publish(PEER, MessageCrypto.encrypt("DISCONNECT_SOS:" + PEER + ":ALL", PEER_KEY), null);
        // A disconnect with ALL removes the contact.
        TestSupport.waitFor(() -> SosUtils.findContact(context, PEER) == null);
    }

    @Test
    public void anOfflineSendWaitsInTheOutboxUntilTheWorkerSendsIt() throws Exception {
        // Keeps the port, so the restarted server answers at the address the app already uses.
        int port = server.port();
        server.stop();
        // Sending still returns true with the server down, and the message goes to the outbox
        // instead.
        assertTrue(AppCompatHelper.sendSosAlarm(context, "Help"));
        DebugLog outbox = DebugLog.getInstance(context);
        TestSupport.waitFor(outbox::hasPendingMessages);

        server = NtfyServer.start(port);
        SOSOutboxWorker worker = TestWorkerBuilder.from(context, SOSOutboxWorker.class, Executors.newSingleThreadExecutor()).build();
        // doWork is called directly, and success means it posted the queued SOS, emptied the
        // outbox and posted notification 1006.
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        assertEquals("ALARM_SOS:Help", TestSupport.lastPlain(server, ownTopic, ownKey));
        assertFalse(outbox.hasPendingMessages());
        assertNotNull(shadowOf(notifications()).getNotification(1006));
    }

    @Test
    public void anIpv6SocketIsKeptWhenItsIpv4ReconnectIsRefused() throws Exception {
        int refusedPort;
        // Opening and closing a socket on port 0 yields a port nothing listens on, so a connect
        // there is refused.
        try (java.net.ServerSocket gone = new java.net.ServerSocket(0)) {
            refusedPort = gone.getLocalPort();
        }
        java.net.InetAddress v6Address = java.net.InetAddress.getByName("::1");
        try (java.net.ServerSocket listening = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
             java.net.Socket overV6 = new java.net.Socket() {
                 @Override
                 public java.net.InetAddress getInetAddress() {
                     return v6Address;
                 }
             }) {
            overV6.connect(listening.getLocalSocketAddress());
            // The factory gets the refused port and must still return a socket while leaving the
            // original open.
            java.net.Socket tls = new app.alarm.ForceIpv4SocketFactory(null).createSocket(overV6, "127.0.0.1", refusedPort, true);
            assertNotNull(tls);
            assertFalse(overV6.isClosed());
        }
    }

    @Test
    public void aRateLimitedDisconnectWaitsInTheOutbox() throws Exception {
        com.sun.net.httpserver.HttpServer limited = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        limited.createContext("/", exchange -> {
            // Every request gets 429, and -1 means no response body.
            exchange.sendResponseHeaders(429, -1);
            exchange.close();
        });
        limited.start();
        try {
            // Points the app's server URL at the limited server, committed synchronously before
            // the send.
            SettingsStore.getInstance(context).personalPrefs.edit().putString("serverUrl", "http://127.0.0.1:" + limited.getAddress().getPort() + "/").commit();
            NtfyManager.getInstance(context, PEER).sendDisconnect(PEER, PEER_KEY, ownTopic);
            // The refused disconnect is kept in the outbox rather than dropped.
            TestSupport.waitFor(DebugLog.getInstance(context)::hasPendingMessages);
        } finally {
            // Stopped in finally with no delay, even if the wait fails.
            limited.stop(0);
        }
    }

    @Test
    public void aMissedReminderIsSentToTheContacts() {
        // A missed-reminder broadcast with ID 7 and time 08:00 must send an SOS naming the stored
        // user.
        new MissedAlarmReceiver().onReceive(context, new Intent(context, MissedAlarmReceiver.class).putExtra("ID", 7).putExtra("Orario", "08:00"));
        waitForPlain(ownTopic, ownKey, "ALARM_SOS:");
        String sent = TestSupport.lastPlain(server, ownTopic, ownKey);
        // Passes the sent text as the failure message, so a miss shows what went out.
        assertTrue(sent, sent.contains(SettingsStore.getInstance(context).getUserName()));
    }

    @Test
    public void messagesAreClassifiedAndStaleOrForeignOnesDropped() {
        assertEquals(1, SosMessageType.parseType("ACK_SOS:x"));
        assertEquals(2, SosMessageType.parseType("DISCONNECT_SOS:x:ALL"));
        assertEquals(3, SosMessageType.parseType("NAME_UPDATE_SOS:n:x"));
        assertEquals(4, SosMessageType.parseType("IM_OK_SOS:ok"));
        assertEquals(5, SosMessageType.parseType("ALARM_SOS:help"));
        assertEquals(6, SosMessageType.parseType("PING_SOS:x"));
        assertEquals(7, SosMessageType.parseType("PONG_SOS:x"));
        assertEquals(8, SosMessageType.parseType("NOT_PAIRED_SOS:x"));
        // Each prefix maps to its code from 1 to 8, anything else is 0, and displayText drops the
        // prefix.
        assertEquals(0, SosMessageType.parseType("hello"));
        assertEquals("Help", SosMessageType.displayText("ALARM_SOS:Help"));

        NtfyManager peer = NtfyManager.getInstance(context, PEER);
        // handleIncoming takes a send time in seconds, so now is in seconds too.
        long now = System.currentTimeMillis() / 1000L;
        // A SOS is kept for a day; a rename only for five minutes.
        peer.handleIncoming(MessageCrypto.encrypt("ALARM_SOS:Late", PEER_KEY), now - 86_401L);
        // 301 s is past the 300 s allowed for a rename.
        peer.handleIncoming(MessageCrypto.encrypt("NAME_UPDATE_SOS:Old:" + PEER, PEER_KEY), now - 301L);
        // A message sealed with a key nobody here holds is dropped.
        peer.handleIncoming(MessageCrypto.encrypt("ALARM_SOS:Forged", MessageCrypto.deriveKey("stranger")), now);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(notifications()).getNotification(1001));
        assertEquals("Anna", SosUtils.findContact(context, PEER).name);
        // None of the three leaves a notification, a rename or a received row.
        assertEquals(0, rows("sos_received_history", "1"));

        // 86,000 s is inside the day, so this one shows.
        peer.handleIncoming(MessageCrypto.encrypt("ALARM_SOS:Recent", PEER_KEY), now - 86_000L);
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(notifications()).getNotification(1001));

        // An ACK from a sender no message went to marks nothing delivered.
        SosUtils.updateContactStatus(context, ownTopic, "Help", "SENT");
        // Waits until the sent row exists and is undelivered before the ACK arrives.
        TestSupport.waitFor(() -> rows("sos_sent_history", "ack_delivered = 0") == 1);
        NtfyManager.getInstance(context, ownTopic).handleIncoming(MessageCrypto.encrypt("ACK_SOS:stranger", ownKey), now);
        assertEquals(0, rows("sos_sent_history", "ack_delivered = 1"));
    }
}
