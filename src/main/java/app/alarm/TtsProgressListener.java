/*
 * Forwards text-to-speech progress to an AppRepository: start is only logged, while completion and
 * error each post a mode-0 TtsTask to the speaker's handler, so the speaker's state is touched
 * only on that thread.
 */
package app.alarm;

import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

// Listener to handle Text-To-Speech progress callbacks
public final class TtsProgressListener extends UtteranceProgressListener {
    public final AppRepository speaker;

    public TtsProgressListener(AppRepository speaker) {
        this.speaker = speaker;
    }

    @Override
    public void onStart(String utteranceId) {
        Log.d("TTSManager", "TTS started utterance: " + utteranceId);
    }

    @Override
    public void onDone(String utteranceId) {
        Log.d("TTSManager", "TTS completed utterance: " + utteranceId);
        // Continue on the speaker's handler
        speaker.handler.post(new TtsTask(speaker, 0));
    }

    @Override
    public void onError(String utteranceId) {
        Log.e("TTSManager", "TTS error on utterance: " + utteranceId);
        // An error is handled like a completion, so a failed utterance is also retried after the
        // delay.
        speaker.handler.post(new TtsTask(speaker, 0));
    }
}
