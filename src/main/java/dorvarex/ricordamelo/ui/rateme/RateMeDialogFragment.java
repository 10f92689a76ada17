/*
 * Shows a five-star rating dialog and switches its texts and submit button according to the chosen
 * rating. The dialog is built in Android's order: onCreateDialog drops the title bar, onCreateView
 * clears the window background and inflates the layout, onViewCreated binds the views and
 * listeners and resets to zero stars, and onStart widens the window. Tapping a star calls
 * setRating, which fills the stars, pulses the tapped one and picks one of three modes: none
 * chosen, 1–3 stars or 4–5 stars. The close, later, never and submit buttons share
 * RateMeClickListener, told apart by the codes 0 to 3, and dismissal goes to SosNotifier unless
 * hasRated is true.
 */
package dorvarex.ricordamelo.ui.rateme;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;

import dorvarex.ricordamelo.R;

import app.sos.alert.SosNotifier;

public class RateMeDialogFragment extends DialogFragment {

    /**
     * Star images in order, index i standing for rating i+1; an entry stays null if the layout
     * lacks that id, and every loop skips null entries.
     */
    public final ImageView[] starViews = new ImageView[5];
    /**
     * Kept in 0..5 by setRating, where 0 means no star has been chosen yet.
     */
    public int currentRating = 0;
    public boolean hasRated = false;

    public TextView rateTitleView;
    public TextView rateSubtitleView;
    public TextView rateHintView;
    public MaterialButton submitButton;

    @Override
    public final void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // The width is 90% of the screen, e.g. a 1080-pixel-wide display gives 972 pixels, and
            // the height follows the content.
            int width = (int)(getResources().getDisplayMetrics().widthPixels * 0.90);
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setLayout(width, height);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        rateTitleView = view.findViewById(R.id.tvRateTitle);
        rateSubtitleView = view.findViewById(R.id.tvRateSubtitle);
        rateHintView = view.findViewById(R.id.tvRatingHint);
        submitButton = view.findViewById(R.id.btnRateSubmit);

        starViews[0] = view.findViewById(R.id.ivStar1);
        starViews[1] = view.findViewById(R.id.ivStar2);
        starViews[2] = view.findViewById(R.id.ivStar3);
        starViews[3] = view.findViewById(R.id.ivStar4);
        starViews[4] = view.findViewById(R.id.ivStar5);

        for (int i = 0; i < 5; i++) {
            // Copied into a final local so each lambda captures its own rating; the loop variable
            // i cannot be captured because it changes.
            final int rating = i + 1;
            if (starViews[i] != null) {
                starViews[i].setOnClickListener(v -> setRating(rating, true));
            }
        }

        View closeBtn = view.findViewById(R.id.btnCloseDialog);
        if (closeBtn != null) {
            // The number passed to the shared listener tells it which button fired: 0 close, 1
            // later, 2 never, 3 submit.
            closeBtn.setOnClickListener(new RateMeClickListener(this, 0));
        }

        MaterialButton laterBtn = view.findViewById(R.id.btnRemindLater);
        if (laterBtn != null) {
            laterBtn.setOnClickListener(new RateMeClickListener(this, 1));
        }

        MaterialButton neverBtn = view.findViewById(R.id.btnNeverAskAgain);
        if (neverBtn != null) {
            neverBtn.setOnClickListener(new RateMeClickListener(this, 2));
        }

        if (submitButton != null) {
            submitButton.setOnClickListener(new RateMeClickListener(this, 3));
        }

