/*
 * Runs a foreground service that watches the accelerometer for falls and keeps Ntfy receivers open
 * for the user's SOS contacts and own topic. syncService starts the service when fall detection is
 * on or contacts exist, and stops it otherwise. onStartCommand re-reads the same settings,
 * registers or drops the sensor listener and receivers, and refreshes the status notification.
 * Each accelerometer sample drives a phase state machine held in the shared FallDetectorState. A
 * confirmed fall is handed to the WelriLixController singleton, which starts a 30-second pre-alarm
 * with a wake lock, a spoken announcement, an alert screen and a notification.
 */
package dorvarex.ricordamelo.services;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import app.tasks.AppTask;

import app.sos.util.Contact;
import app.sos.util.ConnectionRequestManager;
import app.sos.util.SosUtils;

import app.data.alarm.DebugLog;

import app.welrilix.WelriLixController;
import app.welrilix.FallDetectorState;

import java.lang.ref.Reference;
import java.util.ArrayList;

import androidx.core.app.NotificationCompat;

import app.notify.AppNotificationManager;

import app.ntfy.NtfyManager;

import app.data.database.SettingsStore;

import util.phase.PhaseMapper;

import dorvarex.ricordamelo.PillSOS;
import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.alarms.MainActivity;
import dorvarex.ricordamelo.ui.sos.WelriLixActivity;

import app.alarm.AppRepository;

/**
 * Unified Protection Foreground Service.
 * Acts as a central manager for:
 * - Fall detection (hardware Accelerometer sensor listeners).
 * - SOS message reception (Ntfy direct message stream).
 */
public class ProtectionService extends Service implements SensorEventListener {

    /**
     * Fetched in onCreate and again lazily in updateSensorRegistration. On a device with no
     * accelerometer, accelerometer stays null and the listener is never registered.
     */
    public SensorManager sensorManager;
    public Sensor accelerometer;
    public FallDetectorState fallDetector;
    /**
     * Only updateSensorRegistration changes this flag. It prevents registering or unregistering
     * the listener twice.
     */
    public boolean sensorRegistered = false;

