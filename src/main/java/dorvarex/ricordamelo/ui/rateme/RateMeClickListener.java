/*
 * One listener serves the rate dialog's buttons, kind choosing the branch. Every click ends by
 * dismissing the dialog, after any flags are written. The never and send paths set hasRated on the
 * fragment before the dismiss.
 */
package dorvarex.ricordamelo.ui.rateme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import app.data.database.SettingsStore;

import dorvarex.ricordamelo.R;

/**
 * The rate dialog's buttons: 0 close and 1 later ask again after the wait; 2 never asks again;
 * 3 sends the rating: four or five stars open the app's store page, fewer an e-mail with
 * feedback. A sent rating is not asked for again.
 */
public final class RateMeClickListener implements View.OnClickListener {
    public final RateMeDialogFragment fragment;
    public final int kind;

    public RateMeClickListener(RateMeDialogFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        Context context = fragment.requireContext();
        // The never choice is stored in the separate rateme_prefs file, not in databasePrefs.
        if (kind == 2) {
            fragment.hasRated = true;
            context.getSharedPreferences("rateme_prefs", Context.MODE_PRIVATE).edit().putBoolean("permanently_dismissed", true).apply();
        } else if (kind == 3 && fragment.currentRating > 0) {
            fragment.hasRated = true;
            SettingsStore.getInstance(context).databasePrefs.edit().putBoolean("rated", true).apply();
            Intent intent;
            if (fragment.currentRating >= 4) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
            } else {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                // The subject carries the app name and the score, e.g. a 2-star rating ends with
                // "– 2/5". mailto names no recipient, so the user picks one.
                intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " – " + fragment.currentRating + "/5");
            }
            try {
                fragment.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context, R.string.cannot_open_browser, Toast.LENGTH_SHORT).show();
            }
        }
        fragment.dismiss();
    }
}
