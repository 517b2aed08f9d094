/*
 * Adds an edit mode to a slot row: while editing, a radio button is shown, and checking it reveals
 * a delete button whose tap reports the row and its bound item to the owner. A static weak
 * reference tracks the last checked radio button across all rows. Checking one row therefore
 * unchecks the previous one, whose own listener then hides its delete button. setEditing resets
 * the check and the delete button every time it is called.
 */
package com.dralazo.passclip.local.View;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.dralazo.passclip.local.R;

import java.lang.ref.WeakReference;

/**
 * History slot with a select radio button and a delete button
 */
public class HistorySlotView extends PPRSlotView {
    public interface DeleteListener {
        void onDelete(HistorySlotView view, Object userInfo);
    }
    // Only one history slot can be checked at a time; held weakly so a closed screen is not kept
    private static WeakReference<CompoundButton> checkedView = new WeakReference<>(null);
    private RadioButton radioButton;
    private Button deleteButton;
    private DeleteListener owner;
    private Object item;
    /**
     * Runs for both checks and unchecks; the delete button's visibility and click handler follow
     * the checked state.
     */
    private final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked == true) {
                CompoundButton previous = checkedView.get();
                if (previous != null) {
                    // Unchecking the previous button fires its own listener with false, which
                    // hides that row's delete button.
                    if (buttonView != previous) {
                        previous.setChecked(false);
                    }
                }
                checkedView = new WeakReference<>(buttonView);
            }
            if (deleteButton != null) {
                deleteButton.setVisibility((isChecked) ? View.VISIBLE : View.GONE);
                // The click handler is removed while unchecked, so a hidden delete button cannot
                // report a delete.
                deleteButton.setOnClickListener((isChecked) ? deleteClickListener : null);
            }
        }
    };
    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (owner != null) {
                owner.onDelete(HistorySlotView.this, HistorySlotView.this.item);
            }
        }
    };

    public HistorySlotView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        this.setLayoutId(R.layout.listcell_slot_history);
        this.radioButton = (RadioButton) this.findViewById(R.id.radiobuttonSelect);
        this.deleteButton = (Button) this.findViewById(R.id.buttonDelete);
    }

    /**
     * owner and item are replaced on each bind, so a recycled row reports the item it was last
     * bound to.
     */
    public void bind(DeleteListener l, Object item) {
        this.owner = l;
        this.item = item;
    }

    @Override
    public void setEditing(boolean editing) {
        if (this.radioButton != null) {
            // Unchecking happens before the listener is swapped, so a checked row's old listener
            // still runs and hides its delete button.
            this.radioButton.setChecked(false);
            // INVISIBLE rather than GONE keeps the radio button's space, so the row layout does
            // not shift between modes.
            this.radioButton.setVisibility((editing) ? View.VISIBLE : View.INVISIBLE);
            this.radioButton.setOnCheckedChangeListener((editing) ? this.checkListener : null);
        }
        if (this.deleteButton != null) {
            this.deleteButton.setVisibility(View.GONE);
        }
    }
}
