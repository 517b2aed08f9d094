/*
 * Adapts GroupEntry items to reusable slot rows and keeps the list of entries the user has
 * checked. Each row gets the item's name and colors, the current editing flag, and its checked
 * state from selectedItems. It also gets a shared callback carrying the item as user data. That
 * callback updates selectedItems and tells the selection listener the item's position. Turning
 * editing on or off empties the selection.
 */
package com.dralazo.passclip.local.View;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dralazo.passclip.local.R;

import java.util.ArrayList;

import app.store.GroupEntry;

/**
 * List adapter for slot views
 */
public class SlotAdapter extends ArrayAdapter<GroupEntry> {
    public interface SlotSelectionListener {
        void onSlotSelected(SlotAdapter adapter, int position, View view, boolean selected);
    }
    /**
     * Entries in the order they were last checked, with no duplicates; membership is decided by
     * equals.
     */
    private final ArrayList<GroupEntry> selectedItems = new ArrayList<>();
    private SlotSelectionListener listener;
    private final PPRSlotView.SlotCallback slotListener = new PPRSlotView.SlotCallback() {
        @Override
        public void onSlotChecked(PPRSlotView slotView, Object userInfo, boolean checked) {
            GroupEntry item = (GroupEntry) userInfo;
            int index = SlotAdapter.this.selectedItems.indexOf(item);

            // Removing first and then adding keeps one copy and moves a re-checked item to the
            // end.
            if (index != -1) {
                SlotAdapter.this.selectedItems.remove(item);
            }
            if (checked == true) {
                SlotAdapter.this.selectedItems.add(item);
            }
            if (SlotAdapter.this.listener != null) {
                // Position comes from equals, so the index of the first equal entry is reported.
                int position = SlotAdapter.this.getPosition(item);

                SlotAdapter.this.listener.onSlotSelected(SlotAdapter.this, position, slotView, checked);
            }
        }
    };
    private View.OnTouchListener touchListener;
    private boolean editing = false;

    public SlotAdapter(Context context, ArrayList<GroupEntry> items) {
        super(context, 0, items);
    }

    public ArrayList<GroupEntry> getSelectedItems() {
        // Returns the live list, so callers see later changes, and any changes they make affect
        // the adapter's selection.
        return this.selectedItems;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
        // Clearing here does not redraw rows; their check marks update as getView next runs.
        this.selectedItems.clear();
    }

    public void setMoveOnTouchListener(View.OnTouchListener listener) {
        this.touchListener = listener;
    }

    public void setSelectionListener(SlotSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupEntry item = this.getItem(position);
        PPRSlotView slot = (PPRSlotView) convertView;

        if (slot == null) {
            slot = new PPRSlotView(getContext());
            slot.setLayoutId(R.layout.listcell_slot_default);
        }
        // The callback is detached while the row is reconfigured and attached last, so state set
        // on a recycled row is not reported through its previous item.
        slot.setCallback(null, null);
        if (item != null) {
            slot.setMoveOnTouchListener(this.touchListener);
            slot.setTitle(item.getDisplayName());
            slot.setColor(item.getColor());
            slot.setBackgroudColor(item.getDimColor());
            slot.setEditing(this.editing);
            slot.setChecked(this.selectedItems.indexOf(item) != -1);
            slot.setCallback(this.slotListener, item);
        }
        return slot;
    }
}
