/*
 * When the watched field gains focus, this posts a DispatchRunnable to the NestedScrollView with
 * the target view and the scroll view. Losing focus does nothing.
 */
package app.sos.ui;

import android.view.View;

import androidx.core.widget.NestedScrollView;
import app.tasks.DispatchRunnable;

public final class ScrollOnFocusListener implements View.OnFocusChangeListener {
   public final NestedScrollView scrollView;
   public final View targetView;

   public ScrollOnFocusListener(View targetView, NestedScrollView scrollView) {
      this.scrollView = scrollView;
      this.targetView = targetView;
   }

   @Override
   public final void onFocusChange(View view, boolean hasFocus) {
      if (hasFocus) {
         NestedScrollView scroll = this.scrollView;
         // If either view is null, nothing is posted.
         if (scroll != null) {
            View target = this.targetView;
            if (target != null) {
               // deferred until the next layout pass
               scroll.post(new DispatchRunnable(22, target, scroll));
            }
         }
      }
   }
}
