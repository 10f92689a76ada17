/*
 * Handles the three buttons of WelriLixActivity, with the mode chosen at construction: 0 cancels
 * the alert, 1 cancels it and opens the dialer with 112, and any other value confirms the alert.
 * Every branch logs the choice, passes the activity to WelriLixController, then finishes the
 * activity and removes its task, so the screen closes whichever button is tapped.
 */
package app.sos.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import app.welrilix.WelriLixController;

import dorvarex.ricordamelo.ui.sos.WelriLixActivity;

public final class WelriLixClickListener implements View.OnClickListener {
   public final int mode;
   public final WelriLixActivity activity;
   public final WelriLixController alertHandler;

   public WelriLixClickListener(WelriLixActivity activity, WelriLixController alertHandler, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.alertHandler = alertHandler;
   }

   @Override
   public final void onClick(View view) {
      switch (this.mode) {
         case 0:
            Activity cancelActivity = this.activity;
            WelriLixController cancelHandler = this.alertHandler;
            boolean cancelVisible = WelriLixActivity.alertVisible;
            Log.i("WelriLixActivity", "User clicked I'M OK / CANCEL");
            cancelHandler.cancelAlert(cancelActivity);
            cancelActivity.finishAndRemoveTask();
            return;
         case 1:
            WelriLixActivity dialActivity = this.activity;
            WelriLixController dialHandler = this.alertHandler;
            boolean dialVisible = WelriLixActivity.alertVisible;
            Log.i("WelriLixActivity", "No contacts configured, user clicked CALL 112");
            // cancelAlert runs first, so the cancel still happens if the dialer cannot start.
            dialHandler.cancelAlert(dialActivity);

            try {
               // ACTION_DIAL opens the dialer with the number filled in and does not place the
               // call.
               Intent dialIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:112"));
               // FLAG_ACTIVITY_NEW_TASK
               dialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               dialActivity.startActivity(dialIntent);
            } catch (Exception e) {
               Log.e("WelriLixActivity", "Failed to launch dialer for 112: " + e.getMessage());
            }

            dialActivity.finishAndRemoveTask();
            return;
         default:
            Activity sosActivity = this.activity;
            WelriLixController sosHandler = this.alertHandler;
            boolean sosVisible = WelriLixActivity.alertVisible;
            Log.i("WelriLixActivity", "User clicked SEND SOS NOW");
            // confirmAlert is used only here; the other two branches cancel the alert instead.
            sosHandler.confirmAlert(sosActivity);
            sosActivity.finishAndRemoveTask();
      }
   }
}
