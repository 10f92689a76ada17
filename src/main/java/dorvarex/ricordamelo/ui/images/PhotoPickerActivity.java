/*
 * Hosts a navigation graph under a toolbar and can show a title passed in the launching intent.
 * onCreate inflates the layout, takes the NavController from the nav_host_onboarding host and
 * binds the toolbar to it. It then replaces the toolbar's navigation click handler. Up requests
 * from the action bar go to the NavController first.
 */
package dorvarex.ricordamelo.ui.images;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.fragment.NavHostFragment;

import app.base.HostOwner;

import app.alarms.listeners.DestinationChangedListener;

import androidx.navigation.NavController;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import app.ui.ViewClickListener;

import java.util.HashSet;

import dorvarex.ricordamelo.R;

public class PhotoPickerActivity extends HostOwner {

    public NavController navController;
    public Toolbar toolbar;
    public static final int defaultMode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Titolo opzionale passato dall'esterno
        String title = getIntent().getStringExtra("title");

        setContentView(R.layout.activity_photo_picker);

        // The cast result is used without a null check, so the layout must contain this host
        // fragment.
        NavHostFragment navHostFragment = (NavHostFragment)
                getSupportFragmentManager().findFragmentById(R.id.nav_host_onboarding);

        navController = navHostFragment.getNavController();

        // 2. Inizializzazione della Toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 3. Collegamento Toolbar ↔ NavController
        HashSet<Integer> topLevelDestinations = new HashSet<>();
        // With an empty top-level set, no destination counts as top-level, so the toolbar shows an
        // Up arrow even on the start destination.
        AppBarConfiguration appBarConfig = new AppBarConfiguration.Builder(topLevelDestinations).build();

        NavigationUI.setupWithNavController(toolbar, navController, appBarConfig);

        if (title != null && !title.isEmpty()) {
            navController.addOnDestinationChangedListener(new DestinationChangedListener(this, title, 1));
        }

        // This must come after setupWithNavController, which installs its own navigation listener;
        // in the opposite order, this listener would be overwritten.
        toolbar.setNavigationOnClickListener(new ViewClickListener(this, 6));
    }

    @Override
    public boolean onSupportNavigateUp() {
        return navController.navigateUp() || super.onSupportNavigateUp();
    }
}
