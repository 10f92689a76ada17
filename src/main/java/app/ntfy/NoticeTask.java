/*
 * Runs one of two deferred UI actions, chosen by the constructor used: an incoming SOS alert for
 * an NtfyManager, or a custom-styled snackbar for an Activity. Both constructors pack their
 * arguments into the same five fields, and run() unpacks them by mode, so each field's type
 * depends on that mode. The alert path broadcasts a contacts update, then either posts a tappable
 * notification that opens MainActivity on the SOS screen, or shows a toast plus the manager's SOS
 * notification. The snackbar path finds a host layout above the anchor view, replaces the
 * snackbar's stock content with an inflated custom view, and lifts it above a visible bottom
 * navigation bar.
 */
package app.ntfy;

import android.graphics.Color;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import app.layout.BottomOffsetListener;
import app.notify.AppNotificationManager;
import app.snackbar.AccessibleSnackbar;
import app.sos.util.SosUtils;

import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.alarms.MainActivity;

public final class NoticeTask implements Runnable {
    /**
     * Event code in mode 0, where only 4 takes the direct-notification path; drawable resource for
     * the icon in mode 1.
     */
    public final int code;
    /**
     * Sender name as a String in mode 0, anchor View in mode 1; run() casts it back according to
     * mode.
     */
    public final Object extra;
    public final CharSequence message;
    /**
     * Set to 0 or 1 by the constructors; run() does nothing for any other value.
     */
    public final int mode;
    /**
     * NtfyManager in mode 0, Activity in mode 1.
     */
    public final Object target;

    /**
     * Mode 0: the manager's topic and context are read when run() executes, not captured here.
     */
    public NoticeTask(NtfyManager ntfyManager, int code, String sender, String body) {
        this.mode = 0;
        this.target = ntfyManager;
        this.code = code;
        this.extra = sender;
        this.message = body;
    }

    /**
     * Mode 1: text and iconRes fill the custom layout, while anchor only marks where the search
     * for a host layout starts.
     */
    public NoticeTask(Activity activity, View anchor, CharSequence text, int iconRes) {
        this.mode = 1;
        this.target = activity;
        this.extra = anchor;
        this.message = text;
        this.code = iconRes;
    }

