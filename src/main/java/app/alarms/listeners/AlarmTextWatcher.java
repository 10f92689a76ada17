/*
 * Reacts to text edits for one of two fragments chosen by actionType, and does its work in
 * onTextChanged. With 0 it sets the dirty flag on a NewAlarmFragment. With any other value it
 * clears an error shown on the onboarding name field. target must match the type the chosen branch
 * casts to.
 */
package app.alarms.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import dorvarex.ricordamelo.ui.alarms.NewAlarmFragment;
import dorvarex.ricordamelo.ui.onboarding.OnboardingStepOneFragment;

public final class AlarmTextWatcher implements TextWatcher {
    public final Fragment target;
    public final int actionType;

    public AlarmTextWatcher(int actionType, Fragment target) {
        this.actionType = actionType;
        this.target = target;
    }

    private void checkChange(int start, int before, int count, CharSequence text) {
    }

    private void checkEditable(Editable editable) {
    }

    private void clearChange(int start, int before, int count, CharSequence text) {
    }

    private void clearEditable(Editable editable) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        if (actionType != 0) {
        } else {
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
        if (actionType != 0) {
        } else {
        }
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        switch (actionType) {
            case 0:
                ((NewAlarmFragment) target).dirty = true;
                return;
            default:
                OnboardingStepOneFragment stepOne = (OnboardingStepOneFragment) target;
                // nameLayout is null-checked before its error is read. setError(null) runs only
                // while an error is shown, so typing with no error present changes nothing.
                TextInputLayout nameLayout = stepOne.nameLayout;
                // Clear a shown validation error as soon as the user types again
                if (nameLayout != null && nameLayout.getError() != null) {
                    stepOne.nameLayout.setError(null);
                    return;
                }
                return;
        }
    }
}
