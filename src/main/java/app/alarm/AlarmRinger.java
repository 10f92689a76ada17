/*
 * Plays one alarm at a time: startRinging takes a wake lock, may raise the volume, starts a single
 * play of the sound and a looping vibration as the ringer mode and settings allow, and posts a
 * timeout on the main thread. The shared singleton holds the active id, player, vibrator, wake
 * lock and both pending tasks, and the methods that change them are synchronized on it. When the
 * sound finishes, a MediaCompletionListener calls scheduleStopAfterDelay. stopRinging cancels the
 * pending tasks and releases what startRinging set up. Id 1001 is handled apart: it is given sound
 * and vibration whatever the ringer mode, plays with alarm usage, and clears notification fields
 * when stopped.
 */
package app.alarm;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import app.tasks.AppTask;
import app.tasks.DispatchRunnable;

import app.common.TargetCallback;

import app.data.database.SettingsStore;
import app.notify.AppNotificationManager;

import dorvarex.ricordamelo.PillSOS;
import dorvarex.ricordamelo.R;

// ===== AlarmRinger (singleton) =====
public final class AlarmRinger {
    /**
     * Holder whose target the timeout casts to FullAlarmActivity; stopRinging posts an AppTask
     * with code 12 for it when it is set.
     */
    public TargetCallback fullAlarmHolder;
    /**
     * -1 means no alarm is active; startRinging sets it and stopRinging resets it.
     */
    public int activeAlarmId;
    /**
     * Auto-stop task for the current alarm and the main-looper Handler it was posted on;
     * stopRinging removes and clears both together.
     */
    public AlarmTimeoutRunnable timeoutTask;
    public Handler timeoutHandler;
    public Handler stopHandler;
    /**
     * Task posted 3 s after the sound completes; kept so that a later completion or stopRinging
     * can remove it.
     */
    public DispatchRunnable stopTask;
    public boolean ringing;
    public android.os.PowerManager.WakeLock wakeLock;
    public MediaPlayer mediaPlayer;
    public Vibrator vibrator;
    public static AlarmRinger instance;

    /**
     * Creates the shared instance on first use; synchronized on the class so two threads cannot
     * each build one.
     */
    public static synchronized AlarmRinger getInstance() {
        if (instance == null) {
            AlarmRinger ringer = new AlarmRinger();
            ringer.activeAlarmId = -1;
            ringer.ringing = false;
            instance = ringer;
        }
        return instance;
    }

    public synchronized int getActiveAlarmId() {
        return activeAlarmId;
    }

