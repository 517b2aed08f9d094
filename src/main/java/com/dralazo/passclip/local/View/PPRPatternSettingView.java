/*
 * Grid of 25 tappable cells in which the user builds an ordered pattern of up to four cells. Each
 * cell's tag, a number string from 1 to 25, identifies it, and selected keeps tags in tap order.
 * Tapping a selected cell removes it and every cell picked after it; tapping an unselected cell
 * adds it with a two-digit order number if fewer than four are picked. The listener is called
 * after every tap, and getPattern gives the sequence joined with commas.
 */
package com.dralazo.passclip.local.View;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralazo.passclip.local.R;

import java.util.ArrayList;
import java.util.Locale;

public class PPRPatternSettingView extends LinearLayout {
    public interface PatternSettingListener {
        void onPatternChanged(final String[] pattern);
    };

    private PatternSettingListener listener = null;

    /**
     * Indexed by tag minus one: cell01 is at 0 and cell25 at 24.
     */
    private final TextView[] cells = new TextView[25];
    /**
     * Tags in selection order with no duplicates, since tapping a tag already present removes it
     * instead of adding it.
     */
    private final ArrayList<String> selected = new ArrayList<>();
    private final OnClickListener cellClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            String tag = (String)view.getTag();

            ArrayList<String> list = new ArrayList<>();
            boolean found = false;
            // Example: selected [3,7,12] and a tap on 7 gives list [7,12]; both are removed,
            // leaving [3], and because found is true, 7 is not added again.
            for (String string : selected) {
                if (string.equals(tag)) {
                    found = true;
                }
                if (found) {
                    list.add(string);
                }
            }
            for (String string : list) {
                selected.remove(string);
                setCellText(string, null);
            }

            // At four picks, tapping a new cell changes nothing, but the listener is still called.
            if ((!found) && (selected.size() < 4)) {
                selected.add(tag);
                // The label is the 1-based order, so the second pick shows "02".
                setCellText(tag, String.format(Locale.JAPAN, "%02d", selected.size()));
            }

            if (listener != null) {
                // The listener gets a new array, so changing it does not change selected.
                listener.onPatternChanged(selected.toArray(new String[0]));
            }

        }
    };

    public PPRPatternSettingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void setCellText( final String strNum, final String str ) {
        // The tag must parse to 1..25, or parseInt or the array index throws. A null str clears
        // both the number and the highlight.
        int index = Integer.parseInt(strNum) - 1;
        cells[index].setText(str);
        if (str != null) {
            cells[index].setBackgroundResource(R.drawable.pattern_focus);
            cells[index].setTextColor(getResources().getColor( R.color.White ));
        } else {
            cells[index].setBackground(null);
            cells[index].setTextColor(getResources().getColor( R.color.Black ));
        }
    }

    private void initView( final Context context ) {
        LayoutInflater.from(context).inflate( R.layout.pattern, this );

        cells[0] = (TextView) findViewById( R.id.cell01 );
        cells[1] = (TextView) findViewById( R.id.cell02 );
        cells[2] = (TextView) findViewById( R.id.cell03 );
        cells[3] = (TextView) findViewById( R.id.cell04 );
        cells[4] = (TextView) findViewById( R.id.cell05 );
        cells[5] = (TextView) findViewById( R.id.cell06 );
        cells[6] = (TextView) findViewById( R.id.cell07 );
        cells[7] = (TextView) findViewById( R.id.cell08 );
        cells[8] = (TextView) findViewById( R.id.cell09 );
        cells[9] = (TextView) findViewById( R.id.cell10 );
        cells[10] = (TextView) findViewById( R.id.cell11 );
        cells[11] = (TextView) findViewById( R.id.cell12 );
        cells[12] = (TextView) findViewById( R.id.cell13 );
        cells[13] = (TextView) findViewById( R.id.cell14 );
        cells[14] = (TextView) findViewById( R.id.cell15 );
        cells[15] = (TextView) findViewById( R.id.cell16 );
        cells[16] = (TextView) findViewById( R.id.cell17 );
        cells[17] = (TextView) findViewById( R.id.cell18 );
        cells[18] = (TextView) findViewById( R.id.cell19 );
        cells[19] = (TextView) findViewById( R.id.cell20 );
        cells[20] = (TextView) findViewById( R.id.cell21 );
        cells[21] = (TextView) findViewById( R.id.cell22 );
        cells[22] = (TextView) findViewById( R.id.cell23 );
        cells[23] = (TextView) findViewById( R.id.cell24 );
        cells[24] = (TextView) findViewById( R.id.cell25 );

        // All cells share one listener, which tells them apart by tag.
        for (TextView cell : cells) {
            cell.setOnClickListener(cellClickListener);
        }
    }

    public void clearPattern() {
        for (String select : selected) {
            // Resets each cell's look before the list is emptied; the listener is not called.
            setCellText(select, null);
        }
        selected.clear();
    }

    public String getPattern() {
        // For example "3,7,12", or an empty string when nothing is picked.
        return TextUtils.join( ",", selected );
    }

    public void setOnPPRPatternSettingViewListener( PatternSettingListener listener ) {
        this.listener = listener;
    }
}
