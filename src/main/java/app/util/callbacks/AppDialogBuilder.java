/*
 * Builds and shows a themed in-app dialog from fields a caller sets before show(). Type 8 gets a
 * progress layout. Other types get an alert layout whose badge, icon and button colours follow the
 * style chosen by PhaseMapper.ordinal(type). show() builds the Dialog once and keeps the title and
 * message views, so setTitle and setMessage can update them later. Each button is wired to a
 * DialogButtonListener, which closes the dialog and then runs positiveListener or
 * negativeListener. The dialog is shown only when an Activity found in the context's wrapper chain
 * is neither finishing nor destroyed.
 */
package app.util.callbacks;

import android.view.Window;
import android.view.Gravity;
import android.view.ViewGroup;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import dorvarex.ricordamelo.R;
import util.phase.PhaseMapper;
import androidx.appcompat.view.ContextThemeWrapper;

/**
 * Fields are read when show() first builds the dialog; after that, only setTitle and setMessage
 * still reach the views.
 */
public final class AppDialogBuilder {

    public final Context context;
    /**
     * Selects the layout and style. 8 uses the progress layout with no buttons, 5 and 6 also
     * switch on forceStacked in the constructor, and every other value goes through
     * PhaseMapper.ordinal for the alert styling.
     */
    public final int type;
    /**
     * When null, the message keeps the layout's own gravity; otherwise the gravity is applied to
     * the message view and may also set its text alignment.
     */
    public Integer gravity = null;
    /**
     * Runs after the dialog is dismissed when the positive button is clicked; when null, the click
     * only closes the dialog.
     */
    public ClickAction positiveListener;
    /**
     * The constructor always replaces both label initial values with string resources, so these
     * literals are never displayed.
     */
    public String positiveText = "OK";
    public ClickAction negativeListener;
    public String negativeText = "Annulla";
    public String title;
    public CharSequence message;
    /**
     * The negative button is visible only when this is true; only then does show() check label
     * lengths to decide on vertical stacking.
     */
    public boolean forceStacked = false;
    /**
     * Null until the first show(); later calls reuse it instead of building a new one.
     */
    public Dialog dialog;
    /**
     * Looked up in the inflated layout during show(), so setTitle and setMessage change the screen
     * only after that.
     */
    public TextView titleView;
    public TextView messageView;
    /**
     * Read only when the dialog is built, and it controls both back-button cancelling and taps
     * outside.
     */
    public boolean cancelable = true;
    /**
     * Zero keeps whatever image the layout's custom card already holds; only style 6 uses this.
     */
    public int customImageRes = 0;
    /**
     * Zero means each style uses its own default icon.
     */
    public int iconRes = 0;
    /**
     * When true, the positive button is tinted red after the style switch, overriding the tint
     * that style chose.
     */
    public boolean positiveDestructive = false;

    public AppDialogBuilder(Context context, int type) {
        this.context = context;
        this.type = type;
        
        // Default labels come from resources; callers may still reassign positiveText and
        // negativeText before show().
        this.positiveText = context.getString(android.R.string.ok);
        this.negativeText = context.getString(R.string.dialog_cancel);

        // Types 5 and 6 start with forceStacked on, which is what makes their negative button
        // appear.
        switch (type) {
            case 5:
            case 6:
                this.forceStacked = true;
                break;
        }
    }

    /**
     * Type 2 leaves forceStacked off, so this alert has only the positive button. It is shown at
     * once, and the builder is returned so the caller can dismiss it or change its text.
     */
    public static AppDialogBuilder create(Context context, String title, String message) {
        AppDialogBuilder dialog = new AppDialogBuilder(context, 2);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.show();
        return dialog;
    }

