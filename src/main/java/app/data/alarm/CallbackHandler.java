/*
 * Bundles many unrelated callback roles into one class: an int kind and an untyped target decide
 * what each call does, and each method casts target to the type it needs, such as a menu
 * presenter, View, CameraProxyFragment, AlarmsFragment, RecyclerView layout manager, Fragment,
 * SosDatabaseHelper or String. The shared instance from getInstance wraps a SosDatabaseHelper and
 * stores SOS messages: saveSosMessage picks a table by direction and insertMessage prunes, inserts
 * and trims under one lock. The camera callbacks post a result under "camera_request" to the
 * parent fragment manager and then remove the proxy fragment. A method called with a target of
 * another type throws ClassCastException.
 */
package app.data.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.view.menu.BaseMenuPresenter;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.SubMenuBuilder;
import androidx.activity.result.ActivityResultRegistryOwner;
import androidx.arch.core.util.Function;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.alarm.TtsCallback;
import app.data.database.SosDatabaseHelper;

import picker.PickCallback;
import picker.PickedMedia;

import dorvarex.ricordamelo.ui.alarms.AlarmsFragment;
import dorvarex.ricordamelo.ui.images.CameraProxyFragment;

/**
 * Multi-purpose callback: {@code kind} selects the behaviour and {@code target}
 * holds the object the callback acts on.
 */
public class CallbackHandler implements TtsCallback, PickCallback, Function<Object, Object> {
    /**
     * Set only by getInstance; volatile so that other threads see a fully built object under
     * double-checked locking.
     */
    public static volatile CallbackHandler instance;
    public final int kind;
    public Object target;

    /**
     * The outer check skips the lock once the instance exists, and the inner check stops two
     * threads that both saw null from each building a helper. The context passed on later calls is
     * ignored.
     */
    public static CallbackHandler getInstance(Context context) {
        if (instance == null) {
            synchronized (CallbackHandler.class) {
                if (instance == null) {
                    instance = new CallbackHandler(context);
                }
            }
        }
        return instance;
    }

