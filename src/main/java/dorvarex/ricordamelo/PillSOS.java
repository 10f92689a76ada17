/*
 * Sets up process-wide state when the app starts. onCreate registers the activity tracker, makes
 * Java networking prefer IPv4 and wraps the default HTTPS socket factory, creates notification
 * channels, and may build the shared AppRepository. It then syncs ProtectionService and queues a
 * startup task on an executor. getInstance hands out that same static repository and creates it
 * lazily if onCreate did not.
 */
package dorvarex.ricordamelo;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.tasks.AppTask;

import app.alarm.AppRepository;
import app.alarm.ForceIpv4SocketFactory;
import app.alarm.PickerResultHandler;
import app.data.database.SettingsStore;
import app.notify.AppNotificationManager;

import tracking.ActivityTracker;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

import dorvarex.ricordamelo.services.ProtectionService;

public class PillSOS extends Application {
    public static volatile AppRepository instance;
    public static WeakReference lastActivityRef;

    /**
     * Builds the repository from the application context, so it never keeps an activity alive.
     * Because the method is synchronized, concurrent first calls through it build only one
     * instance. onCreate may already have set the field directly.
     */
    public static synchronized AppRepository getInstance(Context context) {
        if (instance == null) {
            instance = new AppRepository(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityTracker());
        // Both properties steer Java networking in this process toward IPv4 addresses rather than
        // IPv6.
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("java.net.preferIPv6Addresses", "false");
        // Reading the static field makes sure the socket factory class is initialized.
        int initMarker = ForceIpv4SocketFactory.FLAG_DEFAULT;
        try {
            javax.net.ssl.SSLSocketFactory defaultFactory = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
            // The instanceof check keeps the factory from being wrapped twice. Any failure is
            // swallowed, so startup goes on with the default factory.
            if (!(defaultFactory instanceof ForceIpv4SocketFactory)) {
                javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(new ForceIpv4SocketFactory(defaultFactory));
            }
        } catch (Exception ignored) {
        }
        AppNotificationManager notificationManager = AppNotificationManager.getInstance();
        notificationManager.getClass();
        AppNotificationManager.createChannels(this);
        // ttsMode counts as on when it was never stored. If TTS cannot start, the flag is written
        // back as false, so later launches skip this check and build the repository lazily
        // instead.
        if (SettingsStore.getInstance(this).databasePrefs.getBoolean("ttsMode", true)) {
            if (AppRepository.canStartTts(this)) {
                instance = new AppRepository(this);
            } else {
                SharedPreferences.Editor editor = SettingsStore.getInstance(this).databasePrefs.edit();
                editor.putBoolean("ttsMode", false);
                editor.apply();
            }
        }
        try {
            // A sync failure is only logged, so the rest of onCreate still runs.
            ProtectionService.syncService(this);
        } catch (Exception e) {
            android.util.Log.e("PillSOS", "Failed to sync ProtectionService on app init: " + e.getMessage());
        }
        ((Executor) PickerResultHandler.getInstance().target).execute(new AppTask(this, 5));
    }
}