    @Override
    public final void run() {
        // Both branches touch UI (a toast, views), so run() has to execute on the main thread.
        switch (this.mode) {
            case 0:
                NtfyManager ntfyManager = (NtfyManager) this.target;
                int code = this.code;
                String sender = (String) this.extra;
                String body = (String) this.message;
                String topic = ntfyManager.topic;
                Context context = ntfyManager.context;
                // Runs for every code, before the notification branch.
                SosUtils.broadcastContactsUpdated(context);
                Context applicationContext = ntfyManager.context;
                // Code 4 gets a notification whose tap target is built here; every other code goes
                // through a toast and the manager's own SOS notification.
                if (code == 4) {
                    AppNotificationManager.getInstance();
                    Intent intent = new Intent(applicationContext, MainActivity.class);
                    intent.putExtra("username", sender);
                    // The topic extra is left out, rather than set to null, when the manager has
                    // no topic.
                    if (topic != null) {
                        intent.putExtra("topic", topic);
                    }
                    intent.putExtra("open_sos", true);
                    intent.putExtra("skip_splash", true);
                    // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE
                    PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // Request code 0 with FLAG_UPDATE_CURRENT makes each post reuse one
                    // PendingIntent and replace its extras with the latest sender and topic. The
                    // title is the trimmed sender, e.g. "  A1 " gives "A1"; a null or blank sender
                    // falls back to the im_ok string.
                    AppNotificationManager.postNotification(applicationContext, 1002, "pillsos_sos_channel",
                            sender != null && !sender.trim().isEmpty() ? sender.trim() : applicationContext.getString(R.string.im_ok),
                            body, pendingIntent);
                } else {
                    android.widget.Toast.makeText(applicationContext, applicationContext.getString(R.string.sos_received_toast), android.widget.Toast.LENGTH_LONG).show();
                    AppNotificationManager.getInstance().showSosNotification(context, sender, topic, body);
                }
                break;
            case 1:
                Activity activity = (Activity) this.target;
                View anchor = (View) this.extra;
                CharSequence text = this.message;
                int iconRes = this.code;
                // A finishing or destroyed activity makes the task a silent no-op, because its
                // views may already be detached.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    int[] styleAttributes = AccessibleSnackbar.styleAttributes;
                    ViewGroup parentGroup = null;
                    View view = anchor;
                    // Walks from the anchor up through its parents. A CoordinatorLayout or the
                    // android.R.id.content FrameLayout ends the search at once, while other
                    // FrameLayouts are only remembered. A parent that is not a View, such as the
                    // view root, ends the walk.
                    do {
                        if (view instanceof CoordinatorLayout) {
                            parentGroup = (ViewGroup) view;
                            break;
                        }
                        if (view instanceof FrameLayout) {
                            if (view.getId() == android.R.id.content) {
                                parentGroup = (ViewGroup) view;
                                break;
                            }
                            // Keep the outermost FrameLayout seen so far as a fallback
                            parentGroup = (ViewGroup) view;
                        }
                        ViewParent parent = view.getParent();
                        if (parent instanceof View) {
                            view = (View) parent;
                        } else {
                            view = null;
                        }
                    } while (view != null);
                    // Null here means no CoordinatorLayout or FrameLayout lies between the anchor
                    // and the root.
                    if (parentGroup != null) {
                        Context parentContext = parentGroup.getContext();
                        LayoutInflater inflater = LayoutInflater.from(parentContext);
                        // Both style attributes are resolved against the host's theme; if either
                        // is missing (the -1 default), the design layout is inflated instead of
                        // the Material one.
                        TypedArray attributes = parentContext.obtainStyledAttributes(AccessibleSnackbar.styleAttributes);
                        int buttonStyle = attributes.getResourceId(0, -1);
                        int textViewStyle = attributes.getResourceId(1, -1);
                        attributes.recycle();
                        SnackbarContentLayout contentLayout = (SnackbarContentLayout) inflater.inflate((buttonStyle == -1 || textViewStyle == -1) ? R.layout.design_layout_snackbar_include : R.layout.mtrl_layout_snackbar_include, parentGroup, false);
                        AccessibleSnackbar accessibleSnackbar = new AccessibleSnackbar(parentContext, parentGroup, contentLayout, contentLayout);
                        ((SnackbarContentLayout) ((ViewGroup) accessibleSnackbar.getView()).getChildAt(0)).getMessageView().setText("");
                        accessibleSnackbar.setDuration(Snackbar.LENGTH_SHORT);
                        accessibleSnackbar.setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE);
                        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) accessibleSnackbar.getView();
                        // A transparent background, zero padding and the built-in text and action
                        // set to GONE leave only the custom view visible.
                        snackbarLayout.setBackgroundColor(Color.TRANSPARENT);
                        snackbarLayout.setPadding(0, 0, 0, 0);
                        View snackbarText = snackbarLayout.findViewById(R.id.snackbar_text);
                        if (snackbarText != null) {
                            snackbarText.setVisibility(View.GONE);
                        }
                        View snackbarAction = snackbarLayout.findViewById(R.id.snackbar_action);
                        if (snackbarAction != null) {
                            snackbarAction.setVisibility(View.GONE);
                        }
                        // Inflated without attaching, so the layout params set below take effect
                        // when it is added at index 0, ahead of the stock children.
                        View customView = LayoutInflater.from(activity).inflate(R.layout.layout_custom_snackbar, snackbarLayout, false);
                        TextView messageView = (TextView) customView.findViewById(R.id.tvSnackbarMessage);
                        // Each lookup is null-checked, so a custom layout lacking one of these ids
                        // just skips that part.
                        if (messageView != null) {
                            messageView.setText(text);
                        }
                        ImageView iconView = (ImageView) customView.findViewById(R.id.ivSnackbarIcon);
                        if (iconView != null) {
                            iconView.setImageResource(iconRes);
                        }
                        TextView actionButton = (TextView) customView.findViewById(R.id.btnSnackbarAction);
                        if (actionButton != null) {
                            actionButton.setVisibility(View.GONE);
                        }
                        // Margins are converted from dp: at density 2.0, 16dp is 32 px on each
                        // side and 12dp is 24 px at the bottom; the int cast truncates fractions.
                        int horizontalMargin = (int) (activity.getResources().getDisplayMetrics().density * 16.0f);
                        int bottomMargin = (int) (activity.getResources().getDisplayMetrics().density * 12.0f);
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(horizontalMargin, 0, horizontalMargin, bottomMargin);
                        // 81 is Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL (80 | 1), which pins
                        // the view to the bottom centre.
                        layoutParams.gravity = 81;
                        customView.setLayoutParams(layoutParams);
                        snackbarLayout.addView(customView, 0);
                        View bottomNavigation = activity.findViewById(R.id.bottom_navigation);
                        int height;
                        // height becomes the snackbar's bottom margin, so it clears the navigation
                        // bar only while that bar is visible; a hidden or absent bar gives 0.
                        if (bottomNavigation != null && bottomNavigation.getVisibility() == View.VISIBLE) {
                            height = bottomNavigation.getHeight();
                            // Not laid out yet: assume a 64dp navigation bar
                            if (height <= 0) {
                                // At density 2.625 this gives (int) 168.0 = 168 px.
                                height = (int) (activity.getResources().getDisplayMetrics().density * 64.0f);
                            }
                        } else {
                            height = 0;
                        }
                        ViewGroup.LayoutParams currentParams = snackbarLayout.getLayoutParams();
                        // Reuses the snackbar's own FrameLayout params when present so their other
                        // fields survive. Width -1 is MATCH_PARENT, and the side margins are
                        // cleared because the custom view supplies its own.
                        FrameLayout.LayoutParams snackbarParams = currentParams instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams) currentParams : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        snackbarParams.width = -1;
                        snackbarParams.leftMargin = 0;
                        snackbarParams.rightMargin = 0;
                        snackbarParams.bottomMargin = height;
                        snackbarParams.gravity = 81;
                        snackbarLayout.setLayoutParams(snackbarParams);
                        // The listener gets the same height computed above, for use on later
                        // layout passes.
                        snackbarLayout.addOnLayoutChangeListener(new BottomOffsetListener(height));
                        // Material's snackbar queue shows it for its duration, after any one
                        // already on screen.
                        accessibleSnackbar.show();
                    } else {
                        // Thrown out of run(), so whatever executes this task sees the exception
                        // instead of a snackbar.
                        throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
                    }
                }
                break;
        }
    }
}
