/*
 * Runs ProtectionService under Robolectric and feeds it accelerometer events in real time. It then
 * lets the main looper run timers and checks the WelriLixController singleton, notification 2002,
 * the alert screen and the last SOS posted to the local message server. Every test must call start
 * before feeding readings, because feed and tearDown use the service and context it sets.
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
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.alarm.MessageCrypto;
import app.data.database.SettingsStore;

import app.welrilix.WelriLixController;
import dorvarex.ricordamelo.services.ProtectionService;
import dorvarex.ricordamelo.services.WelriLixReceiver;
import dorvarex.ricordamelo.ui.sos.WelriLixActivity;
import ntfy.NtfyServer;

/** The accelerometer's fall pattern starts the alert; cancel, send now, countdown, no contacts. */
@RunWith(RobolectricTestRunner.class)
public class FallTest {
    private NtfyServer server;
    private Context context;
    private ProtectionService service;
    private Sensor accelerometer;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // Clears the singleton and the shown flag, so an alert left by one test does not carry
        // into the next.
        WelriLixController.instance = null;
        WelriLixActivity.alertVisible = false;
        // The shadow sensor manager gets an accelerometer so the service has a sensor to listen
        // on, and feed tags its events with it.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        // Stops any alert still running, so its sound and countdown do not outlive the test.
        WelriLixController.getInstance().cancelAlert(context);
        TestSupport.stopServer(server);
    }

    /** Starts the app, with or without a contact; fall detection is on by default. */
    private void start(boolean withContact) {
        if (withContact) {
            TestSupport.storePeer(System.currentTimeMillis() - 60_000L);
        }
        context = TestSupport.launch().getApplicationContext();
        // The own key exists from the pairing on.
        SettingsStore.getInstance(context).getPairingKey();
        // The launch asked to start ProtectionService. Building it from that same intent and
        // calling startCommand gives the instance whose onSensorChanged feed calls.
        Intent started = shadowOf((Application) context).getNextStartedService();
        service = Robolectric.buildService(ProtectionService.class, started).create().startCommand(0, 1).get();
        // Drops what the launch opened, so alertScreen's next started activity can only be the
        // alert.
        shadowOf((Application) context).clearNextStartedActivities();
    }

    /** Feeds readings in g, each held for the given milliseconds of real time. */
    private void feed(double g, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The do-while sends at least one reading, so a zero duration gives a single spike.
        // Readings go every 20 ms, so 150 ms is about eight of them.
        do {
            // All of it sits on the z axis, so the vector length is g times standard gravity: 8 g
            // is about 78.5 m/s².
            float value = (float) (g * 9.80665);
            // Timestamps come from System.nanoTime, so the service sees the real time between
            // readings.
            service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0f, 0f, value}).setTimestamp(System.nanoTime()).build());
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Free fall, a hard impact, then the phone lying still. */
    private void fall() throws InterruptedException {
        // About 150 ms near weightless, one 8 g impact, then 3.7 s at rest at 1 g. The final 2 s
        // idle lets posted main-thread work run.
        feed(0.1, 150);
        feed(8.0, 0);
        feed(1.0, 3700);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private WelriLixActivity alertScreen() {
        Intent shown = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(WelriLixActivity.class.getName(), shown.getComponent().getClassName());
        return Robolectric.buildActivity(WelriLixActivity.class, shown).setup().get();
    }

    private NotificationManager notifications() {
        return context.getSystemService(NotificationManager.class);
    }

    private String sentSos() {
        String ownTopic = SettingsStore.getInstance(context).getUserUuid();
        String ownKey = SettingsStore.getInstance(context).getPairingKey();
        // Waits until anything lands on the own topic, then decrypts the latest message with the
        // own key, because SOS messages go out there.
        TestSupport.waitFor(() -> !server.messages(ownTopic).isEmpty());
        List<NtfyServer.Message> held = server.messages(ownTopic);
        return MessageCrypto.decrypt(held.get(held.size() - 1).message, ownKey);
    }

    @Test
    public void aFallStartsTheAlertAndSendNowPostsTheSos() throws Exception {
        start(true);
        fall();
        WelriLixController controller = WelriLixController.getInstance();
        assertTrue(controller.isFallActive());
        assertNotNull(controller.alarmPlayer);
        assertNotNull(shadowOf(notifications()).getNotification(2002));
        WelriLixActivity screen = alertScreen();
        // The screen's countdown text must match the controller's remaining seconds.
        assertEquals(String.valueOf(controller.getSecondsLeft()), ((TextView) screen.findViewById(R.id.tv_countdown_seconds)).getText().toString());

        screen.findViewById(R.id.btn_fall_send_now).performClick();
        ShadowLooper.idleMainLooper();
        // Send now ends the alert, closes the screen and posts the fall message formatted with the
        // stored user name.
        assertFalse(controller.isFallActive());
        assertTrue(screen.isFinishing());
        String userName = SettingsStore.getInstance(context).getUserName();
        assertEquals("ALARM_SOS:" + context.getString(R.string.fall_detected_sms_format, userName), sentSos());
    }

    @Test
    public void cancelStopsTheAlertAndTheCooldownIgnoresTheNextFall() throws Exception {
        start(true);
        fall();
        WelriLixActivity screen = alertScreen();
        screen.findViewById(R.id.btn_fall_cancel).performClick();
        ShadowLooper.idleMainLooper();
        WelriLixController controller = WelriLixController.getInstance();
        assertFalse(controller.isFallActive());
        // Cancel also releases the player and removes notification 2002.
        assertNull(controller.alarmPlayer);
        assertNull(shadowOf(notifications()).getNotification(2002));
        assertTrue(screen.isFinishing());

        // Within eight seconds of a confirmed fall the readings are ignored.
        fall();
        assertFalse(controller.isFallActive());
    }

    @Test
    public void theCountdownEndOrTheNotificationActionSendsTheSos() throws Exception {
        start(true);
        fall();
        WelriLixController controller = WelriLixController.getInstance();
        // Advancing the looper 31 seconds lets the countdown run out, which sends the SOS and ends
        // the alert.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertFalse(controller.isFallActive());
        assertTrue(sentSos().startsWith("ALARM_SOS:"));

        // The notification's send-now action confirms an active alert.
        controller.fallActive = true;
        int before = server.messages(SettingsStore.getInstance(context).getUserUuid()).size();
        new WelriLixReceiver().onReceive(context, new Intent("dorvarex.ricordamelo.action.TRIGGER_SOS_NOW"));
        TestSupport.waitFor(() -> server.messages(SettingsStore.getInstance(context).getUserUuid()).size() == before + 1);
        assertFalse(controller.isFallActive());
    }

    @Test
    public void withoutContactsTheButtonDialsTheEmergencyNumber() throws Exception {
        start(false);
        fall();
        WelriLixActivity screen = alertScreen();
        TextView button = screen.findViewById(R.id.tv_fall_send_now);
        // With no contact stored, the button label switches to the emergency call, and the click
        // opens the dialer instead of sending.
        assertEquals(context.getString(R.string.fall_alert_call_emergency_btn), button.getText().toString());
        screen.findViewById(R.id.btn_fall_send_now).performClick();
        ShadowLooper.idleMainLooper();
        Intent dial = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:112", dial.getDataString());
        assertFalse(WelriLixController.getInstance().isFallActive());
    }

    @Test
    public void readingsWithoutTheWholePatternStartNothing() throws Exception {
        start(true);
        // Free fall with no impact within 700 ms.
        feed(0.1, 150);
        // The impact comes after 800 ms of normal readings, past the window, so the 3.7 s of
        // stillness after it must not count either.
        feed(1.0, 800);
        feed(8.0, 0);
        feed(1.0, 3700);
        // Free fall and impact, but the phone keeps moving.
        feed(0.1, 150);
        feed(8.0, 0);
        feed(1.0, 1100);
        // A 2 g reading 1.1 s after the impact breaks the stillness the pattern needs.
        feed(2.0, 100);
        feed(1.0, 2600);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // After both runs and 2 s of looper time, no alert is active and no notification was
        // posted.
        assertFalse(WelriLixController.getInstance().isFallActive());
        assertNull(shadowOf(notifications()).getNotification(2002));
    }
}
