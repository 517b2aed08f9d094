/*
 * Shows a full-screen translucent message overlay, added straight through the window manager, and
 * can close it with a one-shot countdown. show() first stops any earlier timer, detaches the view
 * and clears the listener, then re-adds it and starts a timer only for a positive timeout. When
 * the countdown ends, onFinish clears the timer before it calls the listener. hide() detaches the
 * view and drops the listener, and the back key is swallowed while the view has focus.
 */
package com.dralazo.passclip.local.View;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dralazo.passclip.local.R;

public class IndicatorView extends FrameLayout {
  public interface TimeoutListener {
    void onTimeout();
  }

  /**
   * Read when the countdown finishes; hide() resets it to false.
   */
  private boolean autoHide;
  private TimeoutListener timeoutListener;
  private TextView messageView;
  /**
   * Non-null only from startTimer until the countdown finishes or cancelTimer runs. isShowing()
   * reports this field, not whether the view is attached.
   */
  private CountDownTimer timer;

  public IndicatorView(Context context) {
    this(context, null);
  }

  public IndicatorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflateLayout(context);
    return;
  }

  private void addToWindow() {
    // A view attached to the window has a non-null parent, so this guard keeps a second addView
    // from being issued for the same view.
    if (getParent() == null) {
      WindowManager.LayoutParams params = new WindowManager.LayoutParams();
      params.gravity = Gravity.CENTER;
      params.height = WindowManager.LayoutParams.MATCH_PARENT;
      params.width = WindowManager.LayoutParams.MATCH_PARENT;
      params.format = PixelFormat.TRANSLUCENT;
      getWindowManager().addView(this, params);
    }
    return;
  }

  private void cancelTimer() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    return;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent keyEvent) {
    // Consuming the back key means it cannot dismiss the overlay; the key never reaches the
    // superclass handler.
    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      return true;
    }
    return super.dispatchKeyEvent(keyEvent);
  }

  private WindowManager getWindowManager() {
    return (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
  }

  private void inflateLayout(Context context) {
    LayoutInflater.from(context).inflate(R.layout.indicatorview, this);
    messageView = (TextView) findViewById(R.id.textIndicatior);
  }

  public void hide() {
    autoHide = false;
    timeoutListener = null;
    removeFromWindow();
    return;
  }

  public boolean isShowing() {
    return (timer != null);
  }

  private void removeFromWindow() {
    if (getParent() != null) {
      getWindowManager().removeView(this);
    }
  }

  public void setMessage(int message) {
    messageView.setText(message);
    return;
  }

  public void setMessage(String message) {
    messageView.setText(message);
    return;
  }

  private void startTimer(long millis) {
    cancelTimer();
    // The tick interval equals the total time, so onTick has nothing to do and onFinish fires once
    // after millis. For example, 3000 gives one callback about 3 seconds later.
    timer = new CountDownTimer(millis, millis) {
              public void onTick(long millisUntilFinished) {
                // Nop
              }

              public void onFinish() {
                // The timer is cleared first so that isShowing() is false inside the listener. If
                // autoHide is set, hide() clears timeoutListener before the check below, so the
                // listener is then not called.
                cancelTimer();
                if (autoHide) {
                  hide();
                }
                if (timeoutListener != null) {
                  timeoutListener.onTimeout();
                }
              }
            };
    timer.start();
    return;
  }

  /**
   * timeoutMillis is a timeout in milliseconds. Zero or less shows the overlay with no timer and
   * ignores the listener, so the caller must call hide().
   */
  public void show(long timeoutMillis, TimeoutListener listener) {
    // This order re-shows from a detached state with a fresh listener: the stale timer is stopped,
    // then hide() resets the listener and removes the view.
    cancelTimer();
    hide();
    addToWindow();
    if (timeoutMillis > 0) {
      this.timeoutListener = listener;
      startTimer(timeoutMillis);
    }
    return;
  }
}
