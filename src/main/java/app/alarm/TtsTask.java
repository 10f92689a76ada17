/*
 * Drives a repeat loop on the speaker's handler: each time TtsProgressListener reports an
 * utterance ended, a mode-0 task queues a mode-1 task that speaks pendingText again, until active
 * turns false or pendingText becomes null.
 */
package app.alarm;

// Mode 0 schedules the pending text to be spoken again after 15 seconds; mode 1 speaks it
public final class TtsTask implements Runnable {
    public final AppRepository speaker;

    public TtsTask(AppRepository speaker, int mode) {
        this.mode = mode;
        this.speaker = speaker;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                if (speaker.active && speaker.pendingText != null) {
                    // Cancelling first keeps only one repeat queued, and the new task is stored in
                    // repeatTask so cancelRepeat can remove it.
                    speaker.cancelRepeat();
                    speaker.repeatTask = new TtsTask(speaker, 1); // Repeat after 15 seconds
                    speaker.handler.postDelayed(speaker.repeatTask, 15000L);
                }
                break;
            default:
                // Checked again at run time, so stopping or clearing pendingText during the 15 s
                // wait ends the loop without speaking.
                if (speaker.active) {
                    String text = speaker.pendingText;
                    if (text != null) {
                        speaker.speak(text);
                        return;
                    }
                    return;
                }
                break;
        }
    }

    public final int mode;
}
