package app.data.alarm;

import android.animation.Animator;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import accessibility.NewAlarmCallbacks;
import accessibility.NodeInfo;
import accessibility.NodeProviderBridge;

import actionbar.ActionBarMenuBridge;

import app.alarm.TtsCallback;
import app.alarms.listeners.TabReselectListener;
import app.data.database.SosDatabaseHelper;
import app.snackbar.BaseSnackbar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import content.ContentBuilder;

import fragment.ClickTarget;
import fragment.FragmentHost;
import fragment.FragmentStack;
import fragment.PendingTransaction;

import java.util.ArrayList;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import menu.DateSetHandler;
import menu.DestinationChangedListener;
import menu.MenuPresenterCallback;
import menu.SubMenuEntry;

import navigation.MenuItemSelectedCallback;
import navigation.NavigationBar;

import picker.PickCallback;
import picker.PickedMedia;

import recycler.BoundsCallback;
import recycler.ItemLayoutParams;
import recycler.LayoutHelper;

import shape.ActionRunnable;
import shape.CornerValue;
import shape.OffsetCornerValue;
import shape.ShapeDrawable;

import sheet.EdgeToEdgeCallback;
import sheet.SheetDialog;

import dorvarex.ricordamelo.ui.alarms.AlarmsFragment;
import dorvarex.ricordamelo.ui.alarms.MainActivity;
import dorvarex.ricordamelo.ui.images.CameraProxyFragment;

import viewcompat.AlarmTextWatcher;
import viewcompat.ContentInfoWrapper;
import viewcompat.InsetsListener;
import viewcompat.MenuItemProvider;
import viewcompat.ViewRegistry;
import viewcompat.WindowInsetsData;

import viewutil.InsetsPaddingListener;
import viewutil.RelativePadding;
import viewutil.ViewAction;

import widget.MenuItemClickListener;
import widget.MenuPresenter;

/**
 * Multi-purpose callback: {@code kind} selects the behaviour and {@code target}
 * holds the object the callback acts on.
 */
public class CallbackHandler implements ContentBuilder, ViewAction, DestinationChangedListener, AlarmTextWatcher, MenuPresenterCallback, MenuItemClickListener, NewAlarmCallbacks, InsetsPaddingListener, TtsCallback, InsetsListener, BoundsCallback, PickCallback {
    public static volatile CallbackHandler instance;
    public final int kind;
    public Object target;

    /**
     * Double-checked locking on the volatile field. Only the first caller's context is used, and
     * later contexts are ignored.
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

    private final void ignoreMenu(DateSetHandler menu) {
    }

    @Override
    public void onCloseMenu(DateSetHandler menu, boolean z) {
        // Closing a submenu closes the whole menu tree before the presenter's callback is told.
        if (menu instanceof SubMenuEntry) {
            ((SubMenuEntry) menu).parentMenu.getRootMenu().close(false);
        }
        MenuPresenterCallback callback = ((MenuPresenter) this.target).callback;
        if (callback != null) {
            callback.onCloseMenu(menu, z);
        }
    }

    /**
     * Only kind 24 builds its own target. Every other kind leaves target null until it is
     * assigned.
     */
    public CallbackHandler(int kind) {
        this.kind = kind;
        switch (kind) {
            case 24:
                this.target = new NodeProviderBridge(this);
                return;
            default:
                return;
        }
    }

    public CallbackHandler(Context context) {
        this.kind = 0;
        // The application context is kept so the process-wide instance holds no Activity.
        context = context.getApplicationContext();
        this.target = new SosDatabaseHelper(context);
    }

    public CallbackHandler(EditText text) {
        this.kind = 1;
        this.target = new EditTextBinding(text);
    }

    public CallbackHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public CallbackHandler(ClipData data, int flags) {
        this.kind = 21;
        this.target = androidx.work.impl.background.systemjob.a_2.j(data, flags);
    }

