package dorvarex.ricordamelo.ui.onboarding;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.fragment.NavHostFragment;

import activity.HostOwner;

import app.data.alarm.DebugLog;

import java.util.HashSet;

import navigation.NavController;

import dorvarex.ricordamelo.R;

import util.FileUtils;

public class OnboardingActivity extends HostOwner {

    public NavController navController;
    public Toolbar toolbar;
    public DebugLog appBarConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding);

        // 1. Recupero il NavController dal NavHostFragment
        NavHostFragment navHostFragment = (NavHostFragment)
                getSupportFragmentManager().findFragmentById(R.id.nav_host_onboarding);

        // navController and appBarConfig stay null when the nav host is missing. Every later use
        // checks navController first.
        if (navHostFragment != null) {
            navController = navHostFragment.W();
        }

        // 2. Inizializzazione della Toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 3. Collegamento Toolbar ↔ NavController
        if (navController != null) {
            // Step 1 is the only top-level destination, so it shows no up arrow while later steps
            // do.
            int[] topLevelDestinations = {R.id.nav_onboarding_step_1};
            HashSet<Integer> topLevelDestinationSet = new HashSet<>();
            for (int id : topLevelDestinations) {
                topLevelDestinationSet.add(id);
            }
            appBarConfig = new DebugLog(topLevelDestinationSet, 17);
            FileUtils.setupWithNavController(toolbar, navController, appBarConfig);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (navController != null) {
            // Up goes through appBarConfig so it is not taken from step 1. It falls back to super
            // when navigation does not handle it.
            return FileUtils.navigateUp(navController, appBarConfig)
                    || super.onSupportNavigateUp();
        }
        return super.onSupportNavigateUp();
    }
}
