/*
 * Lets each child of a pager receive the full window insets and reports back, per side, the
 * smallest inset left after the children's handling. The pager's default handling runs first; if
 * it consumes the insets, they are returned unchanged and the children are skipped.
 */
package app.pager;

import android.graphics.Rect;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

public class ViewPagerInsetsListener implements OnApplyWindowInsetsListener {

   public final ViewPager pager;
   public final Rect tempRect;

   public ViewPagerInsetsListener(ViewPager pager) {
      this.pager = pager;
      this.tempRect = new Rect();
   }

   @Override
   public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat inset) {
      WindowInsetsCompat insets = ViewCompat.onApplyWindowInsets(view, inset);
      if (insets.isConsumed()) {
         return insets;
      } else {
         // tempRect is reused on every call instead of allocating a new Rect.
         Rect rect = this.tempRect;
         rect.left = insets.getSystemWindowInsetLeft();
         rect.top = insets.getSystemWindowInsetTop();
         rect.right = insets.getSystemWindowInsetRight();
         rect.bottom = insets.getSystemWindowInsetBottom();
         int i = 0;

         // Keep the smallest inset any child consumed on each side
         for(int count = this.pager.getChildCount(); i < count; ++i) {
            // Each child gets the same starting insets, not the running minimum.
            WindowInsetsCompat inset2 = ViewCompat.dispatchApplyWindowInsets(this.pager.getChildAt(i), insets);
            rect.left = Math.min(inset2.getSystemWindowInsetLeft(), rect.left);
            rect.top = Math.min(inset2.getSystemWindowInsetTop(), rect.top);
            rect.right = Math.min(inset2.getSystemWindowInsetRight(), rect.right);
            // Example: a top inset of 80, a first child that leaves 80 and a second that leaves 0
            // give a reported top of 0.
            rect.bottom = Math.min(inset2.getSystemWindowInsetBottom(), rect.bottom);
         }

         // The result is a copy of the incoming insets with the four minimum values.
         return insets.replaceSystemWindowInsets(rect.left, rect.top, rect.right, rect.bottom);
      }
   }

}
