/*
 * Gathers the setup the tests share. launch first clears the app's static singletons, and
 * startServer points the app at a local NtfyServer. storePeer adds one paired contact, and waitFor
 * waits on work the app does off the main thread. Tests that talk to the server call startServer
 * and storePeer before launch, and stopServer when done.
 */
package dorvarex.ricordamelo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;

import java.util.function.BooleanSupplier;

import dorvarex.ricordamelo.ui.alarms.MainActivity;
import ntfy.NtfyServer;

/** Helpers shared by the tests: launching the app, waiting for background work, reading dialogs. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * Robolectric gives every test a new application but keeps static fields: the app's
     * singletons are dropped so each test starts on its own files and databases.
     */
    static void resetSingletons() {
        // Each listed class must keep its singleton in a static field named "instance". A missing
        // field fails the test with an AssertionError instead of leaving stale state behind.
        for (Class<?> type : new Class<?>[]{app.data.alarm.AlarmRepository.class, app.data.alarm.CallbackHandler.class,
                app.data.alarm.DebugLog.class, app.data.database.SettingsStore.class}) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        PillSOS.instance = null;
        // Only forgets the topic receivers; stopServer is what stops them.
        app.ntfy.NtfyManager.instances.clear();
        // FileProvider keeps each authority's folders, which are new in each test.
        try {
            // sCache is a private static map in FileProvider, reached by reflection.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the message server stand-in and points the app at it, online, with notifications
     * allowed and WorkManager set up as the platform would.
     */
    static NtfyServer startServer() throws IOException {
        NtfyServer server = NtfyServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // The address is read back from the running server because its port is chosen when it
        // starts.
        app.getSharedPreferences("personalInfo", Context.MODE_PRIVATE).edit().putString("serverUrl", server.baseUrl()).commit();
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The active network is given internet capability, so the app sees itself as online.
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        return server;
    }

    /** Stops the stand-in (which ends the app's streams on it) and the app's topic receivers. */
    static void stopServer(NtfyServer server) {
        server.stop();
        // Every NtfyManager instance is stopped, whichever topic it serves.
        for (app.ntfy.NtfyManager manager : app.ntfy.NtfyManager.instances.values()) manager.stop();
    }

    /** The other phone of the SOS tests: its topic and its pairing key. */
    static final String PEER = "peerTopic1";
    /**
     * Derived from a fixed string, so the tests can decrypt the app's messages to the peer with
     * the same key.
     */
    static final String PEER_KEY = app.alarm.MessageCrypto.deriveKey("peer");

    /** Stores the other phone as a contact paired at the given time, as pairing stores it. */
    static void storePeer(long pairedAt) {
        // The peer's topic is passed as the contact's id and topic. The contact is mutual and
        // approved, and the same pairedAt fills both time fields.
        app.sos.util.SosUtils.addContact(RuntimeEnvironment.getApplication(), new app.sos.util.Contact(PEER, "Anna", PEER, PEER_KEY,
                "MUTUAL", "APPROVED", pairedAt, pairedAt, "", 0L, ""));
    }

    /** The plain text the stand-in holds last on a topic, read with the given key. */
    static String lastPlain(NtfyServer server, String topic, String key) {
        java.util.List<NtfyServer.Message> held = server.messages(topic);
        // Returns null when the topic holds nothing; otherwise only the newest message is
        // decrypted.
        return held.isEmpty() ? null : app.alarm.MessageCrypto.decrypt(held.get(held.size() - 1).message, key);
    }

    static MainActivity launch() {
        // Singletons are cleared before the activity is built, so it cannot pick up a previous
        // test's repository, settings or databases.
        resetSingletons();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the activity posted during setup, so callers see a settled screen.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Runs the main looper until the condition holds (background executors post to it). */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is ten seconds of wall-clock time, since background threads run in real
        // time rather than on the looper's clock.
        long end = System.currentTimeMillis() + 10_000L;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            try {
                // The short sleep gives background threads time to post their results before the
                // next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a view of the latest dialog, e.g. the app dialog's message. */
    static String dialogText(int id) {
        Dialog dialog = latestDialog();
        // Returns null when no dialog is showing, when the id is absent, or when the view is not a
        // TextView.
        View view = dialog == null ? null : dialog.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    /**
     * Idles after the click so the handlers it posted have run before the caller asserts.
     */
    static void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }
}