    public CornerValue wrapFilter(CornerValue cornerValue) {
        if (cornerValue instanceof ActionRunnable) {
            return cornerValue;
        }
        // ActionRunnable values pass through unchanged. Others are shifted by the negated drawable
        // offset.
        return new OffsetCornerValue(-((ShapeDrawable) this.target).getOffset(), cornerValue);
    }

    public NodeInfo getTabFallback(int i2) {
        return null;
    }

    public NodeInfo getTabOrNull(int i2) {
        return null;
    }

    public boolean onPerformAction(int i2, int i3, Bundle bundle) {
        return false;
    }

    public void hideKeyboard() {
        View view = (View) this.target;
        // A null target view makes this a no-op.
        if (view != null) {
            ((InputMethodManager) view.getContext().getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void setData(Uri uri) {
        androidx.work.impl.background.systemjob.a_2.p((ContentInfo.Builder) this.target, uri);
    }

    @Override
    public void setExtras(Bundle bundle) {
        androidx.work.impl.background.systemjob.a_2.q((ContentInfo.Builder) this.target, bundle);
    }

    @Override
    public void setFlags(int i2) {
        androidx.work.impl.background.systemjob.a_2.o((ContentInfo.Builder) this.target, i2);
    }

    /**
     * Failure and success both post to "camera_request" before this proxy fragment is removed, so
     * the requester gets a result either way.
     */
    @Override
    public void onCameraError(Throwable th) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("success", false);
        bundle.putString("error_message", th.toString());
        CameraProxyFragment cameraProxyFragment = (CameraProxyFragment) this.target;
        cameraProxyFragment.getParentManager().setFragmentResult(bundle, "camera_request");
        FragmentStack fragmentStack = cameraProxyFragment.getParentManager();
        PendingTransaction transaction = new PendingTransaction(fragmentStack);
        transaction.remove(cameraProxyFragment);
        transaction.commit(false);
    }

    @Override
    public void onImagesCaptured(PickedMedia[] pickedMediaArr) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("success", true);
        // Only the first captured item is reported. An empty array throws here.
        bundle.putString("file_path", pickedMediaArr[0].file.getAbsolutePath());
        CameraProxyFragment cameraProxyFragment = (CameraProxyFragment) this.target;
        cameraProxyFragment.getParentManager().setFragmentResult(bundle, "camera_request");
        FragmentStack fragmentStack = cameraProxyFragment.getParentManager();
        PendingTransaction transaction = new PendingTransaction(fragmentStack);
        transaction.remove(cameraProxyFragment);
        transaction.commit(false);
    }

    /**
     * Removes the proxy without posting any result.
     */
    @Override
    public void openCameraFragment() {
        CameraProxyFragment cameraProxyFragment = (CameraProxyFragment) this.target;
        FragmentStack fragmentStack = cameraProxyFragment.getParentManager();
        PendingTransaction transaction = new PendingTransaction(fragmentStack);
        transaction.remove(cameraProxyFragment);
        transaction.commit(false);
    }

    @Override
    public void onStart() {
        ((AlarmsFragment) this.target).openNotificationSettings();
    }

    @Override
    public int getAvailableHeight() {
        LayoutHelper layoutHelper = (LayoutHelper) this.target;
        return layoutHelper.height - layoutHelper.getEndPadding();
    }

    /**
     * Prefers the attached host's activity registry and otherwise falls back to
     * requireHostActivity.
     */
    @Override
    public Object apply(Object obj) {
        ClickTarget navHostFragmentImpl = (ClickTarget) this.target;
        FragmentHost host = navHostFragmentImpl.host;
        if (host != null) {
            return host.activity.resultRegistry;
        }
        return navHostFragmentImpl.requireHostActivity().resultRegistry;
    }

    @Override
    public ContentInfoWrapper build() {
        ContentInfo build = ((ContentInfo.Builder) this.target).build();
        return new ContentInfoWrapper(new PlatformContentInfo(build));
    }

    public void dismissView(View view) {
        // A detached view is not hidden, but the dismiss is dispatched regardless.
        if (view.getParent() != null) {
            view.setVisibility(8);
        }
        ((BaseSnackbar) this.target).dispatchDismiss(0);
    }

    @Override
    public void onDragStateChanged(int i2) {
    }

    @Override
    public boolean dismissSwipedView(View view) {
        SwipeDismissBehavior behavior = (SwipeDismissBehavior) this.target;
        if (behavior.w(view)) {
            // A layout direction of 1 is right-to-left.
            boolean z = view.getLayoutDirection() == 1;
            int i2 = behavior.e;
            // Slide the view out towards the swipe direction, taking RTL layouts into account
            int offset = (i2 == 0 && z) || (i2 == 1 && !z) ? -view.getWidth() : view.getWidth();
            WeakHashMap weakHashMap = ViewRegistry.views;
            view.offsetLeftAndRight(offset);
            // The view is hidden at its off-screen offset before the dismiss callback runs. It
            // returns true whether or not a callback is set.
            view.setAlpha(0.0f);
            CallbackHandler callbackHandler = behavior.b;
            if (callbackHandler != null) {
                callbackHandler.dismissView(view);
                return true;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onFinished() {
        ((AlarmsFragment) this.target).updateNotificationBanner();
    }

    @Override
    public void onNavigationChanged(int i2) {
    }

    @Override
    public void onScrolled(int i2, float f2) {
    }

    @Override
    public boolean onSubMenuSelected(DateSetHandler menu) {
        MenuPresenter presenter = (MenuPresenter) this.target;
        if (menu != presenter.menu) {
            presenter.openSubMenuId = ((SubMenuEntry) menu).item.id;
            MenuPresenterCallback callback = presenter.callback;
            if (callback != null) {
                return callback.onSubMenuSelected(menu);
            }
        }
        return false;
    }

    @Override
    public WindowInsetsData onApplyWindowInsets(View view, WindowInsetsData insets) {
        switch (this.kind) {
            case 10: {
                AppBarLayout appBarLayout = (AppBarLayout) this.target;
                WindowInsetsData lastInsets;
                // Insets are only tracked when the bar fits system windows. Otherwise the stored
                // value is cleared to null.
                if (appBarLayout.getFitsSystemWindows()) {
                    lastInsets = insets;
                } else {
                    lastInsets = null;
                }
                // Layout and draw flags are only touched when the stored insets change, which
                // avoids a relayout on every dispatch.
                if (!Objects.equals(appBarLayout.m, lastInsets)) {
                    appBarLayout.m = lastInsets;
                    boolean z = false;
                    // Drawing is skipped when C is null or there is no top inset.
                    if (appBarLayout.C == null || appBarLayout.getTopInset() <= 0) {
                        z = true;
                    }
                    appBarLayout.setWillNotDraw(z);
                    appBarLayout.requestLayout();
                }
                return insets;
            }
            default: {
                SheetDialog sheetDialog = (SheetDialog) this.target;
                EdgeToEdgeCallback oldCallback = sheetDialog.edgeCallback;
                // The previous edge-to-edge callback is removed before a new one is made, so each
                // dialog keeps at most one. The contains check below also prevents a duplicate
                // add.
                if (oldCallback != null) {
                    sheetDialog.behavior.Y.remove(oldCallback);
                }
                EdgeToEdgeCallback newCallback = new EdgeToEdgeCallback(sheetDialog.container, insets);
                sheetDialog.edgeCallback = newCallback;
                newCallback.attachWindow(sheetDialog.getWindow());
                BottomSheetBehavior sheetBehavior = sheetDialog.behavior;
                EdgeToEdgeCallback edgeCallback = sheetDialog.edgeCallback;
                ArrayList arrayList = sheetBehavior.Y;
                if (!arrayList.contains(edgeCallback)) {
                    arrayList.add(edgeCallback);
                }
                return insets;
            }
        }
    }

    @Override
    public WindowInsetsData onApplyBottomInsets(View view, WindowInsetsData insets, RelativePadding padding) {
        BottomAppBar bottomAppBar = (BottomAppBar) this.target;
        // Each flag decides whether that inset is tracked. Only a left or right change cancels
        // running animators and reruns H and G.
        if (bottomAppBar.p0) {
            bottomAppBar.v0 = insets.getBottomInset();
        }
        boolean z;
        if (bottomAppBar.q0) {
            if (bottomAppBar.x0 != insets.getLeftInset()) {
                z = true;
            } else {
                z = false;
            }
            bottomAppBar.x0 = insets.getLeftInset();
        } else {
            z = false;
        }
        boolean z2;
        if (bottomAppBar.r0) {
            z2 = bottomAppBar.w0 != insets.getRightInset();
            bottomAppBar.w0 = insets.getRightInset();
        } else {
            z2 = false;
        }
        if (z || z2) {
            Animator animator = bottomAppBar.g0;
            if (animator != null) {
                animator.cancel();
            }
            Animator animator2 = bottomAppBar.f0;
            if (animator2 != null) {
                animator2.cancel();
            }
            bottomAppBar.H();
            bottomAppBar.G();
            return insets;
        }
        return insets;
    }

    @Override
    public View findViewAtPosition(int i2) {
        return ((LayoutHelper) this.target).getChildAt(i2);
    }

    @Override
    public int getBottomMarginOffset(View view) {
        // Bottom edge including the decor inset and margin. For example, bottom 200 + inset 8 +
        // margin 4 = 212.
        return ((ItemLayoutParams) view.getLayoutParams()).decorInsets.bottom + view.getBottom() + ((ViewGroup.MarginLayoutParams) ((ItemLayoutParams) view.getLayoutParams())).bottomMargin;
    }

    @Override
    public int getItemCount() {
        return ((LayoutHelper) this.target).getStartPadding();
    }

    @Override
    public int getTopMarginOffset(View view) {
        // Top edge including the decor inset and margin. For example, top 100 − inset 8 − margin 4
        // = 88.
        return view.getTop() - ((ItemLayoutParams) view.getLayoutParams()).decorInsets.top - ((ViewGroup.MarginLayoutParams) ((ItemLayoutParams) view.getLayoutParams())).topMargin;
    }

    @Override
    public boolean onMenuItemClick(DateSetHandler menu, MenuItem menuItem) {
        switch (this.kind) {
            case 7:
                NavigationBar navigationBar = (BottomNavigationView) this.target;
                // Reselecting the current tab pops back to that destination. It navigates only
                // when the destination is not on the back stack and is not already current.
                if (navigationBar.reselectedListener != null && menuItem.getItemId() == navigationBar.getSelectedItemId()) {
                    TabReselectListener reselectListener = (TabReselectListener) navigationBar.reselectedListener;
                    MainActivity activity = reselectListener.activity;
                    int i2 = MainActivity.DEFAULT_CODE;
                    int itemId = menuItem.getItemId();
                    if (activity.navController.controller.getCurrentEntry() != null && activity.navController.controller.getCurrentEntry().destination.id != itemId && !activity.navController.controller.popBackStack(itemId, false)) {
                        activity.navController.navigate(itemId, null, null);
                    }
                    return true;
                }
                MenuItemSelectedCallback menuItemSelectedCallback = navigationBar.selectedListener;
                // This is true only when a selection listener exists and declines the item.
                return menuItemSelectedCallback != null && !menuItemSelectedCallback.onItemSelected(menuItem);
            default:
                return false;
        }
    }

    @Override
    public void onPanelMenuChanged(DateSetHandler menu) {
        switch (this.kind) {
            case 7:
                break;
            case 8: {
                ActionBarMenuBridge bridge = (ActionBarMenuBridge) this.target;
                boolean menuShowing = bridge.decorToolbar.toolbar.isMenuShowing();
                Window.Callback callback = bridge.windowCallback;
                // A showing toolbar menu is reported as a closed panel. Otherwise the panel is
                // reported opened only if onPreparePanel accepts it.
                if (menuShowing) {
                    callback.onPanelClosed(108, menu);
                    break;
                }
                if (callback.onPreparePanel(0, null, menu)) {
                    callback.onMenuOpened(108, menu);
                }
                break;
            }
            default: {
                Toolbar toolbar = (Toolbar) this.target;
                MenuPresenter presenter = toolbar.g.z;
                // Providers re-prepare the menu only while the overflow is not showing. The change
                // is then forwarded to the toolbar's own handler, if any.
                if (presenter == null || !presenter.isOverflowShowing()) {
                    for (MenuItemProvider provider : (CopyOnWriteArrayList<MenuItemProvider>) toolbar.M.c) {
                        provider.onPrepareMenu(menu);
                    }
                }
                CallbackHandler callbackHandler = toolbar.U;
                if (callbackHandler != null) {
                    callbackHandler.onPanelMenuChanged(menu);
                }
                return;
            }
        }
    }

    /**
     * Serialised on this handler so the prune, insert and trim steps of one call never interleave
     * with another. A null topic or a null or blank message is dropped silently, and database
     * errors are logged, not rethrown.
     */
    public void insertMessage(String str, String str2, String str3, long j) {
        synchronized (this) {
            if (str2 != null && str3 != null && !str3.trim().isEmpty()) {
                try {
                    // The cutoff is 2592000000 ms, which is 30 × 24 × 3600 × 1000.
                    SQLiteDatabase writableDatabase = ((SosDatabaseHelper) this.target).getWritableDatabase();
                    // Drop entries older than 30 days
                    writableDatabase.delete(str, "timestamp < ?", new String[]{String.valueOf(System.currentTimeMillis() - 2592000000L)});
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("contact_topic", str2);
                    contentValues.put("message", str3);
                    long currentTimeMillis = j;
                    // A non-positive timestamp means "now".
                    if (j <= 0) {
                        currentTimeMillis = System.currentTimeMillis();
                    }
                    contentValues.put("timestamp", Long.valueOf(currentTimeMillis));
                    // Only the sent table has an ack_delivered column to set. New sent rows start
                    // unacknowledged.
                    if ("sos_sent_history".equals(str)) {
                        contentValues.put("ack_delivered", 0);
                    }
                    // The trim runs after the insert, so the new row counts toward the 100. For
                    // example, the 101st-newest row for that topic is deleted.
                    writableDatabase.insert(str, null, contentValues);
                    // Keep only the 100 newest messages per contact
                    writableDatabase.execSQL("DELETE FROM " + str + " WHERE contact_topic = ? AND _id NOT IN (SELECT _id FROM " + str + " WHERE contact_topic = ? ORDER BY timestamp DESC LIMIT 100)", new String[]{str2, str2});
                } catch (Exception e2) {
                    Log.e("SOSMessageDao", "Error inserting message into ".concat(str), e2);
                }
            }
        }
    }

    @Override
    public String toString() {
        switch (this.kind) {
            // For kind 2 the target must be a String.
            case 2:
                return "<" + ((String) this.target) + ">";
            default:
                return super.toString();
        }
    }

    /**
     * Only "SENT", in any case, goes to the sent table. Any other direction, including null, is
     * stored as received. The arguments are passed as topic, message, timestamp.
     */
    public void saveSosMessage(String str, String str2, String str3, long j) {
        synchronized (this) {
            if ("SENT".equalsIgnoreCase(str3)) {
                synchronized (this) {
                    insertMessage("sos_sent_history", str, str2, j);
                }
            } else {
                synchronized (this) {
                    insertMessage("sos_received_history", str, str2, j);
                }
            }
        }
    }
}