    /**
     * Synchronizes the running protection service state with the configuration settings.
     * Starting or stopping the service based on whether fall detection or SOS contacts exist.
     */
    public static void syncService(Context context) {
        // A null context is ignored instead of causing a crash.
        if (context == null) return;
        boolean fallEnabled = SettingsStore.getInstance(context).getFallDetectionMode();
        boolean hasContacts = SosUtils.hasStoredContacts(context);

        // Either feature on its own keeps the service running. With both off, the service is
        // stopped.
        if (fallEnabled || hasContacts) {
            Context appCtx = context.getApplicationContext();
            Intent serviceIntent = new Intent(appCtx, ProtectionService.class);
            try {
                // Because startForegroundService is used, the service must call startForeground
                // soon afterwards, which onCreate does. A start the platform refuses throws, and
                // that exception is logged and swallowed here.
                appCtx.startForegroundService(serviceIntent);
            } catch (Exception e) {
                Log.e("ProtectionService", "Failed to start ProtectionService: " + e.getMessage());
            }
        } else {
            try {
                context.stopService(new Intent(context, ProtectionService.class));
            } catch (Exception e) {
                Log.e("ProtectionService", "Failed to stop ProtectionService: " + e.getMessage());
            }
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        
        // Setup foreground status notification immediately
        boolean fallEnabled = SettingsStore.getInstance(this).getFallDetectionMode();
        boolean hasContacts = SosUtils.hasStoredContacts(this);
        // startForeground runs here, before onStartCommand, because a service launched with
        // startForegroundService must enter the foreground promptly or the platform stops it.
        showForegroundNotification(fallEnabled, hasContacts);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        boolean fallEnabled = SettingsStore.getInstance(this).getFallDetectionMode();
        // Contacts and the fall setting are re-read on every start command, so each syncService
        // call applies the current configuration.
        java.util.ArrayList<Contact> contacts = SosUtils.getContacts(getApplicationContext());
        boolean hasContacts = contacts.size() > 0;

        // With both features off, the service shuts itself down. START_NOT_STICKY keeps the system
        // from recreating it after a kill.
        if (!fallEnabled && contacts.isEmpty()) {
            updateSensorRegistration(false);
            ConnectionRequestManager.stopSync();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Each contact with a non-empty topic gets its own NtfyManager receiver, plus one for the
        // user's own UUID topic. Contacts with blank topics are skipped.
        if (!contacts.isEmpty()) {
            ConnectionRequestManager.syncPendingRequest(getApplicationContext());
            for (Contact c : contacts) {
                if (c.topic != null && !c.topic.isEmpty()) {
                    NtfyManager m = NtfyManager.getInstance(getApplicationContext(), c.topic);
                    if (m != null) m.startReceiving();
                }
            }
            String myUuid = SettingsStore.getInstance(getApplicationContext()).getUserUuid();
            if (!myUuid.isEmpty()) {
                NtfyManager m = NtfyManager.getInstance(getApplicationContext(), myUuid);
                if (m != null) m.startReceiving();
            }
        } else {
            // Without contacts, request syncing and the own-topic receiver are stopped. Fall
            // detection alone can still keep the service alive below.
            ConnectionRequestManager.stopSync();
            String myUuid = SettingsStore.getInstance(getApplicationContext()).getUserUuid();
            if (!myUuid.isEmpty()) {
                NtfyManager m = NtfyManager.getInstance(getApplicationContext(), myUuid);
                if (m != null) m.stop();
            }
        }

        updateSensorRegistration(fallEnabled);
        showForegroundNotification(fallEnabled, hasContacts);
        // START_STICKY asks the system to recreate the service if it is killed while a feature is
        // enabled.
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // This releases the sensor, the sync and the own topic's receiver that onStartCommand may
        // have started.
        updateSensorRegistration(false);
        ConnectionRequestManager.stopSync();
        NtfyManager ownTopic = NtfyManager.instances.get(SettingsStore.getInstance(this).getUserUuid());
        if (ownTopic != null) ownTopic.stop();
    }

    /**
     * Publishes and maintains a lightweight transparent status notification.
     */
    public final void showForegroundNotification(boolean fallEnabled, boolean contactsEnabled) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is added from Android 12 (S) onwards, where every PendingIntent must
        // declare its mutability.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, flags);

        String statusText;
        // Four status texts are chosen by which features are on; both on takes precedence over
        // either one alone.
        if (fallEnabled && contactsEnabled) {
            statusText = getString(R.string.protection_service_both);
        } else if (fallEnabled) {
            statusText = getString(R.string.protection_service_fall);
        } else if (contactsEnabled) {
            statusText = getString(R.string.protection_service_sos);
        } else {
            statusText = getString(R.string.notification_subtitle);
        }

        // On Android 8 and later, the notification only appears if a channel with this ID has been
        // created.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "pillsos_service_channel");
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(statusText);
        builder.setSmallIcon(R.drawable.icon);
        builder.setContentIntent(pendingIntent);

        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setSilent(true);
        builder.setAutoCancel(false); // Not auto-cancelled when tapped
        builder.setOngoing(true);   // Ongoing notification
        
        // Below Android 14, the two-argument startForeground is used. Every call uses notification
        // ID 70001, so later calls replace the same notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                startForeground(70001, builder.build());
            } catch (Exception e) {
                Log.e("ProtectionService", "startForeground failed: " + e.getMessage());
            }
        } else {
            // Android 14+ requires specifying the foreground service type.
            // SOS listening (REMOTE_MESSAGING) and/or Accelerometer Fall Detection (HEALTH).
            int type = 0;
            // Type bits are OR-ed per feature: contacts add REMOTE_MESSAGING, fall detection adds
            // HEALTH, and both features set both bits.
            if (contactsEnabled) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING;
            if (fallEnabled) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH;

            if (type == 0) {
                // Default type when neither feature is enabled
                type = ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING;
            }

            try {
                startForeground(70001, builder.build(), type);
            } catch (Exception e) {
                // If the typed call throws, the untyped call is tried once, and a failure there is
                // only logged.
                Log.e("ProtectionService", "Failed startForeground with type " + type + ": " + e.getMessage());
                // Retry without a service type
                try {
                    startForeground(70001, builder.build());
                } catch (Exception ex) {
                    Log.e("ProtectionService", "Fallback startForeground failed: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Dynamically registers or unregisters the accelerometer hardware listener
     * depending on whether fall detection mode is enabled.
     */
    public final void updateSensorRegistration(boolean shouldBeRegistered) {
        // Fills sensorManager and accelerometer lazily if they are still null.
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        }
        if (sensorManager != null && accelerometer == null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        // The detector is created once and kept across registrations; unregistering only resets
        // it.
        if (fallDetector == null) {
            fallDetector = new FallDetectorState(new DebugLog(this, 14));
        }

        // The listener is registered only when the flag changes from false to true, and
        // unregistered only when it changes from true to false, so repeated calls with the same
        // value do nothing.
        if (shouldBeRegistered && !sensorRegistered) {
            // Without an accelerometer, sensorRegistered stays false and the request is silently
            // dropped.
            if (sensorManager != null && accelerometer != null) {
                // SENSOR_DELAY_GAME (~50 Hz)
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
                sensorRegistered = true;
                Log.i("ProtectionService", "Fall detection sensor registered at SENSOR_DELAY_GAME (~50Hz)");
            }
        } else if (!shouldBeRegistered && sensorRegistered) {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
                sensorRegistered = false;
                // Resetting drops any half-finished fall sequence, so a later registration starts
                // from idle.
                if (fallDetector != null) fallDetector.reset();
                Log.i("ProtectionService", "Fall detection sensor unregistered");
            }
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Only accelerometer events are processed, and only once updateSensorRegistration has
        // created the detector.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && fallDetector != null) {
            // Update threshold sensitivity dynamically from SettingsStore
            SettingsStore settings = SettingsStore.getInstance(this);
            double threshold = 5.0; // default base threshold
            try {
                // The threshold is re-read on every sample. The integer setting maps linearly:
                // sens 60 gives 8.5 - 3.0 = 5.5 g, sens 0 gives 8.5 g, and sens 120 gives 2.5 g.
                // Anything above 120 is clamped to 2.5 g. With neither setting present, the
                // threshold stays 5.0 g.
                if (settings.databasePrefs.contains("d_fall_sensitivity_threshold")) {
                    int sens = settings.databasePrefs.getInt("d_fall_sensitivity_threshold", 60);
                    threshold = (8.5 - (sens * 0.05)); // higher sensitivity lowers the threshold
                    threshold = Math.max(2.5, Math.min(8.5, threshold));
                } else if (settings.databasePrefs.contains("d_fall_sensitivity")) {
                    // A non-numeric legacy value makes parseInt throw. The empty catch then keeps
                    // the threshold set so far.
                    int lvl = Integer.parseInt(settings.databasePrefs.getString("d_fall_sensitivity", "1"));
                    // Legacy preference: 0 -> 7.0, 1 -> 5.0, 2 -> 4.0
                    if (lvl == 2) threshold = 4.0;
                    else if (lvl == 0) threshold = 7.0;
                }
            } catch (Exception ex) {}
            
            if (threshold > 1.5) {
                fallDetector.threshold = threshold;
            }

            // A phone lying still reads about 9.81 m/s² in total, which the division below turns
            // into 1.0 g. In free fall the reading drops toward 0 g.
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            long now = System.currentTimeMillis();

            // Acceleration magnitude in g
            double magnitude = Math.sqrt(z * z + (y * y + x * x)) / 9.80665;
            // Ignore samples during the cooldown after a confirmed fall
            if (now - fallDetector.lastTriggerTime >= 8000L) {
                // The branch is chosen by PhaseMapper.ordinal of the stored phase. The values
                // written back (2, 3, 4, 5) are stored phase values, not the numbers the branches
                // test.
                int phase = PhaseMapper.ordinal(fallDetector.phase);
                if (phase == 0) {
                    // Idle: wait for free fall
                    if (magnitude < 0.42) {
                        fallDetector.phase = 2;
                        fallDetector.freeFallStart = now;
                    }
                } else if (phase == 1) {
                    // Free fall in progress
                    long freeFallStart = fallDetector.freeFallStart;
                    if (magnitude < 0.42) {
                        // A free fall still under 0.42 g after 650 ms is dropped as not a fall.
                        if (now - freeFallStart > 650L) {
                            fallDetector.reset();
                            DebugLog.debug("Free-fall exceeded max duration");
                        }
                    } else {
                        long duration = now - freeFallStart;
                        // When the magnitude rises again, the free fall must have lasted 75 to 650
                        // ms. At 300 ms with a reading at or above the threshold, it goes straight
                        // to the impact state. At 300 ms with a weaker reading, it waits for an
                        // impact. At 50 ms or 700 ms, it resets.
                        if (duration >= 75L && duration <= 650L) {
                            if (magnitude >= fallDetector.threshold) {
                                fallDetector.phase = 4;
                                fallDetector.impactTime = now;
                                Log.i("ProtectionService", "Possibile impatto rilevato, avvio verifica immobilit\u00e0...");
                            } else {
                                fallDetector.phase = 3;
                                fallDetector.freeFallEnd = now;
                            }
                        } else {
                            fallDetector.reset();
                        }
                    }
                } else if (phase == 2) {
                    // Free fall ended, waiting for the impact
                    if (magnitude >= fallDetector.threshold) {
                        fallDetector.phase = 4;
                        fallDetector.impactTime = now;
                        Log.i("ProtectionService", "Possibile impatto rilevato, avvio verifica immobilit\u00e0...");
                    } else if (now - fallDetector.freeFallEnd > 700L) {
                        fallDetector.reset();
                        DebugLog.debug("No impact after free-fall");
                    }
                } else if (phase == 3) {
                    // Impact detected: start the stillness check after a short delay
                    if (now - fallDetector.impactTime >= 1000L) {
                        fallDetector.phase = 5;
                        fallDetector.stillnessStart = now;
                        fallDetector.sampleCount = 0;
                        fallDetector.sum = 0.0;
                        fallDetector.sumSquares = 0.0;
                    }
                } else if (phase == 4) {
                    // Stillness check
                    if (magnitude < 0.65 || magnitude > 1.35) {
                        fallDetector.reset();
                        DebugLog.debug("Movement detected during stillness check");
                    } else {
                        int count = ++fallDetector.sampleCount;
                        double sum = fallDetector.sum += magnitude;
                        double sumSquares = fallDetector.sumSquares = magnitude * magnitude + fallDetector.sumSquares;
                        if (count >= 10) {
                            double mean = sum / count;
                            // From the tenth sample on, the variance is computed as mean of
                            // squares minus squared mean. For example, ten readings alternating
                            // 0.7 and 1.3 g give a mean of 1.0 and a variance of 1.09 - 1.0 =
                            // 0.09, which exceeds 0.08 and resets.
                            if (sumSquares / count - mean * mean > 0.08) {
                                fallDetector.reset();
                                DebugLog.debug("High variance during stillness check");
                                return;
                            }
                        }
                        // The fall is confirmed after 2500 ms of stillness. lastTriggerTime feeds
                        // the 8000 ms cooldown check above.
                        if (now - fallDetector.stillnessStart >= 2500L) {
                            fallDetector.lastTriggerTime = now;
                            fallDetector.reset();
                            DebugLog listener = fallDetector.listener;
                            // Fall confirmed by the sensor, trigger UI Pre-Alarm Countdown
                            Log.i("ProtectionService", "Caduta confermata dal sensore! Avvio procedura di pre-allarme...");
                            Context serviceContext = (ProtectionService) listener.target;
                            Log.i("ProtectionService", "Caduta rilevata! Lancio countdown pre-allarme...");
                            WelriLixController controller = WelriLixController.getInstance();
                            // The controller's lock serializes the start. The fallActive check
                            // makes a second confirmation a no-op while an alert is already
                            // running.
                            synchronized (controller) {
                                if (controller.fallActive) {
                                    Log.i("WelriLixController", "Fall alert already in progress, ignoring duplicate start");
                                    return;
                                }
                                controller.appContext = serviceContext.getApplicationContext();
                                controller.fallActive = true;
                                controller.countdownFinished = false;
                                controller.secondsLeft = 30;
                                Log.i("WelriLixController", "Starting Fall Detection Pre-Alarm countdown: 30s");
                                try {
                                    PowerManager powerManager = (PowerManager) controller.appContext.getSystemService("power");
                                    // The wake lock wakes the screen and has a 45000 ms timeout,
                                    // so it is released automatically 15 s after the 30 s
                                    // countdown would end.
                                    if (powerManager != null) {
                                        (controller.wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "pillsos:WelriLixWakeLock")).acquire(45000L);
                                    }
                                } catch (Exception e) {
                                    Log.e("WelriLixController", "Failed to acquire wake lock: " + e.getMessage());
                                }
                                controller.startAlarm(controller.appContext);
                                Activity activity = null;
                                try {
                                    String announcement = controller.appContext.getString(R.string.fall_detected_tts_announcement);
                                    AppRepository announcer = PillSOS.getInstance(controller.appContext);
                                    announcer.active = false;
                                    announcer.onDone = null;
                                    announcer.ensureInitialized();
                                    // Speak now if the engine is ready, otherwise queue the text
                                    if (announcer.ready) {
                                        announcer.speak(announcement);
                                    } else {
                                        announcer.pendingText = announcement;
                                    }
                                } catch (Exception e) {
                                    Log.e("WelriLixController", "Error announcing fall detection via TTS: " + e.getMessage());
                                }
                                Intent alertIntent = new Intent(controller.appContext, WelriLixActivity.class);
                                alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                // The last activity is held through a Reference that may already
                                // be cleared. A null get() is handled the same as having no
                                // activity.
                                Reference activityRef = PillSOS.lastActivityRef;
                                if (activityRef != null) {
                                    activity = (Activity) activityRef.get();
                                }
                                // Launch order: first from the live foreground activity if there
                                // is one; otherwise from the application context when overlay
                                // permission is granted. Without overlay permission, the screen is
                                // launched only when the display is off or locked, and an unlocked
                                // active screen is left to the notification.
                                if (activity != null && !activity.isFinishing()) {
                                    try {
                                        activity.startActivity(alertIntent);
                                        Log.i("WelriLixController", "Started WelriLixActivity from foreground activity: ".concat(activity.getClass().getSimpleName()));
                                    } catch (Exception e) {
                                        Log.e("WelriLixController", "Could not start WelriLixActivity from currentActivity: " + e.getMessage());
                                    }
                                } else {
                                    Context alertContext = controller.appContext;
                                    boolean canDrawOverlays = alertContext == null ? true : Settings.canDrawOverlays(alertContext);
                                    if (canDrawOverlays) {
                                        try {
                                            controller.appContext.startActivity(alertIntent);
                                            Log.i("WelriLixController", "Started WelriLixActivity over other apps via SYSTEM_ALERT_WINDOW overlay permission");
                                        } catch (Exception e) {
                                            Log.e("WelriLixController", "Could not start WelriLixActivity via overlay permission: " + e.getMessage());
                                        }
                                    } else {
                                        KeyguardManager keyguardManager = (KeyguardManager) controller.appContext.getSystemService("keyguard");
                                        PowerManager screenPowerManager = (PowerManager) controller.appContext.getSystemService("power");
                                        boolean locked = keyguardManager != null && keyguardManager.isKeyguardLocked();
                                        if (screenPowerManager != null && screenPowerManager.isInteractive() && !locked) {
                                            Log.i("WelriLixController", "App in background without overlay permission \u2014 notification fallback will alert the user");
                                        } else {
                                            try {
                                                controller.appContext.startActivity(alertIntent);
                                                Log.i("WelriLixController", "Device is locked/sleeping \u2014 started WelriLixActivity directly");
                                            } catch (Exception e) {
                                                Log.e("WelriLixController", "Direct launch when locked failed: " + e.getMessage());
                                            }
                                        }
                                    }
                                }
                                // The notification is scheduled in every launch path, including
                                // those where no screen was started.
                                AppNotificationManager.getInstance().scheduleWelriLix(controller.appContext);
                                new Handler(Looper.getMainLooper()).post(new AppTask(controller, 11));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Accuracy changes are ignored; only onSensorChanged drives detection.
     */
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
