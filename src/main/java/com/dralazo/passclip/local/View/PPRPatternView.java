/*
 * Pattern grid of 25 cells that can show base text per cell from setBingoText; a picked cell shows
 * its order number instead and gets its base text back when it is dropped. Touching a picked cell
 * drops it and every later pick; touching a new cell adds it while fewer than four are picked, and
 * the listener hears each change. Touch handling is attached to cells only while a listener is set
 * through setOnPPRPatternViewListener. removeLast and clearPattern change the selection without
 * calling the listener.
 */
package com.dralazo.passclip.local.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralazo.passclip.local.R;

import java.util.ArrayList;
import java.util.Locale;

public class PPRPatternView extends LinearLayout {
    public interface PatternListener {
        public void onPatternChanged(final String[] pattern);
    };

    private PatternListener listener = null;

    private final TextView[] cells = new TextView[25];
    /**
     * Base text per cell at index cell number minus one, copied from setBingoText; null until
     * then.
     */
    private String[] bingoText = null;
    /**
     * Tags ("1".."25") in selection order; the touch handler adds a tag only when it is absent, so
     * no duplicates occur.
     */
    private final ArrayList<String> selected = new ArrayList<>();
    /**
     * Returns false, so the touch stays unconsumed and goes on to the cell.
     */
    private final OnTouchListener cellTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            String tag = (String)view.getTag();

            ArrayList<String> list = new ArrayList<>();
            boolean found = false;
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
                // Tags are parsed to cell numbers, so each must be a number string from 1 to 25.
                setCellText(Integer.parseInt(string), null);
            }

            if ((!found) && (selected.size() < 4)) {
                selected.add(tag);
                setCellText(Integer.parseInt(tag), String.format(Locale.JAPAN, "%02d", selected.size()));
            }

            if (listener != null) {
                listener.onPatternChanged(selected.toArray(new String[0]));
            }

            return false;
        }
    };

    public PPRPatternView( final Context context, final AttributeSet attrs ) {
        super(context, attrs);
        initView(context);
    }

    /**
     * num is 1-based. With null, the cell goes back to its bingoText entry if the array reaches
     * that index (a length-10 array covers cells 1..10) and is blank otherwise.
     */
    private void setCellText( final int num, final String str){
        int index = num - 1;
        if(str != null){
            cells[index].setText( str );
            cells[index].setBackgroundResource(R.drawable.pattern_focus);
            cells[index].setTextColor(getResources().getColor( R.color.White ));
        }
        else{
            if ((bingoText != null) && (bingoText.length > index)) {
                cells[index].setText( bingoText[index] != null ? bingoText[index] : null );
            } else {
                cells[index].setText( null );
            }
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
    }

    public void removeLast() {
        // Drops the newest pick and restores that cell; selected must not be empty, or get(-1)
        // throws IndexOutOfBoundsException. The listener is not called.
        String num = selected.get(selected.size() - 1);
        setCellText(Integer.parseInt(num), null);
        selected.remove(num);
    }

    public void clearPattern() {
        for (String select : selected) {
            // Restores every picked cell to its base text before the list is emptied; the listener
            // is not called.
            setCellText(Integer.parseInt(select), null);
        }
        selected.clear();
    }

    public String[] getPattern() {
        // Returns a copy in pick order.
        return selected.toArray(new String[0]);
    }

    public void setBingoText( String[] texts ) {
        // Keeps a copy so later changes to the caller's array do not reach restored cells, then
        // redraws cells 1..texts.length with the new text and no highlight.
        bingoText = texts.clone();
        for (int ii = 0; ii < texts.length; ++ii) {
            setCellText(ii +  1, null);
        }
    }

    public void setOnPPRPatternViewListener( PatternListener listener ) {
        this.listener = listener;

        // A null listener removes touch handling from every cell, so the grid only displays; a
        // non-null one attaches the shared handler.
        OnTouchListener touchListener = listener != null ? cellTouchListener : null;
        for (TextView cell : cells) {
            cell.setOnTouchListener(touchListener);
        }
    }
}
