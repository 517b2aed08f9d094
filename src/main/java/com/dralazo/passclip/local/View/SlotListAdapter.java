/*
 * Adapts a list of app summaries into slot rows, picking a cell layout per item. Only the default
 * layout is filled with title, icons, group color, image and checked state. Selection lives in
 * selectedItems; a slot callback on each default row updates it and reports the item's adapter
 * position to an optional listener. setEditing switches edit mode and clears the selection, and
 * rows pick up the mode on their next getView.
 */
package com.dralazo.passclip.local.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.store.AppRecord;
import app.store.AppSummary;
import app.store.GroupDao;
import app.sync.ImageCache;

import com.dralazo.passclip.local.R;

import java.util.ArrayList;

public class SlotListAdapter extends ArrayAdapter<AppSummary> {
  public interface SelectionListener {
    void onSelectionChanged(SlotListAdapter adapter, int row, View view, boolean check);
  }

  private SelectionListener selectionListener;
  /**
   * Resolved once when the adapter is built and applied to every default row.
   */
  private final int backgroundColor = getContext().getResources().getColor(R.color.White);
  /**
   * Queried for each default row to color it by the item's group.
   */
  private final GroupDao groupDao = new GroupDao(getContext());
  private boolean editing = false;
  private View.OnTouchListener moveTouchListener;
  private final PPRSlotView.SlotCallback slotListener =
      new PPRSlotView.SlotCallback() {
        @Override
        public void onSlotChecked(PPRSlotView view, Object tag, boolean check) {
          AppSummary appSummary = (AppSummary)tag;

          // Removing and then re-adding keeps each summary in the list at most once. Re-checking
          // moves an item to the end; unchecking only removes it.
          int row = selectedItems.indexOf(appSummary);
          if (row != -1) {
            selectedItems.remove(appSummary);
          }
          if (check) {
            selectedItems.add(appSummary);
          }
          if (selectionListener != null) {
            // row is reused to carry the item's adapter position, not its index in selectedItems.
            row = getPosition(appSummary);
            selectionListener.onSelectionChanged(SlotListAdapter.this, row, view, check);
          }
          return;
        }
      };

  private final ArrayList<AppSummary> selectedItems = new ArrayList<AppSummary>();

  public SlotListAdapter(Context context, ArrayList<AppSummary> items) {
    super(context, 0, items);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // The invalid layout is the fallback in three cases: a null item, an unknown row type, or a
    // default slot lacking a valid type code, slot id or title.
    int layoutId = R.layout.listcell_slot_invalid;
    AppSummary appSummary = getItem(position);
    if (appSummary != null) {
      // slot type: 0 = default, 1 = signup, 2 = personal
      switch (appSummary.rowType) {
        case 1:
          layoutId = R.layout.listcell_slot_signup;
          break;
        case 2:
          layoutId = R.layout.listcell_slot_personal;
          break;
        case 0:
          if (AppRecord.AppType.Invalid != AppRecord.parseAppType(appSummary.type) &&
              appSummary.id != null &&
              !appSummary.id.isEmpty()) {
            String title = appSummary.name;
            if (!title.isEmpty()) {
              layoutId = R.layout.listcell_slot_default;
            }
          }
          break;
      }
    }

    PPRSlotView slotView = (PPRSlotView)convertView;
    // convertView is reused only when its layout matches. Otherwise a new view is built, so a cell
    // of one layout is never refilled as another.
    if (slotView == null || slotView.getLayoutId() != layoutId) {
      slotView = new PPRSlotView(getContext());
      slotView.setLayoutId(layoutId);
    }

    if (layoutId == R.layout.listcell_slot_default) {
      // The callback is detached here and reattached with this item last, so the setters in
      // between run with no callback bound.
      slotView.setCallback(null, null);

      slotView.setMoveOnTouchListener(moveTouchListener);
      slotView.setTitle(appSummary.name);
      boolean isFavorite = appSummary.favorite != 0;
      boolean hasMemo = !appSummary.memo.isEmpty();
      boolean hasMembercard = !appSummary.membercardUrl.isEmpty();
      // The notice indicator is set when the flag equals "0".
      boolean isNotice = appSummary.noticeDate.equals("0");
      slotView.setIconVisibility(isFavorite, hasMemo, hasMembercard, isNotice);
      slotView.setColor(groupDao.findById(appSummary.groupIdentify).getColor());
      slotView.setBackgroudColor(backgroundColor);
      Bitmap bitmap = (appSummary.image == null || appSummary.image.isEmpty()) ? null
                            : ImageCache.loadBitmap(appSummary.image);
      slotView.setImage(bitmap);

      slotView.setEditing(editing);
      // Checked state is read from selectedItems rather than from the view, so it follows the item
      // when rows are recycled.
      slotView.setChecked(selectedItems.indexOf(appSummary) != -1);
      slotView.setCallback(slotListener, appSummary);
    }

    return slotView;
  }

  /**
   * Returns the live list, so a caller's changes alter the adapter's selection.
   */
  public ArrayList<AppSummary> getSelectedItems() { return selectedItems; }

  public void setEditing(boolean edit) {
    editing = edit;
    // Entering or leaving edit mode starts from an empty selection, and the selection listener is
    // not told.
    selectedItems.clear();
    return;
  }

  public void setMoveTouchListener(View.OnTouchListener listener) { moveTouchListener = listener; }

  public void setSelectionListener(SelectionListener listener) {
    selectionListener = listener;
    return;
  }
}
