package dorvarex.ricordamelo;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import dorvarex.ricordamelo.ui.alarms.MainActivity;

/** Helpers shared by the tests: launching the app, waiting for background work, reading dialogs. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * Robolectric gives every test a new application but keeps static fields: the app's
     * singletons are dropped so each test starts on its own files and databases.
     */
    static void resetSingletons() {
        for (Class<?> type : new Class<?>[]{app.data.alarm.AlarmRepository.class, app.data.alarm.CallbackHandler.class,
                app.data.alarm.DebugLog.class, app.data.database.SettingsStore.class}) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        PillSOS.instance = null;
        app.ntfy.NtfyManager.instances.clear();
    }

    static MainActivity launch() {
        resetSingletons();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Runs the main looper until the condition holds (background executors post to it). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000L;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a view of the latest dialog, e.g. the app dialog's message. */
    static String dialogText(int id) {
        Dialog dialog = latestDialog();
        View view = dialog == null ? null : dialog.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }
}
