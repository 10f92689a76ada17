/*
 * Completion listener that asks AlarmRinger, once a sound finishes, to schedule its delayed stop
 * task; every mode does the same, and AlarmRinger passes 0 for the settings sound and 1 for the
 * bundled fallback.
 */
package app.alarm;

import android.content.Context;
import android.media.MediaPlayer;

public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int mode;
    public final AlarmRinger ringer;
    public final Context context;

    public MediaCompletionListener(AlarmRinger ringer, Context context, int mode) {
        this.mode = mode;
        this.ringer = ringer;
        this.context = context;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        switch (mode) {
            case 0:
                ringer.scheduleStopAfterDelay(context);
                break;
            default:
                ringer.scheduleStopAfterDelay(context);
                break;
        }
    }
}
