/*
 * Launches the app once, as the launcher would, against a local NtfyServer. It asserts nothing; it
 * leaves a picture and a text dump of the first screen to inspect. The server address is written
 * to the "personalInfo" preferences and WorkManager is set up before the activity is built, so the
 * app finds both on start. Native graphics mode and the pinned screen qualifiers make the drawn
 * bitmap a real rendering at a phone's size.
 */
package dorvarex.ricordamelo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import dorvarex.ricordamelo.ui.alarms.MainActivity;
import ntfy.NtfyServer;

/**
 * Starts the app as a tap on its launcher icon would, with Robolectric as the host: the message
 * server stand-in on 127.0.0.1, the app pointed at it, WorkManager initialised as the platform
 * would, then the application and the launcher activity. It writes the screen to
 * target/screens/start.png and prints the texts shown. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        NtfyServer server = NtfyServer.start(0);
        try {
            Context context = ApplicationProvider.getApplicationContext();
            context.getSharedPreferences("personalInfo", Context.MODE_PRIVATE).edit().putString("serverUrl", server.baseUrl()).commit();
            WorkManagerTestInitHelper.initializeTestWorkManager(context);
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView().getRootView();
            // createBitmap rejects a zero width or height, so a root that was never laid out still
            // yields a 1 × 1 image.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/screens/start.png");
            // The folder may not exist yet on a fresh build.
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screen written to " + out.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
            System.out.println("Message server stand-in: " + server.baseUrl());
            printTexts(root, "");
        } finally {
            // Runs even when the launch or the drawing throws, so the server is always stopped.
            server.stop();
        }
    }

    /**
     * Walks the view tree depth-first, printing each visible TextView that has text, indented two
     * spaces per level. A view that is not visible skips its whole subtree.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent + "  ");
        }
    }
}