        // Default state
        setRating(0, false);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the dialog's content is set, so this runs on
        // the freshly created dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            // A transparent window background lets the inflated layout's own background show
            // instead of the default dialog frame.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return inflater.inflate(R.layout.dialog_rate_me, container, false);
    }

    public final void setRating(int rating, boolean animate) {
        // Out-of-range input is clamped, e.g. 7 becomes 5 and -1 becomes 0.
        currentRating = Math.max(0, Math.min(5, rating));

        for (int i = 0; i < 5; i++) {
            if (starViews[i] != null) {
                // Stars below the rating are filled and the rest outlined, e.g. rating 3 fills
                // indices 0, 1 and 2.
                if (i < currentRating) {
                    starViews[i].setImageResource(R.drawable.ic_star_filled_24dp);
                } else {
                    starViews[i].setImageResource(R.drawable.ic_star_outline_24dp);
                }

                // Only the highest filled star, the one just tapped, pulses; with rating 0 the
                // target index would be -1, so nothing animates.
                if (animate && i == currentRating - 1) {
                    // Each axis grows to 135% and back within 250 ms, played together so the star
                    // scales evenly.
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(starViews[i], "scaleX", 1.0f, 1.35f, 1.0f);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(starViews[i], "scaleY", 1.0f, 1.35f, 1.0f);
                    AnimatorSet animSet = new AnimatorSet();
                    animSet.playTogether(scaleX, scaleY);
                    animSet.setDuration(250);
                    animSet.start();
                }
            }
        }

        // Without a submit button the texts are left as they are, though the stars above have
        // already been updated.
        if (submitButton == null) return;

        // Zero stars is also the starting state that onViewCreated sets without animation.
        if (currentRating == 0) {
            if (rateTitleView != null) {
                rateTitleView.setText(R.string.rateme__dialog_first_title);
            }
            if (rateSubtitleView != null) {
                rateSubtitleView.setText(R.string.rateme__dialog_first_message);
            }
            if (rateHintView != null) {
                rateHintView.setText(R.string.rateme_touch_stars);
                rateHintView.setTextColor(getResources().getColor(R.color.secondary_text));
            }
            // The button is disabled and dimmed to 45% opacity so nothing can be submitted before
            // a star is chosen.
            submitButton.setEnabled(false);
            submitButton.setAlpha(0.45f);
            submitButton.setText(R.string.rateme_select_rating);
            submitButton.setIcon(null);
        } else if (currentRating <= 3) {
            // 1, 2, or 3 stars: feedback mode
            if (rateTitleView != null) {
                rateTitleView.setText(R.string.rateme_help_us_improve);
            }
            if (rateSubtitleView != null) {
                rateSubtitleView.setText(R.string.rateme__dialog_feedback_message);
            }
            if (rateHintView != null) {
                // Three stars get the suggestion prompt, while one or two get the negative prompt.
                rateHintView.setText(currentRating == 3 ? R.string.rateme_feedback_prompt_suggestion : R.string.rateme_feedback_prompt_negative);
                rateHintView.setTextColor(getResources().getColor(R.color.secondary_text));
            }
            submitButton.setEnabled(true);
            submitButton.setAlpha(1.0f);
            submitButton.setText(R.string.rateme_send_email_button);
            submitButton.setIconResource(R.drawable.ic_send_plane_right);
        } else {
            // 4 or 5 stars: play store rating mode
            if (rateTitleView != null) {
                rateTitleView.setText(R.string.rateme_thanks_heart);
            }
            if (rateSubtitleView != null) {
                rateSubtitleView.setText(R.string.rateme__dialog_first_thanks);
            }
            if (rateHintView != null) {
                rateHintView.setText(currentRating == 5 ? R.string.rateme_play_store_prompt_5 : R.string.rateme_play_store_prompt_4);
                // In this mode the hint takes the default accent colour rather than the secondary
                // text colour used in the other two modes.
                rateHintView.setTextColor(getResources().getColor(R.color.defaultColor));
            }
            submitButton.setEnabled(true);
            submitButton.setAlpha(1.0f);
            submitButton.setText(R.string.rateme__dialog_first_button_rate);
            submitButton.setIconResource(R.drawable.ic_star_filled_24dp);
        }
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The notifier runs only when no rating was recorded and getContext() is non-null.
        if (!hasRated && getContext() != null) {
            SosNotifier.onRateDialogDismissed(getContext());
        }
    }
}
