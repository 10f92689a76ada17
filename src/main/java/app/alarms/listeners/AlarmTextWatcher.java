package app.alarms.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import dorvarex.ricordamelo.ui.alarms.NewAlarmFragment;
import dorvarex.ricordamelo.ui.onboarding.OnboardingStepOneFragment;

/**
 * actionType 0 marks a NewAlarmFragment dirty on every change; any other value expects an
 * OnboardingStepOneFragment whose name error gets cleared. Only onTextChanged acts.
 */
public final class AlarmTextWatcher implements TextWatcher {
    public final Fragment target;
    public final int actionType;

    /**
     * Argument order is action type, then target.
     */
    public AlarmTextWatcher(int i, Fragment obj) {
        this.actionType = i;
        this.target = obj;
    }

    private void checkChange(int i, int i2, int i3, CharSequence charSequence) {
    }

    private void checkEditable(Editable editable) {
    }

    private void clearChange(int i, int i2, int i3, CharSequence charSequence) {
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
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        if (actionType != 0) {
        } else {
        }
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        switch (actionType) {
            case 0:
                ((NewAlarmFragment) target).dirty = true;
                return;
            default:
                OnboardingStepOneFragment onboardingStepOneFragment = (OnboardingStepOneFragment) target;
                TextInputLayout textInputLayout = onboardingStepOneFragment.nameLayout;
                // Clear a shown validation error as soon as the user types again
                if (textInputLayout != null && textInputLayout.getError() != null) {
                    onboardingStepOneFragment.nameLayout.setError(null);
                    return;
                }
                return;
        }
    }
}
