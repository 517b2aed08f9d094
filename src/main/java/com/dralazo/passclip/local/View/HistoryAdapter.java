/*
 * Adapts a list of title strings to reusable history slot rows and reports delete taps back as
 * list positions. Every row is bound to one shared delete callback, with its string as user data.
 * That callback looks the string up again with getPosition and hands the position and row to the
 * item listener. The editing flag is applied to each row as getView builds or reuses it.
 */
package com.dralazo.passclip.local.View;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * List adapter for history slot views
 */
public class HistoryAdapter extends ArrayAdapter<String> {
    public interface HistoryItemListener {
        void onItemAction(HistoryAdapter adapter, int position, View view);
    }
    private HistoryItemListener listener;
    private final HistorySlotView.DeleteListener itemListener = new HistorySlotView.DeleteListener() {
        @Override
        public void onDelete(HistorySlotView view, Object userInfo) {
            if (listener != null) {
                String string = (String) userInfo;
                // Position is found by equality, so with duplicate titles the first matching index
                // is reported.
                int position = HistoryAdapter.this.getPosition(string);

                listener.onItemAction(HistoryAdapter.this, position, view);
            }
        }
    };
    private boolean editing;

    public HistoryAdapter(Context context, ArrayList<String> items) {
        super(context, 0, items);
    }

    /**
     * The view must be a HistorySlotView, as returned by getView.
     */
    public String getTitleOf(View view) {
        HistorySlotView slot = (HistorySlotView) view;
        return slot.getTitle();
    }

    public boolean isEditing() {
        return this.editing;
    }

    public void setEditing(boolean editing) {
        // Only rows built by later getView calls pick up the new value.
        this.editing = editing;
    }

    public void setItemListener(HistoryItemListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String string = this.getItem(position);
        // A recycled row is reused as is; the cast holds because this adapter only hands out
        // HistorySlotView rows.
        HistorySlotView slot = (HistorySlotView) convertView;

        if (slot == null) {
            slot = new HistorySlotView(getContext());
        }
        slot.bind(this.itemListener, string);
        slot.setTitle(string);
        slot.setEditing(this.editing);

        return slot;
    }
}