    /**
     * Closing a submenu first closes its root menu, then forwards the close to the presenter's
     * callback if one is set; target must be a BaseMenuPresenter.
     */
    public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
        if (menu instanceof SubMenuBuilder) {
            ((SubMenuBuilder) menu).getRootMenu().close(false);
        }
        MenuPresenter.Callback callback = ((BaseMenuPresenter) this.target).getCallback();
        if (callback != null) {
            callback.onCloseMenu(menu, allMenusAreClosing);
        }
    }

    /**
     * Every kind leaves target null until it is assigned.
     */
    public CallbackHandler(int kind) {
        this.kind = kind;
    }

    /**
     * Kind 0 is the database-backed form. The helper gets the application context, so it does not
     * keep the caller's own context, such as an activity, alive.
     */
    public CallbackHandler(Context context) {
        this.kind = 0;
        context = context.getApplicationContext();
        this.target = new SosDatabaseHelper(context);
    }

    public CallbackHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Both tab lookups return null and onPerformAction returns false, so these provide no
     * accessibility node or action.
     */
    public AccessibilityNodeInfoCompat getTabFallback(int position) {
        return null;
    }

    public AccessibilityNodeInfoCompat getTabOrNull(int position) {
        return null;
    }

    public boolean onPerformAction(int position, int action, Bundle arguments) {
        return false;
    }

    /**
     * Target must be a View or null, and a null target does nothing. The keyboard is hidden
     * through the view's window token with flags 0.
     */
    public void hideKeyboard() {
        View view = (View) this.target;
        if (view != null) {
            ((InputMethodManager) view.getContext().getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onCameraError(Throwable th) {
        // Reports failure with the exception's text to the "camera_request" listener, then removes
        // the proxy fragment.
        Bundle bundle = new Bundle();
        bundle.putBoolean("success", false);
        bundle.putString("error_message", th.toString());
        CameraProxyFragment cameraProxyFragment = (CameraProxyFragment) this.target;
        cameraProxyFragment.getParentFragmentManager().setFragmentResult("camera_request", bundle);
        FragmentManager fragmentStack = cameraProxyFragment.getParentFragmentManager();
        FragmentTransaction transaction = fragmentStack.beginTransaction();
        transaction.remove(cameraProxyFragment);
        transaction.commit();
    }

    @Override
    public void onImagesCaptured(PickedMedia[] pickedMediaArr) {
        // Sends only the first item's absolute path. An empty array throws
        // ArrayIndexOutOfBoundsException here, before any result is posted.
        Bundle bundle = new Bundle();
        bundle.putBoolean("success", true);
        bundle.putString("file_path", pickedMediaArr[0].file.getAbsolutePath());
        CameraProxyFragment cameraProxyFragment = (CameraProxyFragment) this.target;
        cameraProxyFragment.getParentFragmentManager().setFragmentResult("camera_request", bundle);
        FragmentManager fragmentStack = cameraProxyFragment.getParentFragmentManager();
        FragmentTransaction transaction = fragmentStack.beginTransaction();
        transaction.remove(cameraProxyFragment);
        transaction.commit();
    }

    @Override
    public void openCameraFragment() {
        // Removes the proxy without posting any result, so a "camera_request" listener gets
        // nothing on this path.
        CameraProxyFragment cameraProxyFragment = (CameraProxyFragment) this.target;
        FragmentManager fragmentStack = cameraProxyFragment.getParentFragmentManager();
        FragmentTransaction transaction = fragmentStack.beginTransaction();
        transaction.remove(cameraProxyFragment);
        transaction.commit();
    }

    /**
     * Opens notification settings through the AlarmsFragment target, and onFinished below
     * refreshes that fragment's banner.
     */
    @Override
    public void onStart() {
        ((AlarmsFragment) this.target).openNotificationSettings();
    }

    /**
     * Subtracts only the bottom padding from the layout height; top padding is not removed here.
     */
    public int getAvailableHeight() {
        RecyclerView.LayoutManager layoutHelper = (RecyclerView.LayoutManager) this.target;
        return layoutHelper.getHeight() - layoutHelper.getPaddingBottom();
    }

    /**
     * Prefers the attached host's activity registry and otherwise falls back to
     * requireActivity.
     */
    @Override
    public Object apply(Object input) {
        // When the host is not a registry owner, requireActivity throws IllegalStateException if
        // the fragment has no activity.
        Fragment navHostFragmentImpl = (Fragment) this.target;
        Object host = navHostFragmentImpl.getHost();
        if (host instanceof ActivityResultRegistryOwner) {
            return ((ActivityResultRegistryOwner) host).getActivityResultRegistry();
        }
        return navHostFragmentImpl.requireActivity().getActivityResultRegistry();
    }

    /**
     * Does nothing, as do the navigation and scroll callbacks below.
     */
    public void onDragStateChanged(int state) {
    }

    @Override
    public void onFinished() {
        ((AlarmsFragment) this.target).updateNotificationBanner();
    }

    public void onNavigationChanged(int index) {
    }

    public void onScrolled(int position, float offset) {
    }

    /**
     * The index counts the currently attached children, not adapter positions.
     */
    public View findViewAtPosition(int position) {
        return ((RecyclerView.LayoutManager) this.target).getChildAt(position);
    }

    /**
     * Bottom edge of the child plus its bottom decoration and bottom margin; for example, bottom
     * 200, decoration 8 and margin 4 give 212.
     */
    public int getBottomMarginOffset(View view) {
        return ((RecyclerView.LayoutManager) this.target).getBottomDecorationHeight(view) + view.getBottom() + ((ViewGroup.MarginLayoutParams) ((RecyclerView.LayoutParams) view.getLayoutParams())).bottomMargin;
    }

    public int getItemCount() {
        return ((RecyclerView.LayoutManager) this.target).getPaddingTop();
    }

    /**
     * Mirror of the bottom case: top 100 minus decoration 8 minus margin 4 gives 88.
     */
    public int getTopMarginOffset(View view) {
        return view.getTop() - ((RecyclerView.LayoutManager) this.target).getTopDecorationHeight(view) - ((ViewGroup.MarginLayoutParams) ((RecyclerView.LayoutParams) view.getLayoutParams())).topMargin;
    }

    /**
     * A null topic, a null message or a message that is blank after trimming writes nothing. The
     * lock keeps concurrent saves from interleaving their pruning and inserting. Any database
     * error is logged and swallowed, so callers never see a failure.
     */
    public void insertMessage(String table, String topic, String message, long timestamp) {
        synchronized (this) {
            if (topic != null && message != null && !message.trim().isEmpty()) {
                try {
                    SQLiteDatabase database = ((SosDatabaseHelper) this.target).getWritableDatabase();
                    // Drop entries older than 30 days
                    database.delete(table, "timestamp < ?", new String[]{String.valueOf(System.currentTimeMillis() - 2592000000L)});
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("contact_topic", topic);
                    contentValues.put("message", message);
                    long storedTime = timestamp;
                    // A timestamp of zero or less means now; for example, 0 is stored as the
                    // current epoch milliseconds.
                    if (timestamp <= 0) {
                        storedTime = System.currentTimeMillis();
                    }
                    contentValues.put("timestamp", Long.valueOf(storedTime));
                    // Only the sent table gets ack_delivered, and it starts at 0.
                    if ("sos_sent_history".equals(table)) {
                        contentValues.put("ack_delivered", 0);
                    }
                    // Trimming runs after the insert, so the new row counts toward the 100 kept
                    // for its contact.
                    database.insert(table, null, contentValues);
                    // Keep only the 100 newest messages per contact
                    database.execSQL("DELETE FROM " + table + " WHERE contact_topic = ? AND _id NOT IN (SELECT _id FROM " + table + " WHERE contact_topic = ? ORDER BY timestamp DESC LIMIT 100)", new String[]{topic, topic});
                } catch (Exception error) {
                    Log.e("SOSMessageDao", "Error inserting message into ".concat(table), error);
                }
            }
        }
    }

    @Override
    public String toString() {
        // Only kind 2 has its own form and reads target as a String, so a target of "abc" prints
        // "<abc>". Other kinds use Object's default text.
        switch (this.kind) {
            case 2:
                return "<" + ((String) this.target) + ">";
            default:
                return super.toString();
        }
    }

    /**
     * A direction of "SENT" in any letter case goes to the sent table. Every other value, null
     * included, goes to received history.
     */
    public void saveSosMessage(String topic, String message, String direction, long timestamp) {
        synchronized (this) {
            if ("SENT".equalsIgnoreCase(direction)) {
                synchronized (this) {
                    insertMessage("sos_sent_history", topic, message, timestamp);
                }
            } else {
                synchronized (this) {
                    insertMessage("sos_received_history", topic, message, timestamp);
                }
            }
        }
    }
}
