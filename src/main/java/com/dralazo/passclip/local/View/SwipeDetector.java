/*
 * Turns horizontal flings on a view into left or right swipe callbacks. It acts as the view's
 * touch listener and feeds each event to the GestureDetector base, which calls the SwipeListener's
 * onFling.
 */
package com.dralazo.passclip.local.View;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeDetector extends GestureDetector
                           implements View.OnTouchListener,
                                      View.OnClickListener {
  @Override
  public void onClick(View v) {
    // Nop
  }

  public static abstract class SwipeListener extends SimpleOnGestureListener {

    public abstract void onSwipeLeft();

    public abstract void onSwipeRight();

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
      // A fling that drifts more than 250 px vertically is ignored. Otherwise it needs over 120 px
      // of horizontal travel and a horizontal speed over 200 px/s. For example, start x 400 and
      // end x 250 travel 150 px, so a fast enough fling counts as a left swipe.
      if (Math.abs(e1.getY() - e2.getY()) > 250) { return false; }

      // right to left swipe
      if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
        onSwipeLeft();
      } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
        onSwipeRight();
      }
      // Always returns false, so the fling is never reported as consumed.
      return false;
    }
  }

  public SwipeDetector(Context context, SwipeListener listener) {
    super(context, listener);
    return;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Returns the detector's result, which tells the view whether the touch was consumed.
    return onTouchEvent(event);
  }
}
