/*
 * Drives the app under Robolectric against a local NtfyServer that is started fresh for each test,
 * covering the SOS contacts flows end to end. The flows are the contacts list and its pings,
 * sharing a PIN card, answering a connection request by dialog or by notification action, request
 * expiry, and pairing by entering another phone's PIN. The app's traffic is observed by decrypting
 * the latest message on a topic with that topic's key and polling until the expected one appears.
 * Each test must call launch first, because it fills the activity, the context and the device's
 * own topic and key. tearDown clears the static dialog and sync state in ConnectionRequestManager
 * so that nothing carries over into the next test.
 */
package dorvarex.ricordamelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.alarm.MessageCrypto;
import app.base.HostOwner;
import app.data.database.SettingsStore;
import app.sos.util.ConnectionRequestManager;

import app.sos.util.PendingRequest;
import app.sos.util.SosUtils;
import dorvarex.ricordamelo.core.sos.ConnectionRequestActionReceiver;
import dorvarex.ricordamelo.ui.alarms.MainActivity;
import ntfy.NtfyServer;

/** The contacts screen, pairing by sharing a PIN, and pairing by entering one. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    /**
     * The other phone's topic and key come from TestSupport, so contacts stored by
     * TestSupport.storePeer and the messages built here name the same peer.
     */
    private static final String PEER = TestSupport.PEER;
    private static final String PEER_KEY = TestSupport.PEER_KEY;

    private NtfyServer server;
    private MainActivity activity;
    private Context context;
    /**
     * The device's own topic (its user UUID) and pairing key. Requests to this device go to
     * "pillsos_req_" plus this topic and responses to "pillsos_resp_" plus this topic, both
     * encrypted with ownKey.
     */
    private String ownTopic;
    private String ownKey;

    /**
     * The server is running before any test launches the activity, so the app's connections find
     * it from the start.
     */
    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    /**
     * These fields stay null until a test calls this, so every helper that reads them needs launch
     * to have run first.
     */
    private void launch() {
        activity = TestSupport.launch();
        context = activity.getApplicationContext();
        ownTopic = SettingsStore.getInstance(context).getUserUuid();
        ownKey = SettingsStore.getInstance(context).getPairingKey();
    }

    @After
    public void tearDown() {
        // The server goes first: it ends the request stream that stopSync would wait on.
        TestSupport.stopServer(server);
        // The dialog and forceShow are static, so they are reset here to make the next test's
        // dialogShowing start out false.
        ConnectionRequestManager.dismissDialog();
        ConnectionRequestManager.forceShow = false;
        ConnectionRequestManager.stopSync();
    }

    private void openSosTab() {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_sos);
        // Idling runs the navigation and fragment transactions queued by the selection, so the SOS
        // tab's views exist before anyone looks them up.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Polls until the latest message on the topic decrypts with the key and, when a status is
     * given, contains that status in quotes. For example, "APPROVED" matches text holding
     * "APPROVED" with its quotes. A null status accepts any message, and the latest plaintext is
     * then parsed as JSON.
     */
    private JSONObject waitForJson(String topic, String key, String status) throws Exception {
        TestSupport.waitFor(() -> {
            String plain = TestSupport.lastPlain(server, topic, key);
            return plain != null && (status == null || plain.contains("\"" + status + "\""));
        });
        return new JSONObject(TestSupport.lastPlain(server, topic, key));
    }

    /** The card the other phone posts under its PIN. */
    private void peerSharesPin(String pin, String topic) throws Exception {
        // The card carries the name, the topic that a pairing request will be sent to, that
        // topic's key and an empty avatar.
        JSONObject card = new JSONObject().put("name", "Anna").put("topic", topic).put("key", PEER_KEY).put("avatar", "");
        // The card is posted on the PIN's topic, encrypted with a key derived from the salt prefix
        // followed by the PIN. Only someone holding the PIN can both find it and read it, which
        // mirrors how the app's own card is read at the sharing test.
        server.publish(MessageCrypto.pinTopic(pin), MessageCrypto.encrypt(card.toString(), MessageCrypto.deriveKey("pillsos_pin_salt_v1_" + pin)), null);
    }

    /**
     * A PENDING request from the peer stamped with the current time, so it falls inside the
     * five-minute window checked by the expiry test.
     */
    private String peerRequest(String requestId) throws Exception {
        return new JSONObject().put("req_id", requestId).put("name", "Anna").put("topic", PEER).put("key", PEER_KEY)
                .put("avatar", "").put("ts", System.currentTimeMillis()).put("status", "PENDING").toString();
    }

    /**
     * Opens the connect sheet, chooses to enter a PIN, puts one digit into each of the six boxes
     * and taps connect. The PIN must have at least six characters or substring throws. For
     * "654321", etPin1 gets "6" and etPin6 gets "1".
     */
    private void enterPin(String pin) {
        openSosTab();
        TestSupport.click(activity.findViewById(R.id.nav_host_fragment), R.id.btnConnectContact);
        TestSupport.click(TestSupport.latestDialog().getWindow().getDecorView(), R.id.cardEnterPin);
        View sheet = TestSupport.latestDialog().getWindow().getDecorView();
        int[] boxes = {R.id.etPin1, R.id.etPin2, R.id.etPin3, R.id.etPin4, R.id.etPin5, R.id.etPin6};
        for (int i = 0; i < 6; i++) ((EditText) sheet.findViewById(boxes[i])).setText(pin.substring(i, i + 1));
        TestSupport.click(sheet, R.id.btnConnect);
    }

    private void waitForDialogTitle(int stringId) {
        // The resource is resolved once, then the latest dialog's title view is polled until it
        // shows that text.
        String title = context.getString(stringId);
        TestSupport.waitFor(() -> title.equals(TestSupport.dialogText(R.id.tvDialogTitle)));
    }

    @Test
    public void theSosTabListsTheContactsAndPingsThemOnResume() {
        launch();
        openSosTab();
        View root = activity.findViewById(R.id.nav_host_fragment);
        // With no contacts stored, the tab shows its empty state.
        assertEquals(View.VISIBLE, root.findViewById(R.id.layoutEmptyState).getVisibility());

        // After storing a contact, idling lets the list observe the change, swap the empty state
        // for the list and hold exactly one row.
        TestSupport.storePeer(System.currentTimeMillis());
        ShadowLooper.idleMainLooper();
        RecyclerView list = root.findViewById(R.id.rvContacts);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.layoutEmptyState).getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(root.findViewById(R.id.btnConnectContact).isShown());

        // Coming back to the tab pings every contact on its topic.
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_ricordamelo);
        ShadowLooper.idleMainLooper();
        openSosTab();
        TestSupport.waitFor(() -> {
            String ping = TestSupport.lastPlain(server, PEER, PEER_KEY);
            // The ping is read on the peer's topic with the peer's key. It must start with
            // "PING_SOS:" followed by the own topic and own key, separated by colons.
            return ping != null && ping.startsWith("PING_SOS:" + ownTopic + ":" + ownKey);
        });
    }

    @Test
    public void sharingAPinPostsTheCardAndAnApprovedRequestBecomesAContact() throws Exception {
        launch();
        openSosTab();
        TestSupport.click(activity.findViewById(R.id.nav_host_fragment), R.id.btnConnectContact);
        TestSupport.click(TestSupport.latestDialog().getWindow().getDecorView(), R.id.cardSharePin);
        String shown = ((TextView) TestSupport.latestDialog().findViewById(R.id.tvCode)).getText().toString();
        // The PIN is shown as two groups of three digits, for example "123 456", and the spaces
        // are stripped before it is used.
        assertTrue(shown, shown.matches("\\d{3} \\d{3}"));
        String pin = shown.replace(" ", "");
        // With a null status the first card posted under the PIN is accepted. It must carry this
        // device's own topic and key.
        JSONObject card = waitForJson(MessageCrypto.pinTopic(pin), MessageCrypto.deriveKey("pillsos_pin_salt_v1_" + pin), null);
        // No topic named after the PIN holds it.
        assertTrue(server.messages("pillsos_otp_" + pin).isEmpty());
        assertEquals(ownTopic, card.getString("topic"));
        assertEquals(ownKey, card.getString("key"));

        // The other phone asks; the app is in front, so the request dialog shows.
        server.publish("pillsos_req_" + ownTopic, MessageCrypto.encrypt(peerRequest("r1"), ownKey), null);
        waitForDialogTitle(R.string.sos_connection_request_title);
        TestSupport.latestDialog().findViewById(R.id.btnDialogPositive).performClick();
        ShadowLooper.idleMainLooper();
        // Approving stores the peer as a contact and answers on the peer's response topic. The
        // answer is encrypted with the peer's key and echoes the request id.
        assertNotNull(SosUtils.findContact(context, PEER));
        JSONObject answer = waitForJson("pillsos_resp_" + PEER, PEER_KEY, "APPROVED");
        assertEquals(ownTopic, answer.getString("topic"));
        assertEquals("r1", answer.getString("req_id"));
    }

    @Test
    public void aRequestInTheBackgroundIsANotificationWhoseActionsAnswerIt() throws Exception {
        launch();
        // With the app marked as being in the background, handleIncomingRequest posts a
        // notification instead of showing a dialog.
        HostOwner.isInForeground = false;
        PendingRequest request = PendingRequest.parse(new JSONObject(peerRequest("r2")), null);
        ConnectionRequestManager.handleIncomingRequest(context, request);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // 7777 is the notification id this test looks up, both here and after the action.
        assertNotNull(shadowOf(notifications).getNotification(7777));

        Intent reject = new Intent(ConnectionRequestActionReceiver.ACTION_REJECT);
        // addExtras puts the request's fields on the intent so the receiver can answer that exact
        // request.
        request.addExtras(reject);
        new ConnectionRequestActionReceiver().onReceive(context, reject);
        ShadowLooper.idleMainLooper();
        // Rejecting cancels the notification, stores no contact and sends REJECTED to the peer.
        assertNull(shadowOf(notifications).getNotification(7777));
        assertNull(SosUtils.findContact(context, PEER));
        waitForJson("pillsos_resp_" + PEER, PEER_KEY, "REJECTED");
        // Handled: the same request is not shown again.
        assertTrue(SosUtils.isRequestHandled(context, PEER, request.timestamp));
        // Handled requests are recorded per peer and exact timestamp, so a timestamp one
        // millisecond later does not count as handled.
        assertFalse(SosUtils.isRequestHandled(context, PEER, request.timestamp + 1));
        // A handled request passed to showRequestDialog opens no dialog.
        ConnectionRequestManager.showRequestDialog(activity, request);
        assertFalse(ConnectionRequestManager.dialogShowing);
    }

    @Test
    public void aRequestExpiresAfterFiveMinutes() throws Exception {
        launch();
        PendingRequest request = PendingRequest.parse(new JSONObject(peerRequest("r3")), null);
        // 299,000 ms is one second short of 300,000 ms (five minutes), so the dialog still opens.
        // Idling three seconds then carries the request past the limit, which closes the dialog
        // and shows the expiry toast.
        request.timestamp = System.currentTimeMillis() - 299_000L;
        ConnectionRequestManager.showRequestDialog(activity, request);
        Dialog dialog = TestSupport.latestDialog();
        assertTrue(dialog.isShowing());
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(dialog.isShowing());
        assertEquals(context.getString(R.string.sos_request_expired), ShadowToast.getTextOfLatestToast());

        // At 301,000 ms the request is already past the limit, so no dialog opens for it at all.
        request.timestamp = System.currentTimeMillis() - 301_000L;
        request.requestId = "r4";
        ConnectionRequestManager.showRequestDialog(activity, request);
        assertFalse(ConnectionRequestManager.dialogShowing);

        // The expired request arriving again while a live one is shown leaves the live one.
        ConnectionRequestManager.showRequestDialog(activity, PendingRequest.parse(new JSONObject(peerRequest("r5")), null));
        ConnectionRequestManager.showRequestDialog(activity, request);
        assertTrue(ConnectionRequestManager.dialogShowing);
        // The live request r5 stays as the pending request after the expired one is offered.
        assertEquals("r5", ConnectionRequestManager.pendingRequest.requestId);
    }

    @Test
    public void enteringThePeersPinSendsARequestAndTheApprovalPairs() throws Exception {
        launch();
        // The peer's card under this PIN points at the peer's own topic.
        peerSharesPin("654321", PEER);
        enterPin("654321");
        // The request reaches the peer's request topic, encrypted with the peer's key. It carries
        // this device's topic and key so the peer can answer.
        JSONObject request = waitForJson("pillsos_req_" + PEER, PEER_KEY, "PENDING");
        assertEquals(ownTopic, request.getString("topic"));
        assertEquals(ownKey, request.getString("key"));

        // The approval echoes the req_id from the request, so the app can match it to the request
        // it sent.
        JSONObject approval = new JSONObject().put("status", "APPROVED").put("name", "Anna").put("topic", PEER).put("key", PEER_KEY)
                .put("avatar", "").put("ts", System.currentTimeMillis()).put("req_id", request.getString("req_id"));
        server.publish("pillsos_resp_" + ownTopic, MessageCrypto.encrypt(approval.toString(), ownKey), null);
        TestSupport.waitFor(() -> SosUtils.findContact(context, PEER) != null);
        // After storing the contact, the app confirms to the peer with ACK_CONFIRMED on the peer's
        // response topic.
        waitForJson("pillsos_resp_" + PEER, PEER_KEY, "ACK_CONFIRMED");
    }

    @Test
    public void enteringAPinShowsEachOutcome() throws Exception {
        launch();
        // No card under the code.
        enterPin("111111");
        waitForDialogTitle(R.string.otp_invalid_title);

        // The own PIN.
        peerSharesPin("222222", ownTopic);
        enterPin("222222");
        waitForDialogTitle(R.string.sos_self_connection_error_title);

        // A rejection.
        peerSharesPin("333333", PEER);
        enterPin("333333");
        JSONObject request = waitForJson("pillsos_req_" + PEER, PEER_KEY, "PENDING");
        // The rejection carries no key or avatar; it still has to produce the rejected dialog and
        // store no contact.
        JSONObject rejection = new JSONObject().put("status", "REJECTED").put("name", "Anna").put("topic", PEER)
                .put("ts", System.currentTimeMillis()).put("req_id", request.getString("req_id"));
        server.publish("pillsos_resp_" + ownTopic, MessageCrypto.encrypt(rejection.toString(), ownKey), null);
        waitForDialogTitle(R.string.sos_request_rejected_title);
        assertNull(SosUtils.findContact(context, PEER));

        // Already a contact.
        TestSupport.storePeer(System.currentTimeMillis());
        enterPin("333333");
        waitForDialogTitle(R.string.sos_already_connected_title);
    }
}
