/*
 * One class implements three callback interfaces, and each entry point acts only for its own kind,
 * so calls arriving for other kinds do nothing. The target is cast inside each method, so it must
 * match the kind, or a ClassCastException follows.
 */
package app.common;

import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.FragmentResultListener;

import app.data.database.SettingsStore;
import app.util.callbacks.ClickAction;
import app.util.callbacks.CountdownDialog;

import app.tasks.DispatchRunnable;

import dorvarex.ricordamelo.ui.onboarding.OnboardingStepOneFragment;
import dorvarex.ricordamelo.ui.settings.SettingsFragment;

/**
 * Holds one object for a job picked by kind:
 * 2 the activity that shows polled connection requests;
 * 4 the FullAlarmActivity that is ringing;
 * 6 the CountdownDialog whose reminder a confirmed delete removes;
 * 9 step one of the onboarding, whose photo is shown again after the picker;
 * 10 the settings screen, whose profile photo is shown again when the photo picker returns;
 * 11 the holder of the SOS screen that a finished PIN pairing refreshes.
 */
public final class TargetCallback implements ClickAction, FragmentResultListener, ActivityResultCallback<ActivityResult> {
    public final Object target;
    public final int kind;

    public TargetCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    /** Kind 6: deletes the dialog's reminder, off the main thread. */
    @Override
    public void onClick() {
        if (kind == 6) {
            // Kind 6 needs the CountdownDialog as target. The task gets the dialog's application
            // context, not the dialog's own context.
            CountdownDialog dialog = (CountdownDialog) target;
            // Deleted before the dialog closes, so the list reloaded on dismiss no longer has it.
            new DispatchRunnable(21, dialog, dialog.context.getApplicationContext()).run();
            dialog.dismiss();
        }
    }

    /** Kind 9: the picked photo is shown in step one. */
    @Override
    public void onFragmentResult(String requestKey, Bundle result) {
        if (kind == 9) {
            OnboardingStepOneFragment fragment = (OnboardingStepOneFragment) target;
            // The fragment may have left the screen or lost its view before the result arrives;
            // the photo is then left as it was.
            if (fragment.photoView != null && fragment.isAdded()) {
                // The photo is read again from settings, not from the result bundle, so requestKey
                // and result play no part.
                fragment.photoView.setImageDrawable(SettingsStore.getInstance(fragment.requireContext()).getAvatarDrawable());
            }
        }
    }

    /** Kind 10: the photo picker closed; its new photo, if any, is shown. */
    @Override
    public void onActivityResult(ActivityResult result) {
        if (kind == 10) {
            ((SettingsFragment) target).refreshPhoto();
        }
    }
}
