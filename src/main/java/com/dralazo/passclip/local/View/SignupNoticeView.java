/*
 * Shows a full-screen notice overlay with an image, a close button and up to two action buttons,
 * in a kind chosen by NoticeType. show() detaches any earlier display and fills the image and
 * labels for the kind, using Japanese or default artwork per AppConfig. It then re-adds the view
 * through the window manager and stores the listener. One click handler routes each button id to
 * the listener. onNext or onDescription return whether the overlay stays, while close always
 * removes it.
 */
package com.dralazo.passclip.local.View;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.AppConfig;

import com.dralazo.passclip.local.R;

public class SignupNoticeView extends FrameLayout {
  /**
   * Reads the listener field once into l. With no listener set, any click just removes the
   * overlay.
   */
  private final OnClickListener clickListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        NoticeListener l = listener;
        boolean keepShowing = false;
        if (l != null) {
          int viewId = v.getId();
          // Any id other than next and description, which here means the close button, calls
          // onClose and leaves keepShowing false.
          if (viewId == R.id.buttonNext) {
            keepShowing = l.onNext();
          } else if (viewId == R.id.buttonDescription) {
            keepShowing = l.onDescription();
          } else {
            l.onClose();
          }
        }
        // When the overlay goes away, the listener is dropped, so no later click reaches it and
        // the next show() must supply one.
        if (!keepShowing) {
          listener = null;
          removeFromWindow();
        }
        return;
      }
    };

  public interface NoticeListener {
    void onClose();
    boolean onDescription();
    boolean onNext();
  };

  public enum NoticeType {
    signup,
    pattern,
    agreement,
    /**
     * max has no case in setViewKind, so every resource id stays 0. Both buttons are hidden and
     * the image is cleared.
     */
    max,
  };

  private NoticeListener listener;

  public SignupNoticeView(Context context) {
    this(context, null);
  }

  public SignupNoticeView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupViews(context);
    return;
  }

  private void addToWindow() {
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

  @Override
  public boolean dispatchKeyEvent(KeyEvent keyEvent) {
    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      return true;
    }
    return super.dispatchKeyEvent(keyEvent);
  }

  public void dismiss() {
    listener = null;
    removeFromWindow();
    return;
  }

  private WindowManager getWindowManager() {
    return (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
  }

  private void removeFromWindow() {
    if (getParent() != null) {
      getWindowManager().removeView(this);
    }
    return;
  }

  private void setupViews(Context context) {
    LayoutInflater.from(context).inflate(R.layout.signup_notice, this);
    ImageButton buttonClose = (ImageButton)findViewById(R.id.buttonClose);
    buttonClose.setOnClickListener(clickListener);

    Button buttonNext = (Button)findViewById(R.id.buttonNext);
    buttonNext.setOnClickListener(clickListener);

    Button buttonAbout = (Button)findViewById(R.id.buttonDescription);
    buttonAbout.setOnClickListener(clickListener);
    return;
  }

  public void show(NoticeType type, NoticeListener listener) {
    // Detaching before changing contents means a repeated show() re-adds this one view with the
    // new kind instead of adding it twice. The listener is set only after the view is attached.
    removeFromWindow();
    setViewKind(type);
    addToWindow();
    this.listener = listener;
    return;
  }

  private void setViewKind(NoticeType type) {
    // Zero marks an id no case chose. The checks after the switch hide a button or clear the image
    // for any id left at 0. For example, signup sets no description text, so that button becomes
    // GONE.
    int imageId = 0;
    int buttonTextId = 0;
    int descTextId = 0;

    final ImageView imageView = (ImageView)findViewById(R.id.imageNotice);
    final Button buttonNext = (Button)findViewById(R.id.buttonNext);
    final Button buttonAbout = (Button)findViewById(R.id.buttonDescription);
    switch (type) {
    case signup:
      imageId = (AppConfig.AppMode.isJapanese()) ? R.drawable.signup_notice_ja :
                                                   R.drawable.signup_notice;
      buttonTextId = R.string.LS_LST_CellSignupSlot;
      break;
    case pattern:
      imageId = (AppConfig.AppMode.isJapanese()) ? R.drawable.signup_pattern_ja :
                                                   R.drawable.signup_pattern;
      buttonTextId = R.string.LS_GM1_RequestPatternRegist;
      descTextId = R.string.LS_GM1_RequestPatternDesc;
      break;
    case agreement:
      imageId = (AppConfig.AppMode.isJapanese()) ? R.drawable.signup_agreement_ja :
                                                   R.drawable.signup_agreement;
      buttonTextId = R.string.LS_TOP_Agree;
      descTextId = R.string.LS_TOP_AgreementDesc;
      break;
    }
    if (buttonTextId != 0) {
      buttonNext.setText(buttonTextId);
      buttonNext.setVisibility(VISIBLE);
    } else {
      // Clearing the label matters because the same button views are reused across show() calls.
      buttonNext.setText(null);
      buttonNext.setVisibility(GONE);
    }
    if (descTextId != 0) {
      buttonAbout.setText(descTextId);
      buttonAbout.setVisibility(VISIBLE);
    } else {
      buttonAbout.setText(null);
      buttonAbout.setVisibility(GONE);
    }
    if (imageId != 0) {
      imageView.setImageResource(imageId);
    } else {
      imageView.setImageBitmap(null);
    }
    return;
  }
}
