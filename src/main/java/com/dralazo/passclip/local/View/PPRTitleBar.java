/*
 * Builds a title bar from an inflated layout holding a title text, a title image, and on each side
 * both an image button and a text button. On each side only one of the two button kinds is shown
 * at a time: each setter first styles the other kind as inactive, then styles the chosen one. Both
 * buttons on a side share one click listener that forwards to the bar's listener. The getters
 * report a button only when it is visible and enabled. Active buttons are tinted with the main
 * color, and inactive or disabled ones with gray.
 */
package com.dralazo.passclip.local.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralazo.passclip.local.R;

/**
 * Title bar with a title text or image and left and right buttons
 */
public class PPRTitleBar extends LinearLayout {
    public interface TitleBarListener {
        void onLeftClick();
        void onRightClick();
    }
    /**
     * Both colors are read from resources during field initialization, which runs after the
     * LinearLayout constructor and before initViews.
     */
    private final int grayColor = getResources().getColor(R.color.Gray);
    private int mainColor = getResources().getColor(R.color.AppMain);
    private TextView titleText;
    private ImageButton leftImageButton;
    private ImageButton rightImageButton;
    private Button leftButton;
    private Button rightButton;
    private ImageView titleImage;
    private LinearLayout backgroundLayout;
    private TitleBarListener listener;
    private final View.OnClickListener leftClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (PPRTitleBar.this.listener != null) {
                PPRTitleBar.this.listener.onLeftClick();
            }
        }
    };
    private final View.OnClickListener rightClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (PPRTitleBar.this.listener != null) {
                PPRTitleBar.this.listener.onRightClick();
            }
        }
    };

    public PPRTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.bar_title, this);
        this.backgroundLayout = (LinearLayout) findViewById(R.id.linearBackground);
        this.titleText = (TextView) findViewById(R.id.textTitle);
        this.titleImage = (ImageView) findViewById(R.id.imageTitle);
        this.leftImageButton = (ImageButton) findViewById(R.id.imagebuttonLeft);
        this.rightImageButton = (ImageButton) findViewById(R.id.imagebuttonRight);
        this.leftButton = (Button) findViewById(R.id.buttonLeft);
        this.rightButton = (Button) findViewById(R.id.buttonRight);

        // Hides both the text and the image: a null string hides the text, and resource 0 hides
        // the image.
        this.setTitle((String) null);
        this.setTitle(0);
        // Both sides start with every button invisible and disabled.
        this.styleImageButton(this.leftImageButton, 0);
        this.styleImageButton(this.rightImageButton, 0);
        this.styleButton(this.leftButton, null);
        this.styleButton(this.rightButton, null);
        this.leftImageButton.setOnClickListener(this.leftClickListener);
        this.rightImageButton.setOnClickListener(this.rightClickListener);
        this.leftButton.setOnClickListener(this.leftClickListener);
        this.rightButton.setOnClickListener(this.rightClickListener);
    }

    private boolean isButtonActive(View v) {
        // A button that is shown but disabled counts as inactive, so after setEnabledLeft(false)
        // getButtonLeft returns null.
        return (v != null && (v.getVisibility() == View.VISIBLE) && (v.isEnabled()));
    }

    private void styleImageButton(ImageButton button, int resourceId) {
        if (button != null) {
            // Resource 0 means no button: it is hidden as INVISIBLE (keeping its space), disabled
            // and tinted gray.
            boolean active = (resourceId != 0);
            button.setImageResource(resourceId);
            button.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
            button.setEnabled(active);
            button.setColorFilter(active ? this.mainColor : this.grayColor);
        }
    }

    private void styleButton(Button button, String str) {
        if (button != null) {
            // A null label means no button; an empty string still counts as active.
            boolean active = (str != null);
            button.setText(str);
            button.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
            button.setEnabled(active);
            button.setTextColor(active ? this.mainColor : this.grayColor);
        }
    }

    public boolean hasRightButton() {
        return (isButtonActive(this.rightButton) || isButtonActive(this.rightImageButton));
    }

    /**
     * The image button is checked first, though the setters leave at most one of the two active.
     */
    public View getButtonLeft() {
        return (isButtonActive(this.leftImageButton)) ? this.leftImageButton
            : (isButtonActive(this.leftButton)) ? this.leftButton : null;
    }

    public View getButtonRight() {
        return (isButtonActive(this.rightImageButton)) ? this.rightImageButton
                : (isButtonActive(this.rightButton)) ? this.rightButton : null;
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // Colors the inner background layout as well, when one was found.
        if (this.backgroundLayout != null) {
            this.backgroundLayout.setBackgroundColor(color);
        }
    }

    /**
     * Passing 0 leaves the left side with no active button.
     */
    public void setButtonLeft(int resourceId) {
        this.styleButton(this.leftButton, null);
        this.styleImageButton(this.leftImageButton, resourceId);
    }

    public void setButtonLeft(String str) {
        this.styleImageButton(this.leftImageButton, 0);
        this.styleButton(this.leftButton, str);
    }

    public void setButtonRight(int resourceId) {
        this.styleButton(this.rightButton, null);
        this.styleImageButton(this.rightImageButton, resourceId);
    }

    public void setButtonRight(String str) {
        this.styleImageButton(this.rightImageButton, 0);
        this.styleButton(this.rightButton, str);
    }

    /**
     * Changes only the enabled state and tint, not visibility or content, so it also acts on the
     * hidden button on that side.
     */
    public void setEnabledLeft(boolean enable) {
        if (this.leftButton != null) {
            this.leftButton.setEnabled(enable);
            this.leftButton.setTextColor(enable ? this.mainColor : this.grayColor);
        }
        if (this.leftImageButton != null) {
            this.leftImageButton.setEnabled(enable);
            this.leftImageButton.setColorFilter(enable ? this.mainColor : this.grayColor);
        }
    }

    /**
     * Works like setEnabledLeft, for the right pair of buttons.
     */
    public void setEnabledRight(boolean enable) {
        if (this.rightButton != null) {
            this.rightButton.setEnabled(enable);
            this.rightButton.setTextColor(enable ? this.mainColor : this.grayColor);
        }
        if (this.rightImageButton != null) {
            this.rightImageButton.setEnabled(enable);
            this.rightImageButton.setColorFilter(enable ? this.mainColor : this.grayColor);
        }
    }

    public void setOnTitleBarListener(TitleBarListener listener) {
        this.listener = listener;
    }

    /**
     * A nonzero resource hides the text; resource 0 hides only the image and leaves the text as it
     * was.
     */
    public void setTitle(int resourceId) {
        if (this.titleText != null) {
            if (resourceId != 0) {
                this.titleText.setText((String) null);
                this.titleText.setVisibility(View.INVISIBLE);
            }
        }
        if (this.titleImage != null) {
            this.titleImage.setImageResource(resourceId);
            this.titleImage.setVisibility((resourceId != 0) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * A non-null string hides the image; null hides only the text and leaves any image as it was.
     */
    public void setTitle(String str) {
        if (this.titleImage != null) {
            if (str != null) {
                this.titleImage.setImageResource(0);
                this.titleImage.setVisibility(View.INVISIBLE);
            }
        }
        if (this.titleText != null) {
            this.titleText.setText(str);
            this.titleText.setVisibility((str != null) ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
