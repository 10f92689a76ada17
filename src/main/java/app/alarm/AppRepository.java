/*
 * Wraps a lazily bound TextToSpeech engine. speak stores the text, binds the engine if needed, and
 * reads only once onInit has reported success; otherwise onInit reads the stored text later.
 * onAlarmStopped clears the stored text and the scheduled repeat, so nothing is read again.
 */
package app.alarm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.List;
import java.util.Locale;

/**
 * The app's text-to-speech voice. It reads a reminder or an alert aloud; while active, the text is
 * read again 15 s after each reading (TtsProgressListener, TtsTask) until onAlarmStopped.
 */
public final class AppRepository implements TextToSpeech.OnInitListener {
    public final Context context;
    /**
     * Main-looper handler on which the repeat task is posted; cancelRepeat removes it from this
     * same handler.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public TextToSpeech tts;
    public volatile boolean ready;
    public volatile boolean active;
    public volatile String pendingText;
    public Runnable repeatTask;
    public Runnable onDone;

    public AppRepository(Context context) {
        // Keeps the application context, so the long-lived engine holds no activity.
        this.context = context.getApplicationContext();
    }

    /** Whether a text-to-speech engine is installed. */
    public static boolean isTtsInstalled(Context context) {
        List<ResolveInfo> engines = context.getPackageManager().queryIntentServices(
                new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0);
        // A null or empty list means no service answers the TTS intent, so reading could never
        // start.
        return engines != null && !engines.isEmpty();
    }

    /** Whether reading aloud can start: an engine is installed. */
    public static boolean canStartTts(Context context) {
        return isTtsInstalled(context);
    }

    /** Binds the engine once; text given before it is ready is read when it is. */
    public synchronized void ensureInitialized() {
        // Synchronized, so two early speak calls cannot each create an engine. onInit arrives
        // later, possibly after speak has returned.
        if (tts == null) {
            tts = new TextToSpeech(context, this);
        }
    }

    @Override
    public void onInit(int status) {
        // On failure, ready stays false, and later speak calls only store their text.
        ready = status == TextToSpeech.SUCCESS;
        if (ready) {
            tts.setLanguage(Locale.getDefault());
            tts.setOnUtteranceProgressListener(new TtsProgressListener(this));
            // Text stored before the engine was ready is read now. If onAlarmStopped cleared it in
            // the meantime, nothing is spoken.
            String text = pendingText;
            if (text != null) {
                speak(text);
            }
        }
    }

    /** Reads the text aloud now, or as soon as the engine is ready. */
    public void speak(String text) {
        // Stored first, so the text is still there if the engine becomes ready only after this
        // call.
        pendingText = text;
        ensureInitialized();
        if (ready) {
            // QUEUE_FLUSH drops anything still being read. The time-based id gives each reading
            // its own utterance id for the progress listener.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "pillsos_" + System.currentTimeMillis());
        }
    }

    public void cancelRepeat() {
        if (repeatTask != null) {
            handler.removeCallbacks(repeatTask);
            repeatTask = null;
        }
    }

    /** Ends the reading of a ringing alarm: no repeat, current speech stopped. */
    public void onAlarmStopped() {
        active = false;
        // Clearing the stored text stops a still-pending onInit from starting speech after the
        // alarm has ended.
        pendingText = null;
        cancelRepeat();
        if (tts != null) {
            tts.stop();
        }
    }
}