    public final void dismiss() {
        Dialog dialog = this.dialog;
        // Calling this before show(), or after the dialog is already closed, does nothing. Any
        // exception thrown by Dialog.dismiss is swallowed.
        if (dialog != null && dialog.isShowing()) {
            try {
                this.dialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Before show() this only stores the text. After show() it also updates the view and hides it
     * when the text is null or empty.
     */
    public final void setMessage(CharSequence message) {
        this.message = message;
        if (this.messageView != null) {
            this.messageView.setText(message != null ? message : "");
            this.messageView.setVisibility((message == null || message.length() <= 0) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Same rules as setMessage: before show() only the field changes; afterwards the view's text
     * is set, and the view is hidden for a null or empty title.
     */
    public final void setTitle(String title) {
        this.title = title;
        if (this.titleView != null) {
            this.titleView.setText(title != null ? title : "");
            this.titleView.setVisibility((title == null || title.isEmpty()) ? View.GONE : View.VISIBLE);
        }
    }

    public final void show() {
        Dialog existingDialog = this.dialog;
        Context context = this.context;
        boolean isContextFinishing = false;
        // This block runs only on the first call; a repeat call skips it and re-shows the same
        // dialog after the Activity check.
        if (existingDialog == null) {
            // The dialog and every view inflated for it use AppTheme, whatever theme the caller's
            // context has.
            ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.AppTheme);
            this.dialog = new Dialog(themedContext);
            // It must be requested before setContentView, or the call throws.
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.setCancelable(this.cancelable);
            this.dialog.setCanceledOnTouchOutside(this.cancelable);
            
            // The progress layout has no buttons. Its title is set only when non-null, otherwise
            // the layout's own text stays, unlike the alert branch.
            if (this.type == 8) {
                View view = LayoutInflater.from(themedContext).inflate(R.layout.dialog_app_progress, null);
                this.dialog.setContentView(view);
                this.titleView = (TextView) view.findViewById(R.id.tvProgressTitle);
                this.messageView = (TextView) view.findViewById(R.id.tvProgressMessage);

                if (this.titleView != null && this.title != null) {
                    this.titleView.setText(this.title);
                }

                if (this.messageView != null) {
                    if (this.message == null || this.message.length() <= 0) {
                        this.messageView.setVisibility(View.GONE);
                    } else {
                        this.messageView.setText(this.message);
                        this.messageView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                View view = LayoutInflater.from(themedContext).inflate(R.layout.dialog_app_alert, null);
                this.dialog.setContentView(view);

                // The alert layout must contain the icon container, icon, custom card, positive
                // button and button container, because the code below uses them without null
                // checks.
                FrameLayout iconContainer = (FrameLayout) view.findViewById(R.id.dialogIconContainer);
                ImageView iconView = (ImageView) view.findViewById(R.id.ivDialogIcon);
                MaterialCardView customCard = (MaterialCardView) view.findViewById(R.id.cardDialogCustomImage);
                ImageView customImage = (ImageView) view.findViewById(R.id.ivDialogCustomImage);

                this.titleView = (TextView) view.findViewById(R.id.tvDialogTitle);
                this.messageView = (TextView) view.findViewById(R.id.tvDialogMessage);

                MaterialButton negativeButton = (MaterialButton) view.findViewById(R.id.btnDialogNegative);
                MaterialButton positiveButton = (MaterialButton) view.findViewById(R.id.btnDialogPositive);
                LinearLayout buttonsContainer = (LinearLayout) view.findViewById(R.id.dialogButtonsContainer);

                if (this.titleView != null) {
                    this.titleView.setText(this.title != null ? this.title : "");
                    this.titleView.setVisibility((this.title == null || this.title.isEmpty()) ? View.GONE : View.VISIBLE);
                }

                if (this.messageView != null) {
                    this.messageView.setText(this.message != null ? this.message : "");
                    this.messageView.setVisibility((this.message == null || this.message.length() <= 0) ? View.GONE : View.VISIBLE);
                    if (this.gravity != null) {
                        this.messageView.setGravity(this.gravity.intValue());
                        // START and LEFT align to view start, CENTER and CENTER_HORIZONTAL
                        // centre the text. Any other gravity leaves text alignment untouched.
                        if (this.gravity != Gravity.START && this.gravity != Gravity.LEFT) {
                            if (this.gravity == Gravity.CENTER || this.gravity == Gravity.CENTER_HORIZONTAL) {
                                this.messageView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            }
                        } else {
                            this.messageView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                        }
                    }
                }

                // defaultColor tints icons, positive buttons and outlines; redButton marks the
                // error, delete and destructive styles.
                int colorPrimary = context.getColor(R.color.defaultColor);
                int colorRed = context.getColor(R.color.redButton);

                // The style is chosen by PhaseMapper.ordinal(type); a result with no matching case
                // leaves the badge, icon and button colours as the layout defines them.
                switch (PhaseMapper.ordinal(this.type)) {
                    // Each of styles 0 to 5 shows the icon badge and hides the custom image card.
                    // Each uses iconRes when it is non-zero, else its own default icon. They
                    // differ only in badge background, icon tint and button colours.
                    case 0:
                        iconContainer.setVisibility(View.VISIBLE);
                        customCard.setVisibility(View.GONE);
                        iconContainer.setBackgroundResource(R.drawable.bg_badge_receiver);
                        iconView.setImageResource(this.iconRes != 0 ? this.iconRes : R.drawable.ic_check_circle_24);
                        iconView.setImageTintList(ColorStateList.valueOf(colorPrimary));
                        
                        positiveButton.setBackgroundTintList(ColorStateList.valueOf(colorPrimary));
                        positiveButton.setTextColor(Color.WHITE);
                        break;

                    case 1:
                        iconContainer.setVisibility(View.VISIBLE);
                        customCard.setVisibility(View.GONE);
                        iconContainer.setBackgroundResource(R.drawable.bg_badge_destructive);
                        iconView.setImageResource(this.iconRes != 0 ? this.iconRes : R.drawable.ic_error_outline_24);
                        iconView.setImageTintList(ColorStateList.valueOf(colorRed));
                        
                        positiveButton.setBackgroundTintList(ColorStateList.valueOf(colorRed));
                        positiveButton.setTextColor(Color.WHITE);
                        break;

                    // Style 2 tints its icon with a fixed hex colour and outlines the negative
                    // button in the primary colour.
                    case 2:
                        iconContainer.setVisibility(View.VISIBLE);
                        customCard.setVisibility(View.GONE);
                        iconContainer.setBackgroundResource(R.drawable.bg_badge_warning);
                        iconView.setImageResource(this.iconRes != 0 ? this.iconRes : R.drawable.ic_warning_amber_24);
                        iconView.setImageTintList(ColorStateList.valueOf(Color.parseColor("#F57C00")));
                        
                        positiveButton.setBackgroundTintList(ColorStateList.valueOf(colorPrimary));
                        positiveButton.setTextColor(Color.WHITE);
                        
                        if (negativeButton != null) {
                            negativeButton.setStrokeColor(ColorStateList.valueOf(colorPrimary));
                            negativeButton.setTextColor(colorPrimary);
                        }
                        break;

                    case 3:
                        iconContainer.setVisibility(View.VISIBLE);
                        customCard.setVisibility(View.GONE);
                        iconContainer.setBackgroundResource(R.drawable.bg_badge_sender);
                        iconView.setImageResource(this.iconRes != 0 ? this.iconRes : R.drawable.baseline_info_24);
                        iconView.setImageTintList(ColorStateList.valueOf(Color.parseColor("#1565C0")));
                        
                        positiveButton.setBackgroundTintList(ColorStateList.valueOf(colorPrimary));
                        positiveButton.setTextColor(Color.WHITE);
                        break;

                    case 4:
                        iconContainer.setVisibility(View.VISIBLE);
                        customCard.setVisibility(View.GONE);
                        iconContainer.setBackgroundResource(R.drawable.bg_badge_destructive);
                        iconView.setImageResource(this.iconRes != 0 ? this.iconRes : R.drawable.ic_delete_outline_24);
                        iconView.setImageTintList(ColorStateList.valueOf(colorRed));
                        
                        positiveButton.setBackgroundTintList(ColorStateList.valueOf(colorRed));
                        positiveButton.setTextColor(Color.WHITE);
                        
                        if (negativeButton != null) {
                            negativeButton.setStrokeColor(ColorStateList.valueOf(colorPrimary));
                            negativeButton.setTextColor(colorPrimary);
                        }
                        break;

                    case 5:
                        iconContainer.setVisibility(View.VISIBLE);
                        customCard.setVisibility(View.GONE);
                        iconContainer.setBackgroundResource(R.drawable.bg_badge_receiver);
                        iconView.setImageResource(this.iconRes != 0 ? this.iconRes : R.drawable.baseline_done_24);
                        iconView.setImageTintList(ColorStateList.valueOf(colorPrimary));
                        
                        positiveButton.setBackgroundTintList(ColorStateList.valueOf(colorPrimary));
                        positiveButton.setTextColor(Color.WHITE);
                        
                        // Style 5 pairs a primary-coloured positive button with a red-outlined
                        // negative one.
                        if (negativeButton != null) {
                            negativeButton.setStrokeColor(ColorStateList.valueOf(colorRed));
                            negativeButton.setTextColor(colorRed);
                        }
                        break;

                    // Style 6 swaps the icon badge for the custom image card and keeps the primary
                    // colours on both buttons.
                    case 6:
                        iconContainer.setVisibility(View.GONE);
                        customCard.setVisibility(View.VISIBLE);
                        if (this.customImageRes != 0) {
                            customImage.setImageResource(this.customImageRes);
                        }
                        positiveButton.setBackgroundTintList(ColorStateList.valueOf(colorPrimary));
                        positiveButton.setTextColor(Color.WHITE);
                        if (negativeButton != null) {
                            negativeButton.setStrokeColor(ColorStateList.valueOf(colorPrimary));
                            negativeButton.setTextColor(colorPrimary);
                        }
                        break;
                }

                if (this.positiveDestructive) {
                    positiveButton.setBackgroundTintList(ColorStateList.valueOf(colorRed));
                }

                if (positiveButton != null) {
                    positiveButton.setText(this.positiveText);
                    // Index 0 routes the click to positiveListener and 1 to negativeListener, each
                    // after the dialog is dismissed.
                    positiveButton.setOnClickListener(new DialogButtonListener(this, 0));
                }

                if (negativeButton != null) {
                    negativeButton.setText(this.negativeText);
                    negativeButton.setOnClickListener(new DialogButtonListener(this, 1));
                }

                // Two buttons with long labels are stacked instead of placed side by side
                boolean isStacked = this.forceStacked;
                // Labels are checked only when forceStacked is on. The buttons stack if either
                // label is longer than 12 characters or both together exceed 20. Labels of 10 and
                // 11 characters pass the first test but total 21, so they stack; labels of 8 and 9
                // total 17 and stay side by side.
                if (isStacked) {
                    if (this.positiveText != null && this.positiveText.length() > 12) {
                        isStacked = true;
                    } else {
                        isStacked = this.negativeText != null && this.negativeText.length() > 12;
                    }

                    if (!isStacked) {
                        int positiveLength = this.positiveText != null ? this.positiveText.length() : 0;
                        int negativeLength = this.negativeText != null ? this.negativeText.length() : 0;
                        if (positiveLength + negativeLength > 20) {
                            isStacked = true;
                        }
                    }
                }

                // An 8dp gap converted to pixels; at density 3.0 it is 24px.
                int margin = (int) (8.0f * context.getResources().getDisplayMetrics().density);
                // Both buttons are detached and then re-added in the order the chosen arrangement
                // needs.
                buttonsContainer.removeAllViews();
                
                // Stacked: the positive button is full width on top, and the negative is full
                // width below it with the gap. isStacked can be true only with forceStacked on, so
                // the negative button is shown here.
                if (isStacked) {
                    buttonsContainer.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams posParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    positiveButton.setLayoutParams(posParams);
                    buttonsContainer.addView(positiveButton);

                    if (this.forceStacked) {
                        negativeButton.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams negParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        negParams.topMargin = margin;
                        negativeButton.setLayoutParams(negParams);
                        buttonsContainer.addView(negativeButton);
                    } else {
                        negativeButton.setVisibility(View.GONE);
                    }
                } else {
                    // Side by side: with forceStacked, the negative button sits at the start and
                    // both buttons share the width with weight 1. Without it, the negative button
                    // is hidden and the positive one spans the full width (-1 is MATCH_PARENT, -2
                    // is WRAP_CONTENT).
                    buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
                    
                    if (this.forceStacked) {
                        negativeButton.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams negParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                        negParams.setMarginEnd(margin);
                        negativeButton.setLayoutParams(negParams);
                        buttonsContainer.addView(negativeButton);
                    } else {
                        negativeButton.setVisibility(View.GONE);
                    }

                    LinearLayout.LayoutParams posParams = new LinearLayout.LayoutParams(
                        this.forceStacked ? 0 : -1, 
                        -2, 
                        this.forceStacked ? 1.0f : 0.0f
                    );
                    
                    if (this.forceStacked) {
                        posParams.setMarginStart(margin);
                    }
                    
                    positiveButton.setLayoutParams(posParams);
                    buttonsContainer.addView(positiveButton);
                }
            }

            // A transparent window background lets the layout's own background show. The width is
            // capped at 480dp: at density 2.0 on a 1080px-wide screen it is min(1080, 960) =
            // 960px, and the height wraps the content.
            if (this.dialog.getWindow() != null) {
                this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                int widthPx = Math.min(
                    context.getResources().getDisplayMetrics().widthPixels, 
                    (int) (480.0f * context.getResources().getDisplayMetrics().density)
                );
                this.dialog.getWindow().setLayout(widthPx, -2);
            }
        }

        if (this.dialog != null) {
            // Walks the ContextWrapper chain to find the hosting Activity, since the context may
            // be a wrapper around it.
            Context baseContext = context;
            Activity activity = null;
            while (true) {
                if (!(baseContext instanceof ContextWrapper)) {
                    break;
                }

                if (baseContext instanceof Activity) {
                    activity = (Activity) baseContext;
                    break;
                }
                baseContext = ((ContextWrapper) baseContext).getBaseContext();
            }

            // Showing is skipped if that Activity is finishing or destroyed. With no Activity in
            // the chain, the context can't be one either, so the dialog is not shown at all.
            if (activity != null) {
                isContextFinishing = activity.isFinishing() || activity.isDestroyed();
            } else {
                isContextFinishing = !(context instanceof Activity);
            }
            
            if (!isContextFinishing) {
                this.dialog.show();
            }
        }
    }

}