    /**
     * Stops the player only if it is playing, then releases it; errors from a player in a bad
     * state are swallowed so the field is still cleared. It is not synchronized itself, but every
     * caller here is.
     */
    public void stopMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception ignored) {
            }
            mediaPlayer = null;
        }
    }

    /**
     * Called when playback ends. It does nothing once ringing is false, so a late completion after
     * stopRinging schedules nothing; an earlier pending stopTask is removed first, so at most one
     * stays queued.
     */
    public synchronized void scheduleStopAfterDelay(Context ctx) {
        if (!ringing) return;
        if (stopHandler == null) {
            stopHandler = new Handler(Looper.getMainLooper());
        }
        if (stopTask != null) {
            stopHandler.removeCallbacks(stopTask);
        }
        stopTask = new DispatchRunnable(17, this, ctx);
        stopHandler.postDelayed(stopTask, 3000L);
    }

    public synchronized void startRinging(Context context, int alarmId) {
        Context appCtx = context.getApplicationContext();
        Log.i("AlarmRinger", "start() requested for alarmId=" + alarmId + ", isRinging=" + ringing);

        // Se è già attivo questo stesso allarme, lascia che continui
        if (ringing && activeAlarmId == alarmId) {
            Log.i("AlarmRinger", "Already ringing for alarmId=" + alarmId + ", continuing.");
            return;
        }
        // A different alarm replaces the current one: stopRinging cancels its tasks, player,
        // vibrator and wake lock and restores the volume before the new id and state are set.
        if (ringing) {
            stopRinging(appCtx);
        }

        activeAlarmId = alarmId;
        ringing = true;

        SettingsStore settings = SettingsStore.getInstance(appCtx);
        // The same duration bounds both the wake lock and the auto-stop timeout below.
        final long durationMs = settings.getAlarmDuration();

        try {
            PowerManager pm = (PowerManager) appCtx.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Ricordamelo:AlarmRingerWakeLock");
                // The lock expires on its own 5 s after the auto-stop is due, e.g. a 60000 ms
                // duration holds it for 65000 ms, so it ends even if stopRinging never runs.
                wakeLock.acquire(durationMs + 5000);
            }
        } catch (Exception e) {
            Log.i("AlarmRinger", "WakeLock acquire error: " + e.getMessage());
        }

        // 1001 is the app notice, which ignores the silent and vibrate modes.
        boolean isAppNotice = (alarmId == 1001);
        if (isAppNotice || settings.isMaxVolumeMode()) {
            MessageCrypto.overrideVolumeToMax(appCtx, isAppNotice);
        }

        AudioManager audioMgr = (AudioManager) appCtx.getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager the mode counts as normal, so both sound and vibration start.
        int ringerMode = (audioMgr != null) ? audioMgr.getRingerMode() : AudioManager.RINGER_MODE_NORMAL;

        boolean shouldReproduceSound;
        boolean shouldVibrate;

        // Outside the forced case, normal mode gives sound and vibration, vibrate mode gives
        // vibration only, and silent mode gives neither.
        if (isAppNotice || settings.isMaxVolumeMode()) {
            shouldReproduceSound = true;
            shouldVibrate = true;
        } else {
            shouldReproduceSound = (ringerMode == AudioManager.RINGER_MODE_NORMAL);
            shouldVibrate = (ringerMode != AudioManager.RINGER_MODE_SILENT);
        }

        if (shouldReproduceSound) {
            playSound(appCtx);
        }

        if (shouldVibrate) {
            try {
                vibrator = (Vibrator) appCtx.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    long[] pattern = AppNotificationManager.vibrationPattern;
                    // Repeat index 0 loops the whole pattern until vibrator.cancel runs in
                    // stopRinging.
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                    Log.i("AlarmRinger", "Vibrator started looping successfully");
                }
            } catch (Exception e) {
                Log.i("AlarmRinger", "Error starting Vibrator: " + e.getMessage());
            }
        }

        // A main-looper Handler, so the timeout and its finishTask call run on the main thread.
        timeoutHandler = new Handler(Looper.getMainLooper());
        timeoutTask = new AlarmTimeoutRunnable(this, durationMs, alarmId, appCtx);
        timeoutHandler.postDelayed(timeoutTask, durationMs);
    }

    /**
     * Plays the sound once without looping, so the completion listener decides what happens next.
     * It does nothing unless ringing, and it releases any existing player first so that two never
     * play at once.
     */
    public synchronized void playSound(Context context) {
        if (!ringing) return;
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        boolean isAlarm = activeAlarmId == 1001 || settingsStore.isMaxVolumeMode();
        stopMediaPlayer();
        // Alarm usage for the app notice or max-volume mode, notification usage otherwise; e.g. an
        // ordinary alarm in normal mode plays as a notification sound.
        int usage = isAlarm ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION;
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setDataSource(context, settingsStore.getSoundUri());
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            mediaPlayer.setLooping(false);
            // Mode 0 marks the player for the settings sound; the fallback below uses 1.
            mediaPlayer.setOnCompletionListener(new MediaCompletionListener(this, context, 0));
            mediaPlayer.prepare();
            mediaPlayer.start();
            Log.i("AlarmRinger", "MediaPlayer started playing with sound: " + settingsStore.getSoundUri() + " (usage=" + usage + ")");
        } catch (Exception e) {
            // Any failure with the settings URI, such as a bad URI or a prepare error, falls back
            // to the bundled raw sound. If that fails too, no sound plays, but the vibration and
            // the timeout still run.
            Log.i("AlarmRinger", "Error starting MediaPlayer with custom uri: " + e.getMessage() + ", falling back to default");
            try {
                stopMediaPlayer();
                // Fallback to the bundled sound. MediaPlayer.create returns an already prepared
                // player, or null, so the attributes go in with create and there is no prepare
                // call here.
                mediaPlayer = MediaPlayer.create(context, R.raw.notifica, new AudioAttributes.Builder()
                        .setUsage(usage)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(), AudioManager.AUDIO_SESSION_ID_GENERATE);
                if (mediaPlayer != null) {
                    mediaPlayer.setLooping(false);
                    mediaPlayer.setOnCompletionListener(new MediaCompletionListener(this, context, 1));
                    mediaPlayer.start();
                    Log.i("AlarmRinger", "Fallback MediaPlayer started playing successfully (usage=" + usage + ")");
                }
            } catch (Exception fallbackEx) {
                Log.i("AlarmRinger", "Fallback MediaPlayer also failed: " + fallbackEx.getMessage());
            }
        }
    }

    /**
     * It can run when nothing rings, since each release is guarded by a null check. A null context
     * skips only the volume restore and the PillSOS call.
     */
    public synchronized void stopRinging(Context context) {
        Log.i("AlarmRinger", "stop() called, activeAlarmId=" + activeAlarmId);

// Se stava suonando l'allarme con id 1001, puliamo i dati temporanei
        if (activeAlarmId == 1001) {
            AppNotificationManager nm = AppNotificationManager.getInstance();
            nm.username = null;
            nm.topic = null;
            nm.message = null;
        }

        ringing = false;
        activeAlarmId = -1;

        // Handlers are dropped along with their tasks, so the next start or completion creates
        // fresh ones.
        if (stopHandler != null && stopTask != null) {
            stopHandler.removeCallbacks(stopTask);
            stopTask = null;
            stopHandler = null;
        }

        if (timeoutHandler != null && timeoutTask != null) {
            timeoutHandler.removeCallbacks(timeoutTask);
            timeoutHandler = null;
            timeoutTask = null;
        }

        stopMediaPlayer();
        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (Exception ignored) {
            }
            vibrator = null;
        }
        // The lock is released only while still held; a lock whose timeout already expired is not
        // released here.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception ignored) {
            }
            wakeLock = null;
        }

        if (context != null) {
            MessageCrypto.restoreVolume(context.getApplicationContext());
            try {
                // A failure in PillSOS is swallowed so it cannot stop the rest of the teardown.
                PillSOS.getInstance(context.getApplicationContext()).onAlarmStopped();
            } catch (Exception ignored) {
            }
        }

        // Posted to the main thread because stopRinging can be called from other threads.
        if (fullAlarmHolder != null) {
            new Handler(Looper.getMainLooper()).post(new AppTask(fullAlarmHolder, 12));
        }
    }
}
