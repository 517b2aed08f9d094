/*
 * Drives a tool bar of four image buttons, each inside its own FrameLayout slot, and reports taps
 * as ToolButton values. toolOf and buttonFor map NO_1 to NO_4 onto the four buttons in both
 * directions; NONE and MAX match no button. A button is shown and enabled only while it has a
 * nonzero image resource. Its enclosing frame's visibility is set separately, so a slot can hold
 * its place with an empty button. Colors for the enabled, disabled and empty states live in fields
 * that later styling calls read.
 */
package com.dralazo.passclip.local.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dralazo.passclip.local.R;

/**
 * Tool bar with up to four image buttons
 */
public class PPRToolBar extends LinearLayout {
    /**
     * NONE and MAX are not buttons: buttonFor returns null for them, and clicks that resolve to
     * NONE are ignored.
     */
    public enum ToolButton {
        NONE,
        NO_1, NO_2, NO_3, NO_4,
        MAX
    }
    private int grayColor = getResources().getColor(R.color.Gray);
    /**
     * Background for the frames of disabled or empty buttons. It starts as the same Clear resource
     * that enabled frames use, and differs only after setAllColors.
     */
    private int clearColor = getResources().getColor(R.color.Clear);
    private int mainColor = getResources().getColor(R.color.AppMain);
    private LinearLayout backgroundLayout;
    private ImageButton button1;
    private ImageButton button2;
    private ImageButton button3;
    private ImageButton button4;
    private ToolBarListener listener;
    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ToolButton button = toolOf(v);
            if (PPRToolBar.this.listener != null && button != ToolButton.NONE) {
                PPRToolBar.this.listener.onToolClick(button);
            }
        }
    };

    public interface ToolBarListener {
        void onToolClick(ToolButton button);
    }

    public PPRToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private ToolButton toolOf(View v) {
        // Only the four ImageButtons carry this listener, so the cast holds.
        ImageButton b = (ImageButton) v;
        ToolButton button = ToolButton.NONE;

        if (b == this.button1) {
            button = ToolButton.NO_1;
        }
        else if (b == this.button2) {
            button = ToolButton.NO_2;
        }
        else if (b == this.button3) {
            button = ToolButton.NO_3;
        }
        else if (b == this.button4) {
            button = ToolButton.NO_4;
        }
        return button;
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.bar_tool, this);
        this.backgroundLayout = (LinearLayout) findViewById(R.id.linearBackground);
        this.button1 = (ImageButton) findViewById(R.id.imagebutton1);
        this.button2 = (ImageButton) findViewById(R.id.imagebutton2);
        this.button3 = (ImageButton) findViewById(R.id.imagebutton3);
        this.button4 = (ImageButton) findViewById(R.id.imagebutton4);
        this.button1.setOnClickListener(this.clickListener);
        this.button2.setOnClickListener(this.clickListener);
        this.button3.setOnClickListener(this.clickListener);
        this.button4.setOnClickListener(this.clickListener);

        // Frames start GONE, so the bar shows no slots until setButtonImage makes one visible.
        styleButton(this.button1, 0, View.GONE);
        styleButton(this.button2, 0, View.GONE);
        styleButton(this.button3, 0, View.GONE);
        styleButton(this.button4, 0, View.GONE);
    }

    private ImageButton buttonFor(ToolButton toolButton) {
        ImageButton button = null;

        switch (toolButton) {
            case NO_1:
                button = this.button1;
                break;
            case NO_2:
                button = this.button2;
                break;
            case NO_3:
                button = this.button3;
                break;
            case NO_4:
                button = this.button4;
                break;
            default:
                break;
        }
        return button;
    }

    /**
     * visibility applies to the enclosing frame, while the button itself is VISIBLE or GONE
     * depending on whether resourceId is nonzero. So setButtonImage with 0 leaves a visible empty
     * slot.
     */
    private void styleButton(ImageButton b, int resourceId, int visibility) {
        if (b != null) {
            boolean active = (resourceId != 0);

            b.setImageResource(resourceId);
            b.setVisibility((active) ? View.VISIBLE : View.GONE);
            b.setEnabled(active);
            b.setColorFilter(active ? this.mainColor : this.grayColor);

            // The parent must be a FrameLayout, as in the inflated layout.
            FrameLayout layout = (FrameLayout) b.getParent();
            if (layout != null) {
                layout.setVisibility(visibility);
                layout.setBackgroundColor(active ? getResources().getColor(R.color.Clear) : this.clearColor);
            }
        }
    }

    public View getButton(ToolButton toolButton) {
        return buttonFor(toolButton);
    }

    public void setColors(int backgroundColor, int mainColor) {
        // Uses this class's override, which also colors the inner background layout.
        this.setBackgroundColor(backgroundColor);
        this.mainColor = mainColor;
        // Every button gets the main color, disabled ones included, until setButtonEnabled or
        // setButtonImage styles it again.
        if (this.button1 != null) {
            this.button1.setColorFilter(mainColor);
        }
        if (this.button2 != null) {
            this.button2.setColorFilter(this.mainColor);
        }
        if (this.button3 != null) {
            this.button3.setColorFilter(this.mainColor);
        }
        if (this.button4 != null) {
            this.button4.setColorFilter(this.mainColor);
        }
    }

    public void setAllColors(int backgroundColor, int mainColor, int grayColor, int clearColor) {
        this.setColors(backgroundColor, mainColor);
        // The new gray and clear colors take effect only on later styling and enable calls.
        this.grayColor = grayColor;
        this.clearColor = clearColor;

        int clear = getResources().getColor(R.color.Clear);

        if (this.button1 != null) {
            // The buttons' own backgrounds, not their frames, are set to the Clear resource color.
            this.button1.setBackgroundColor(clear);
        }
        if (this.button2 != null) {
            this.button2.setBackgroundColor(clear);
        }
        if (this.button3 != null) {
            this.button3.setBackgroundColor(clear);
        }
        if (this.button4 != null) {
            this.button4.setBackgroundColor(clear);
        }
    }

    public void setButtonImage(ToolButton toolButton, int resourceId) {
        styleButton(buttonFor(toolButton), resourceId, View.VISIBLE);
    }

    public void setButtonImages(ToolButton[] toolButtons, int[] resourceIds) {
        // Arrays of different lengths make the call do nothing.
        if (toolButtons.length == resourceIds.length) {
            for (int i = 0; i < toolButtons.length; i++) {
                this.setButtonImage(toolButtons[i], resourceIds[i]);
            }
        }
    }

    /**
     * Disables all four buttons without hiding them or clearing their images.
     */
    public void resetButtons() {
        this.setButtonsEnabled(new ToolButton[] { ToolButton.NO_1, ToolButton.NO_2, ToolButton.NO_3, ToolButton.NO_4 },
                               new boolean[] { false, false, false, false });
    }

    public void setButtonEnabled(ToolButton toolButton, boolean enabled) {
        ImageButton button = buttonFor(toolButton);

        // NONE and MAX yield null here, so they are ignored.
        if (button != null) {
            button.setEnabled(enabled);
            button.setColorFilter(enabled ? this.mainColor : this.grayColor);

            FrameLayout layout = (FrameLayout) button.getParent();
            if (layout != null) {
                layout.setBackgroundColor(enabled ? getResources().getColor(R.color.Clear) : this.clearColor);
            }
        }
    }

    public void setButtonsEnabled(ToolButton[] toolButtons, boolean[] enabledList) {
        if (toolButtons.length == enabledList.length) {
            for (int i = 0; i < toolButtons.length; i++) {
                this.setButtonEnabled(toolButtons[i], enabledList[i]);
            }
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        if (this.backgroundLayout != null) {
            this.backgroundLayout.setBackgroundColor(color);
        }
    }

    public void setOnToolBarListener(ToolBarListener listener) {
        this.listener = listener;
    }
}
