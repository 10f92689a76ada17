/*
 * Hosts the onboarding navigation graph under a toolbar. onCreate looks up the NavController; only
 * when one is found does it build an AppBarConfiguration with step one as the sole top-level
 * destination and bind the toolbar to it. onSupportNavigateUp reuses that stored configuration, so
 * the toolbar offers no Up arrow on step one.
 */
package dorvarex.ricordamelo.ui.onboarding;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.fragment.NavHostFragment;

import app.base.HostOwner;

import androidx.navigation.NavController;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import java.util.HashSet;

import dorvarex.ricordamelo.R;

public class OnboardingActivity extends HostOwner {

    public NavController navController;
    public Toolbar toolbar;
    public AppBarConfiguration appBarConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding);

        // 1. Recupero il NavController dal NavHostFragment
        NavHostFragment navHostFragment = (NavHostFragment)
                getSupportFragmentManager().findFragmentById(R.id.nav_host_onboarding);

        if (navHostFragment != null) {
            navController = navHostFragment.getNavController();
        }

        // 2. Inizializzazione della Toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 3. Collegamento Toolbar ↔ NavController
        if (navController != null) {
            int[] topLevelDestinations = {R.id.nav_onboarding_step_1};
            HashSet<Integer> topLevelDestinationSet = new HashSet<>();
            // Copies the id array into the set the builder expects; any id added to the array also
            // becomes a top-level destination.
            for (int id : topLevelDestinations) {
                topLevelDestinationSet.add(id);
            }
            appBarConfig = new AppBarConfiguration.Builder(topLevelDestinationSet).build();
            NavigationUI.setupWithNavController(toolbar, navController, appBarConfig);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // When no NavController was found, appBarConfig is also null, so only the default up
        // handling runs.
        if (navController != null) {
            return NavigationUI.navigateUp(navController, appBarConfig)
                    || super.onSupportNavigateUp();
        }
        return super.onSupportNavigateUp();
    }
}
