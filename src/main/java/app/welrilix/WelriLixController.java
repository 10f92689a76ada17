/*
 * Keeps singleton fall-alert state: whether an alert is active, whether its countdown finished,
 * seconds left, and the timer, player, vibrator, wake lock, activity and context it uses.
 * startAlarm raises the volume, plays a looping alarm sound and starts a repeating vibration.
 * cancelAlert and confirmAlert both run under the instance lock and return at once unless
 * fallActive is set. Each then calls stopAlarm and clears the flags, so only the first of them has
 * an effect for a given alert. Confirm then sends an SOS text to stored contacts, or shows an
 * emergency call notification when there are none. The fields are public and are read and written
 * directly by SosCountdownTimer.
 */
package app.welrilix;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import app.tasks.AppTask;

import app.tasks.DelayedContextTask;

import app.sos.util.SosUtils;

import app.alarm.AppRepository;
import app.alarm.MessageCrypto;
import app.data.database.SettingsStore;
import app.notify.AppNotificationManager;
import app.sos.AppCompatHelper;

import dorvarex.ricordamelo.PillSOS;
import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.sos.WelriLixActivity;

/**
 * Manages the fall alert countdown (default 30s).
 * Cancellation/confirmation/auto-SOS logic.
 */
public final class WelriLixController {

    private static final String TAG = "WelriLixController";

    // Initial countdown in seconds
    private static final int DEFAULT_COUNTDOWN_SECONDS = 30;

    public static WelriLixController instance;

    public boolean fallActive;
    public boolean countdownFinished;
    public int secondsLeft;
    public SosCountdownTimer countdownTimer;
    public MediaPlayer alarmPlayer;
    public Vibrator vibrator;
    public PowerManager.WakeLock wakeLock;
    public WelriLixActivity activity;
    public Context appContext;

    /**
     * Synchronized on the class, so concurrent first calls still create one instance. That
     * instance starts inactive with 30 seconds left.
     */
    public static synchronized WelriLixController getInstance() {
        if (instance == null) {
            instance = new WelriLixController();
            instance.fallActive = false;
            instance.countdownFinished = false;
            instance.secondsLeft = DEFAULT_COUNTDOWN_SECONDS;
        }
        return instance;
    }

    public void startAlarm(Context context) {
        // Boost volume to max
        try {
            // A failure here is only logged, so sound and vibration are still attempted.
            MessageCrypto.overrideVolumeToMax(context, true);
        } catch (Exception e) {
            Log.e(TAG, "Error overriding volume to max: " + e.getMessage());
        }

        // 1. Play loud alarm sound loop
        try {
            // The sound source falls back from the stored setting to the default alarm, then the
            // default notification. Any failure in this block is logged and vibration still
            // starts.
            Uri alarmUri = SettingsStore.getInstance(context).getSoundUri();
            if (alarmUri == null) {
                alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }
            if (alarmUri == null) {
                alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            alarmPlayer = new MediaPlayer();
            alarmPlayer.setDataSource(context, alarmUri);
            // Audio attributes are applied before prepare, as MediaPlayer requires, so playback
            // uses the alarm stream.
            alarmPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            alarmPlayer.setLooping(true);
            // prepare is synchronous and blocks the calling thread until the source is ready.
            alarmPlayer.prepare();
            alarmPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "Error playing fall alert sound: " + e.getMessage());
        }

        // 2. Vibrate
        try {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Timings alternate off and on: 0 ms wait, 600 on, 1500 off, 600 on, 3500 off.
                // Repeat index 0 loops this 6200 ms cycle until cancel.
                long[] pattern = {0, 600, 1500, 600, 3500};
                VibrationEffect effect = VibrationEffect.createWaveform(pattern, 0);
                vibrator.vibrate(effect);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error starting vibrator: " + e.getMessage());
        }
    }

