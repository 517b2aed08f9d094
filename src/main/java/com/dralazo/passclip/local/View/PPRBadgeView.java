/*
 * Compound view that inflates R.layout.badgeview into itself and keeps its TextView, so
 * setBadgeString can write text as soon as the constructor returns; the constructor does the
 * inflating before any setter can run.
 */
package com.dralazo.passclip.local.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralazo.passclip.local.R;

public class PPRBadgeView extends LinearLayout {
    private TextView badgeText = null;

    public PPRBadgeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.badgeview, this);

        badgeText = (TextView) findViewById(R.id.badgeview);
    }

    public void setBadgeString(final String str) {
        badgeText.setText(str);
    }
}
