/*
 * Releases a preview MediaPlayer once playback finishes and clears the fragment's reference to it.
 */
package app.settings;

import android.media.MediaPlayer;

import dorvarex.ricordamelo.ui.settings.SettingsPreferenceFragment;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final SettingsPreferenceFragment fragment;

    public PlaybackCompletionListener(SettingsPreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mp) {
        try {
            // Errors from release are ignored so that the reference cleanup below still runs.
            mp.release();
        } catch (Exception unused) {
        }
        SettingsPreferenceFragment fragment = this.fragment;
        // The reference is cleared only while it still points at this player, so a newer preview
        // started meanwhile is kept.
        if (fragment.mediaPlayer == mp) {
            fragment.mediaPlayer = null;
        }
    }
}