    public synchronized void cancelAlert(Context context) {
        // The guard makes repeat calls, and a cancel after a confirm, do nothing.
        if (!fallActive) return;

        Log.i(TAG, "Fall alert CANCELLED by user (Sto bene)");
        // stopAlarm also cancels the countdown timer, so its onFinish cannot confirm the alert
        // afterwards.
        stopAlarm();
        fallActive = false;
        countdownFinished = false;

        // Cancel scheduled task and the fall alert notification
        Context appCtx = context.getApplicationContext();
        AppNotificationManager notificationManager = AppNotificationManager.getInstance();
        notificationManager.cancelScheduledTask();
        // 2002 is the same notification id that confirmAlert posts under.
        notificationManager.cancelNotification(appCtx, 2002);

        // UI cleanup
        if (activity != null) {
            // Posted through runOnUiThread so the view work runs on the main thread, whichever
            // thread calls this.
            activity.runOnUiThread(new AppTask(activity, 24));
        }

        // Post follow-up work on the main thread
        new Handler(Looper.getMainLooper()).post(new DelayedContextTask(appCtx, 2));
    }

    public synchronized void confirmAlert(Context context) {
        if (!fallActive) return;

        Log.i(TAG, "Fall alert CONFIRMED -> Sending emergency SOS!");
        stopAlarm();
        fallActive = false;
        countdownFinished = false;

        Context appCtx = context.getApplicationContext();

        // UI cleanup
        if (activity != null) {
            activity.runOnUiThread(new AppTask(activity, 24));
        }

        // Send SOS message with custom localized fall detection format
        if (SosUtils.hasStoredContacts(appCtx)) {
            Log.i(TAG, "Sending emergency SOS to configured contacts...");
            String userName = SettingsStore.getInstance(appCtx).getUserName();
            String fallMsg = appCtx.getString(R.string.fall_detected_sms_format, userName);
            AppCompatHelper.sendSosAlarm(appCtx, fallMsg);

            // Show confirmation notification with localized string resources
            AppNotificationManager notificationManager = AppNotificationManager.getInstance();
            notificationManager.postNotification(appCtx, 2002,
                    "pillsos_sos_channel",
                    appCtx.getString(R.string.fall_detected_notification_title),
                    appCtx.getString(R.string.fall_detected_notification_body),
                    null);
        } else {
            Log.i(TAG, "Fall alert confirmed but NO SOS contacts are configured. Showing emergency dial notification.");
            // If no contacts, show an emergency dial notification
            AppNotificationManager.getInstance().showEmergencyCallNotification(appCtx);
        }
    }

    public void stopAlarm() {
        // The timer is cancelled and cleared so no further ticks arrive, and a later alert needs a
        // new timer.
        if (countdownTimer != null) { countdownTimer.cancel(); countdownTimer = null; }

        if (alarmPlayer != null) {
            try {
                if (alarmPlayer.isPlaying()) {
                    alarmPlayer.stop();
                }
                alarmPlayer.release();
            } catch (Exception ignored) {
            }
            alarmPlayer = null;
        }

        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (Exception ignored) {
            }
            vibrator = null;
        }

        // The lock is released only if held; an unheld lock keeps its reference.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception ignored) {
            }
            wakeLock = null;
        }

        // Stop Text-To-Speech
        try {
            // Any exception while stopping speech is swallowed, so the volume restore below still
            // runs.
            AppRepository appRepo = PillSOS.getInstance(appContext);
            appRepo.ensureInitialized();
            TextToSpeech tts = appRepo.tts;
            if (tts != null) {
                tts.stop();
            }
        } catch (Exception ignored) {
        }

        // Restore volume to normal when alert is stopped
        if (appContext != null) {
            try {
                MessageCrypto.restoreVolume(appContext);
            } catch (Exception e) {
                Log.e(TAG, "Error restoring volume: " + e.getMessage());
            }
        }
    }

    /**
     * These getters lock the instance, so callers such as the timer's tick read values consistent
     * with cancelAlert and confirmAlert.
     */
    public synchronized int getSecondsLeft() { return secondsLeft; }
    public synchronized boolean isCountdownFinished() { return countdownFinished; }
    public synchronized boolean isFallActive() { return fallActive; }
}
