/*
 * List-row view whose content layout is chosen at run time: the constructors inflate nothing, and
 * setLayoutId inflates the given layout and looks up its parts. Every setter checks its part for
 * null, so before setLayoutId, or with a layout that lacks an id, the matching call does nothing.
 * While editing, the icon gives way to a checkbox and move button, and checkbox changes go to the
 * SlotCallback with the tag given in setCallback.
 */
package com.dralazo.passclip.local.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralazo.passclip.local.R;

public class PPRSlotView extends LinearLayout {
    public interface SlotCallback {
        void onSlotChecked( PPRSlotView view, Object tag, boolean checked );
    }

    /**
     * Last layout passed to setLayoutId, 0 until then; returned by getLayoutId.
     */
    private int layoutId;
    private SlotCallback listener;
    /**
     * Caller's object passed back in onSlotChecked; it is separate from View's own tag.
     */
    private Object tag;

    private TextView titleView;
    private ImageView iconView;
    private ImageView noticeView;
    private ImageView favoriteView;
    private ImageView memoView;
    private ImageView badgeView;
    private LinearLayout colorView;
    private LinearLayout backgroundColorView;
    private CheckBox checkBox;
    private ImageButton moveButton;

    /**
     * Attached only while editing (see setEditing), so only edit-mode changes are reported.
     */
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                    if( listener != null ) {
                        // Reads listener and tag when the change fires, so a later setCallback
                        // applies to the checkbox already attached.
                        listener.onSlotChecked( PPRSlotView.this, tag, isChecked );
                    }
                }
            };

    public PPRSlotView( Context context ) {
        super( context );
    }

    public PPRSlotView( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    public void setCallback( SlotCallback callback, Object tag ) {
        this.listener = callback;
        this.tag = tag;
    }

    /**
     * アイコン表示・非表示指定
     * @param isFavorite お気に入りアイコン
     * @param isMemo メモアイコン
     * @param isBadge バッヂ表示
     * @param isNotice お知らせアイコン
     */
    public void setIconVisibility( boolean isFavorite, boolean isMemo, boolean isBadge, boolean isNotice ) {
        if( favoriteView != null ) {
            // INVISIBLE keeps the icon's space, so other parts of the row do not shift.
            favoriteView.setVisibility( isFavorite ? VISIBLE : INVISIBLE );
        }
        if( memoView != null ) {
            memoView.setVisibility( isMemo ? VISIBLE : INVISIBLE );
        }
        if( badgeView != null ) {
            badgeView.setVisibility( isBadge ? VISIBLE : INVISIBLE );
        }
        if( noticeView != null ) {
            noticeView.setVisibility( isNotice ? VISIBLE : INVISIBLE );
        }
    }

    public int getLayoutId() {
        return layoutId;
    }

    public String getTitle() {
        // null before setLayoutId or when the layout has no title view.
        return titleView != null ? titleView.getText().toString() : null;
    }

    public void setBackgroudColor( int color ) {
        if( backgroundColorView != null ) {
            // Both colour setters tint their own copy of the drawable got from resources, so other
            // users of that drawable keep their colour.
            GradientDrawable gd = (GradientDrawable) backgroundColorView.getResources().getDrawable
                    ( R.drawable.listcell_slot_background ).mutate();
            gd.setColor( color );
            backgroundColorView.setBackground( gd );
        }
    }

    public void setChecked( boolean checked ) {
        if( checkBox != null ) {
            checkBox.setChecked( checked );
        }
    }

    public void setColor( int color ) {
        if( colorView != null ) {
            GradientDrawable gd = (GradientDrawable) colorView.getResources().getDrawable
                    ( R.drawable.listcell_slot_group_tab ).mutate();
            gd.setColor( color );
            colorView.setBackground( gd );
            // The colour tab is made visible whenever a colour is set.
            colorView.setVisibility( VISIBLE );
        }
    }

    public void setEditing( boolean editing ) {
        if( iconView != null ) {
            iconView.setVisibility( editing ? GONE : VISIBLE );
        }
        if( checkBox != null ) {
            // Unchecking runs before the listener is swapped, so leaving edit mode with a checked
            // box reports the uncheck to the callback, while entering it from the non-editing
            // state does not.
            checkBox.setChecked( false );
            checkBox.setVisibility( editing ? VISIBLE : GONE );
            checkBox.setOnCheckedChangeListener( editing ? checkedChangeListener : null );
        }
        if( moveButton != null ) {
            moveButton.setVisibility( editing ? VISIBLE : GONE );
        }
    }

    @Override
    public void setEnabled( boolean enabled ) {
        // Passes the state to the title so it can draw as disabled.
        super.setEnabled( enabled );

        if( titleView != null ) {
            titleView.setEnabled( enabled );
        }
    }

    public void setImage( Bitmap bitmap ) {
        if( iconView != null ) {
            iconView.setImageBitmap( bitmap );
            // A null bitmap hides the icon but keeps its space.
            iconView.setVisibility( ( bitmap != null ) ? android.view.View.VISIBLE : INVISIBLE );
        }
    }

    public void setLayoutId( int layout ) {
        // Inflates into this view, then each findViewById gives the first match in the tree, or
        // null if the layout lacks that id.
        LayoutInflater.from( getContext() ).inflate( layout, this );
        layoutId = layout;

        titleView = (TextView) findViewById( R.id.textTitle );
        iconView = (ImageView) findViewById( R.id.imageIcon );
        noticeView = (ImageView) findViewById( R.id.imageNotice );
        favoriteView = (ImageView) findViewById( R.id.imageFavorite );
        memoView = (ImageView) findViewById( R.id.imageMemo );
        badgeView = (ImageView) findViewById( R.id.imageBadge );
        colorView = (LinearLayout) findViewById( R.id.linearColor );
        backgroundColorView = (LinearLayout) findViewById( R.id.linearBackgroudColor );
        checkBox = (CheckBox) findViewById( R.id.checkboxSelect );
        moveButton = (ImageButton) findViewById( R.id.imageMove );
    }

    public void setMoveOnTouchListener( View.OnTouchListener listener ) {
        if( moveButton != null ) {
            // Does nothing before setLayoutId or when the layout has no move button.
            moveButton.setOnTouchListener( listener );
        }
    }

    public void setTitle( String title ) {
        if( titleView != null ) {
            titleView.setText( title );
        }
    }
}
