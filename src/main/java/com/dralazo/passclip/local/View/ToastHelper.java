/*
 * Shows short custom toasts from text or a string resource, with an optional callback when the
 * toast goes away. The toast's content is a small layout that calls the listener from
 * onDetachedFromWindow. That happens when the toast system removes the view after display. Both
 * resource helpers pass through to showToastText.
 */
package com.dralazo.passclip.local.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dralazo.passclip.local.R;

public class ToastHelper {
  private static class ToastView extends LinearLayout {

    private ToastListener dismissListener = null;

    public ToastView(Context context) {
      this(context, null);
    }

    public ToastView(Context context, AttributeSet attrs) {
      super(context, attrs);
      inflateLayout(context);
      return;
    }

    @Override
    protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      // A null listener, as passed by showToast, makes the detach silent.
      if (dismissListener != null) {
        dismissListener.onDismiss();
      }
      return;
    }

    private void inflateLayout(Context context) {
      LayoutInflater.from(context).inflate(R.layout.toast, this);
    }

    public void setDismissListener(ToastListener listener) {
      dismissListener = listener;
      return;
    }
  }

  public interface ToastListener {
    void onDismiss();
  }

  public static void showToast(Context context, int resId) {
    showToastWithCallback(context, resId, null);
    return;
  }

  public static void showToastText(Context context, String message,
                                   ToastListener listener) {
    ToastView toastView = new ToastView(context);
    toastView.setDismissListener(listener);
    TextView textView = (TextView)toastView.findViewById(R.id.textMessage);
    textView.setText(message);

    Toast toast = new Toast(context);
    // LENGTH_SHORT sets how long the toast shows; the dismiss listener fires when its view is
    // detached afterward.
    toast.setDuration(Toast.LENGTH_SHORT);
    toast.setView(toastView);
    toast.show();
    return;
  }

  public static void showToastWithCallback(Context context, int resId,
                                           ToastListener listener) {
    showToastText(context, context.getString(resId), listener);
    return;
  }
}
