/*
 * Builds its icon-and-name layout in code, waits 1200 ms on the main looper, then finishes. It
 * starts the onboarding before finishing only while the first-run flag is still false. The handler
 * is cleared on destroy.
 */
package dorvarex.ricordamelo.ui.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.data.database.SettingsStore;
import dorvarex.ricordamelo.R;
import dorvarex.ricordamelo.ui.onboarding.OnboardingActivity;

/**
 * Shown over MainActivity on a plain launch: the app's icon and name, then back to MainActivity,
 * or on the first run (primoAvvio unset) on to the onboarding.
 */
public class SplashScreen extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(getColor(R.color.defaultColor));
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.mipmap.ic_launcher_round);
        root.addView(icon);
        TextView name = new TextView(this);
        name.setText(R.string.app_name);
        name.setTextColor(getColor(R.color.white));
        // setTextSize(float) takes scaled pixels, so 28 follows the user's font scale.
        name.setTextSize(28);
        root.addView(name);
        setContentView(root);
        handler.postDelayed(this::leave, 1200L);
    }

    private void leave() {
        // A missing primoAvvio reads as false, so a fresh install goes to onboarding; the last
        // onboarding step sets it true.
        if (!SettingsStore.getInstance(this).databasePrefs.getBoolean("primoAvvio", false)) {
            startActivity(new Intent(this, OnboardingActivity.class));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending leave stops a splash that was closed early from starting onboarding
        // or finishing again.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
