/*
 * Lists the groups from GroupDao and lets the user pick one, add one, reorder them or edit and
 * delete them. Outside edit mode, a tap stores the group's identify as the list group in
 * SettingStore and finishes with RESULT_OK. The right title button opens GroupEditActivity for a
 * new group (request 6001). Toolbar button 4 enters edit mode, where rows can be dragged and
 * selected. Done commits the order through SyncController, while Cancel or Back asks to confirm
 * and then reloads the list, dropping any moves. The item click listener is detached during edits
 * and dialogs and reattached after OK, on layout changes and on resume.
 */
package com.dralazo.passclip.local.Activity.Default;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import app.AppConfig;
import app.store.AppRepository;
import app.store.GroupDao;
import app.store.GroupEntry;
import app.store.SettingStore;

import app.sync.ApiClient;
import app.sync.SyncController;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.PPREditableListView;
import com.dralazo.passclip.local.View.PPRTitleBar;
import com.dralazo.passclip.local.View.PPRToolBar;
import com.dralazo.passclip.local.View.SlotAdapter;

import java.util.ArrayList;

public class GroupListActivity extends Activity implements
		AdapterView.OnItemClickListener, 
		PPRTitleBar.TitleBarListener,
		PPRToolBar.ToolBarListener,
		View.OnLayoutChangeListener {
	
	private PPRTitleBar mTitleBar;
	private PPRToolBar mToolBar;
	private PPREditableListView mListView;

	private SettingStore mGroupSettings;

	private GroupDao mGroupManager;

	/**
	 * Each button array is paired by index with its icon array; setEditMode swaps the two pairs in
	 * and out of the toolbar.
	 */
	private static final PPRToolBar.ToolButton DEFAULT_TOOLBAR_BUTTONS[] = {
			PPRToolBar.ToolButton.NO_1,
			PPRToolBar.ToolButton.NO_2,
			PPRToolBar.ToolButton.NO_3,
			PPRToolBar.ToolButton.NO_4 };
	private static final int DEFAULT_TOOLBAR_ICONS[] = {
			0,
			R.drawable.toolbar_favorite,
			0,
			R.drawable.toolbar_action };
	private static final PPRToolBar.ToolButton EDIT_TOOLBAR_BUTTONS[] = {
			PPRToolBar.ToolButton.NO_1,
			PPRToolBar.ToolButton.NO_2,
			PPRToolBar.ToolButton.NO_3,
			PPRToolBar.ToolButton.NO_4 };
	private static final int EDIT_TOOLBAR_ICONS[] = {
			R.drawable.toolbar_edit,
			0,
			0,
			R.drawable.toolbar_trashbox };

	private ArrayList<GroupEntry> getGroupList() {
		return mGroupManager.findAll();
	}
	
	private SlotAdapter mGroupAdapter;
	
	/**
	 * True while rows can be dragged and selected. It is set only at the end of setEditMode, after
	 * a Done save has succeeded.
	 */
	private boolean mEditMode = false;
	
	/**
	 * Recomputes the toolbar after every selection change. Indexes match EDIT_TOOLBAR_BUTTONS: 0
	 * is edit, 3 is delete, and 1 and 2 stay off.
	 */
	private final SlotAdapter.SlotSelectionListener mEditStateListener = new SlotAdapter.SlotSelectionListener() {
		@Override
		public void onSlotSelected(SlotAdapter adapter, int position, View slotView, boolean selected) {
			// Update tool button state
			final ArrayList<GroupEntry> selectedItems = mGroupAdapter.getSelectedItems();
			final boolean[] enables = new boolean[4];
			enables[1] = false;
			enables[2] = false;
			// Enable edit only when one group is selected
			enables[0] = selectedItems.size() == 1;
			// Enable delete only when one or more than one group is selected, and all selected groups are empty
			enables[3] = selectedItems.size() > 0;
			if (enables[0]) {
				// Edit needs exactly one selected group, and that group must also report
				// isLocked().
				enables[0] = selectedItems.get(0).isLocked();
			}
			if (enables[3]) {
				AppRepository repo = new AppRepository(GroupListActivity.this);
				for (GroupEntry group : selectedItems) {
					// Delete needs every selected group to hold no entries in AppRepository and to
					// report isFavorite(). Example: two selected groups where one holds 3 entries
					// disable delete.
					if (repo.countByGroup(group.identify) > 0 ||
							!group.isFavorite()) {
						enables[3] = false;
						break;
					}
				}
			}
			mToolBar.setButtonsEnabled(EDIT_TOOLBAR_BUTTONS, enables);
		}
	};
	
	/**
	 * Reorders the adapter while dragging. The order is saved only when Done calls saveGroupOrder.
	 */
	private final PPREditableListView.EditDragListener mDragListener = new PPREditableListView.EditDragListener() {
		/**
		 * Moves data in the adapter referenced by mListView.
		 */
		@Override
		public int onDragMove(int startIndex, int currentIndex) {
			// A move applies at once and returns the new index, which becomes the start of the
			// next move. Example: a drag from 2 to 0 removes the row at 2, inserts it at 0 and
			// returns 0. Negative or equal indexes change nothing and return startIndex.
			if (0 <= startIndex && 0 <= currentIndex && startIndex != currentIndex) {
				GroupEntry item = mGroupAdapter.getItem(startIndex);
				// To move an item, remove it from list and then insert it.
				mGroupAdapter.remove(item);
				mGroupAdapter.insert(item, currentIndex);
				mListView.invalidateViews();
				return currentIndex;
			}
			return startIndex;
		}
		@Override
		public boolean onDragEnd(int startIndex, int currentIndex) {
			return false;
		}
		@Override
		public int onDragStart(int startIndex) {
			return startIndex;
		}
	};
	
	// The dialog listeners

	private final DialogInterface.OnClickListener mDeleteListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String gp = mGroupSettings.getListGpIdentify();
			final ArrayList<GroupEntry> selectedItems = mGroupAdapter.getSelectedItems();
			String message = null;
			for (GroupEntry group : selectedItems) {
				message = deleteGroup(group.identify);
				if (message != null)
					break;
				// If the deleted group was the stored list group, the stored value falls back to
				// "All".
				if (gp.equals(group.identify)) {
					mGroupSettings.setListGpIdentify("All");
					// Main Activity have to refresh its list
					setResult(RESULT_OK);
				}
			}
			if (message == null)
				message = getString(R.string.LS_GRP_DeleteFinish);
			// Refresh anyway
			refreshList();
			showMessageDialog(message, null);
		}
	};
	
	/**
	 * Reloads from the DAO, which drops unsaved drag moves and leaves edit mode.
	 */
	private final DialogInterface.OnClickListener mCancelEditListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			refreshList();
		}
	};
	
	/**
	 * Also serves as the No button of every confirm dialog, so any dismissal of a dialog makes
	 * rows clickable again.
	 */
	private final DialogInterface.OnClickListener mOkListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// reenable item click for select/edit a group only after OK button has pressed.
	    	enableItemClick();
		}
	};

	/**
	 * The server delete comes first. The local row is removed only when the server returns no
	 * message, and the message is returned to the caller.
	 */
	private String deleteGroup(String group) {
		String message;
		ApiClient client = new ApiClient(this);
		message = client.deleteGroup(group);
		if (message == null) {
			mGroupManager.deleteById(group);
		}
		return message;
	}

	/**
	 * Return the edit envrionment back to its initial state.
	 */
	private void refreshList() {
		// The adapter is created once, on the first call from onCreate; later calls replace its
		// contents in place.
		ArrayList<GroupEntry> groupList = getGroupList();
    	// Update adapter and its data list.
    	if (mGroupAdapter == null) {
    		// Create adapter if it is not created.
    		mGroupAdapter = new SlotAdapter(this, groupList);
        	mGroupAdapter.setSelectionListener(mEditStateListener);
        	mGroupAdapter.setMoveOnTouchListener(mListView);
        	mListView.setAdapter(mGroupAdapter);
    	} else {
    		mGroupAdapter.clear();
    		mGroupAdapter.addAll(groupList);
    	}
    	// isDone is false here, so leaving edit mode never saves the order.
    	setEditMode(false, false);
    	// This undoes the click enabling done by setEditMode; the click is attached again by
    	// onLayoutChange, onResume or an OK button.
    	disableItemClick();
	}
	
	/**
	 * Commit the new group order.
	 */
	private boolean saveGroupOrder() {
		String aMessage;
		// Copies the adapter's current order, including drag moves, into a new list for
		// SyncController. An error is shown and false is returned, so setEditMode keeps edit mode
		// open.
		final int count = mGroupAdapter.getCount();
		final ArrayList<GroupEntry> newGroupList = new ArrayList<GroupEntry>();
		for (int index = 0; index < count; index++) {
			newGroupList.add(mGroupAdapter.getItem(index));
		}
		aMessage = new SyncController(this, null).updateGroupOrder(newGroupList);
		if (aMessage != null) {
        	showMessageDialog(aMessage, null);
		} else {
			return true;
		}
		return false;
	}
	
	/**
	 * Change edit mode.
	 * 
	 * @param isEditEnter
	 *            true if edit mode, false otherwise.
	 * @param isDone
	 *            true when the Done button has been pressed.
	 */
	private void setEditMode(boolean isEditEnter, boolean isDone) {
		boolean ok = true;
		// A save is attempted only for Done while edit mode is active; entering edit mode and
		// Cancel skip it.
		if (!isEditEnter && isDone && mEditMode) {
			ok = saveGroupOrder();
		}
		// When the save fails, nothing below runs: the bars, listeners and mEditMode stay in edit
		// mode.
		if (ok) {
			if (isEditEnter) {
				disableItemClick();
				mListView.setOnEditDragListener(mDragListener);
				mTitleBar.setButtonLeft((getString(R.string.LS_CMN_Cancel)));
				mTitleBar.setButtonRight((getString(R.string.LS_CMN_Done)));
				mToolBar.setButtonImages(EDIT_TOOLBAR_BUTTONS, EDIT_TOOLBAR_ICONS);
				mToolBar.resetButtons();
			} else {
	        	enableItemClick();
				mListView.setOnEditDragListener(null);
				mTitleBar.setButtonLeft(R.drawable.navigation_back);
				mTitleBar.setButtonRight(R.drawable.navigation_newgp);
				mToolBar.setButtonImages(DEFAULT_TOOLBAR_BUTTONS, DEFAULT_TOOLBAR_ICONS);
			}
			mListView.setEditing(isEditEnter);
			mGroupAdapter.setEditing(isEditEnter);
			// Redraws the rows so they pick up the new editing state.
			mGroupAdapter.notifyDataSetChanged();
			mEditMode = isEditEnter;
		}
	}

	/**
	 * Enable onItemClick() so that a group can be selected.
	 */
	private void enableItemClick() {
		mListView.setOnItemClickListener(this);
	}

    /**
     * Show a confirm dialog.
     * @param message displayed message.
     * @param yesListener callback when Yes button has pressed.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener) {
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.showYesNo(message, yesListener, mOkListener);
    }
	
    /**
     * Show a message dialog.
     * @param message displayed message.
     * @param okListener callback when Ok button has pressed.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener okListener) {
		ConfirmDialog dialog = new ConfirmDialog(this);
		// A null okListener falls back to mOkListener so item clicks come back.
		dialog.showOk(message, okListener!=null?okListener:mOkListener);
    }

    /**
     * Disable onItemClick() during operation edit.
     */
    private void disableItemClick() {
    	mListView.setOnItemClickListener(null);
    }

	@Override
	public void onRightClick() {
		if (mEditMode) {
			// Done button
			setEditMode(false, true);
		} else {
			// Navigation button
			Intent groupEditIntent = new Intent(this, GroupEditActivity.class);
			// The empty identify makes GroupEditActivity start a new group.
			groupEditIntent.putExtra("group_identify", "");
			startActivityForResult(groupEditIntent, 6001);
		}
	}

	@Override
	public void onToolClick(PPRToolBar.ToolButton button) {
		if (mEditMode) {
			String aMessage;
			switch (button) {	
			case NO_1:
				// get(0) relies on button 1 being enabled only when exactly one group is selected;
				// isLocked() is checked again before opening the editor.
				final GroupEntry group = mGroupAdapter.getSelectedItems().get(0);
				if (group.isLocked()) {
					Intent groupEditIntent = new Intent(this, GroupEditActivity.class);
					groupEditIntent.putExtra("group_identify", group.identify);
					startActivityForResult(groupEditIntent, 6002);
				} else {
					aMessage = getString(R.string.LS_GRP_CantEdit);
					showConfirmDialog(aMessage, null);
				}
				break;
			case NO_4:
            	aMessage = getString(R.string.LS_GRP_Delete);
            	showConfirmDialog(aMessage, mDeleteListener);
				break;
			default:
				break;
			}
		} else {
			switch (button) {
			case NO_1:
				break;
			case NO_2:
				// Stores the "Favorite" list choice and returns at once, like a row tap.
				mGroupSettings.setListGpIdentify("Favorite");
				setResult(RESULT_OK);
				finish();
				break;
			case NO_3:
				break;
			case NO_4:
				setEditMode(true, false);
				break;
			}
		}
	}

	@Override
	public void onLeftClick() {
		if (mEditMode) {
			showConfirmDialog(getString(R.string.LS_LST_ConfirmBack), mCancelEditListener);
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 6001:
			if (resultCode == RESULT_OK) {
				refreshList();
			}
			break;
		case 6002:
			// After an edit the caller is also sent RESULT_OK; after a new group only this list is
			// reloaded.
			if (resultCode == RESULT_OK) {
				refreshList();
				setResult(RESULT_OK);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.init(this.getApplicationContext());
		setContentView(R.layout.activity_list_group);
		
        // The title bar, toolbar, DAO and list view must all exist before refreshList, which uses
        // each of them.
        mTitleBar = (PPRTitleBar) findViewById(R.id.title_bar);
        mTitleBar.setTitle(getString(R.string.LS_GRP_Title));
        mTitleBar.setOnTitleBarListener(this);
        mToolBar = (PPRToolBar) findViewById(R.id.tool_bar);
        mToolBar.setOnToolBarListener(this);

        mGroupSettings = new SettingStore(this);
		mGroupManager = new GroupDao(this);

        mListView = (PPREditableListView) findViewById(R.id.listViewDefault);
        refreshList();
        
        mListView.addOnLayoutChangeListener(this);
	}

	/**
	 * Store the clicked group as the selected list group and close.
	 */
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// Detaching first means a second tap during finish() does not run again.
    	disableItemClick();
    	GroupEntry group = mGroupAdapter.getItem(position);
    	if (group != null) {
    		mGroupSettings.setListGpIdentify(group.identify);
    	}
    	setResult(RESULT_OK);
    	finish();
    }
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            	// Back in edit mode asks the same question as the left title button; outside edit
            	// mode the default handling runs.
            	if (mEditMode) {
	            	String aMessage = getString(R.string.LS_LST_ConfirmBack);
	            	showConfirmDialog(aMessage, mCancelEditListener);	
	                return true;
            	}
        }
        return super.onKeyDown(keyCode, event);
    }
    
	@Override
	public void onLayoutChange(View v, int left, int top, int right,
			int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Reattaches item clicks after every layout pass, which also undoes the detach done by
		// refreshList.
		enableItemClick();
	}
	
	@Override
	protected void onResume() {
		enableItemClick();
		super.onResume();
	}
}
