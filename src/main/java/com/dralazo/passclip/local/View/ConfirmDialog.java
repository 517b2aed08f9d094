/*
 * Wraps an alert dialog that keeps caller listeners for its negative and positive buttons and
 * routes both button clicks through its own onClick. Every show method stores the listeners, sets
 * the message and buttons, then shows the dialog. onClick and dismiss each clear both listeners
 * afterwards, so a listener fires at most once per showing. Closing without a button click goes
 * through dismiss, which reports it to the no listener as a negative click.
 */
package com.dralazo.passclip.local.View;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dralazo.passclip.local.R;

import java.util.ArrayList;

/**
 * Alert dialog with yes/no or OK buttons
 */
public class ConfirmDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private DialogInterface.OnClickListener yesListener = null;
    private DialogInterface.OnClickListener noListener = null;

    public ConfirmDialog(Context context) {
        super(context);
    }

    public void showConfirm(String message, DialogInterface.OnClickListener yesListener) {
        showYesNo(message, yesListener, null);
    }

    public void showYesNo(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        ArrayList<String> strings = new ArrayList<>();

        strings.add(getContext().getString(R.string.LS_CMN_No));
        strings.add(getContext().getString(R.string.LS_CMN_Yes));
        this.showDialog(message, strings, yesListener, noListener);
    }

    /**
     * strings must hold at least two entries: index 0 labels the negative button and index 1 the
     * positive one, as showYesNo fills them.
     */
    public void showDialog(String message, ArrayList<String> strings, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        this.yesListener = yesListener;
        this.noListener = noListener;

        this.setMessage(message);
        this.setButton(DialogInterface.BUTTON_NEGATIVE, strings.get(0), this);
        this.setButton(DialogInterface.BUTTON_POSITIVE, strings.get(1), this);
        this.show();
    }

    /**
     * Only the negative button gets a label here, and its click reaches noListener.
     */
    public void showOk(String message, DialogInterface.OnClickListener noListener) {
        this.yesListener = null;
        this.noListener = noListener;

        this.setMessage(message);
        this.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.LS_CMN_Ok), this);
        this.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // If a button click already went through onClick, the listeners are null here and nothing
        // fires twice; otherwise the close is reported as a negative click.
        if (this.noListener != null) {
            this.noListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
        }
        this.yesListener = null;
        this.noListener = null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
            if (this.noListener != null) {
                this.noListener.onClick(this, which);
            }
            break;
        case DialogInterface.BUTTON_POSITIVE:
            if (this.yesListener != null) {
                this.yesListener.onClick(this, which);
            }
            break;
        }
        this.yesListener = null;
        this.noListener = null;
    }
}
