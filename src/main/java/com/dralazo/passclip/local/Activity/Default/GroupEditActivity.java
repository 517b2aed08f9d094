/*
 * Screen for creating a group or editing one: its name and one of twelve palette colors. onCreate
 * loads the group named by the "group_identify" extra, or starts a new GroupEntry when that extra
 * is null or empty. It then fills the name field and paints and marks the swatches. A swatch click
 * moves the selection mark and mSelectedColor. Save validates the name, copies the input into
 * mGroup and writes it on a worker thread, first through ApiClient and then to GroupDao. mSaving
 * and mSaveError carry the outcome to the indicator's timeout listener, and OK on the success
 * dialog returns RESULT_OK.
 */
package com.dralazo.passclip.local.Activity.Default;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.AppConfig;
import app.store.GroupDao;
import app.store.GroupEntry;

import app.sync.ApiClient;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.IndicatorView;
import com.dralazo.passclip.local.View.PPRTitleBar;

import java.util.HashMap;
import java.util.Map;

public class GroupEditActivity extends Activity implements View.OnClickListener,
		PPRTitleBar.TitleBarListener {
	@SuppressLint("UseSparseArrays")
	private final static HashMap<Integer, String> COLOR_HEX_BY_VIEW_ID = new HashMap<Integer, String>() {
		{	// Group 1
			put(R.id.imageviewColor11, "D70C18");
			put(R.id.imageviewColor12, "EF94AE");
			put(R.id.imageviewColor13, "DB2A8B");
			put(R.id.imageviewColor14, "A53D9B");
			// Group 2
			put(R.id.imageviewColor21, "140075");
			put(R.id.imageviewColor22, "3E8CC7");
			put(R.id.imageviewColor23, "00B050");
			put(R.id.imageviewColor24, "95C036");
			// Group 3
			put(R.id.imageviewColor31, "FF5B00");
			put(R.id.imageviewColor32, "F79E00");
			put(R.id.imageviewColor33, "8C6239");
			put(R.id.imageviewColor34, "372314");
		}
	};

	/**
	 * Focus frame put on the parent LinearLayout of the selected swatch; loaded once in onCreate
	 * and shared by whichever swatch is selected.
	 */
	private Drawable mSelectedBackground;
	private GroupDao mGroupManager;
	private GroupEntry mGroup;
	/**
	 * Hex of the chosen color, without "#". It starts as the group's stored color; onCreate and
	 * onClick call equals on it, so it must not be null.
	 */
	private String mSelectedColor;
	private EditText mGroupNameEdit;
	private IndicatorView mProgressDialog;
	/**
	 * Outcome of the last save: null on success, otherwise the message from ApiClient. It is
	 * written only on the UI thread, before mSaving is cleared.
	 */
	private String mSaveError;
	/**
	 * True from the Save press until the worker's result has been posted back to the UI thread;
	 * while true, the timeout listener leaves the result to that posted runnable.
	 */
	private boolean mSaving;
	
	// click a color should remove the LinearLayout background of previous selected.
	// click a color should draw a check mark on it.
	// click a color should set its selection on.

	// The general purpose of hide keyboard listener(s).

	private final View.OnClickListener mHideKeyboardListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final InputMethodManager inputManager = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (inputManager != null) {
				inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	};

	/**
	 * Consumes Enter on key down so it closes the keyboard rather than reaching the field. Enter
	 * key up and every other key return false and are handled normally.
	 */
	private final View.OnKeyListener mEnterKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_ENTER
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				mHideKeyboardListener.onClick(v);
				return true;
			}
			return false;
		}
	};

	/**
	 * Only an empty field fails. A name of spaces passes. On failure, the error is shown on the
	 * field itself and the caller skips the save.
	 */
	private boolean validateGroupName() {
		boolean groupNameValid = mGroupNameEdit.length() != 0;
		String errMsg;
		if (!groupNameValid) {
			errMsg = getString(R.string.LS_G01_ErrorInputNecessary,
					getString(R.string.LS_CMN_GroupName));
			mGroupNameEdit.setError(errMsg);
		}
		return groupNameValid;
	}

	/**
	 * Runs on the worker thread. The local GroupDao copy is saved only when the remote write
	 * returns null, so a failed upload leaves the local store unchanged.
	 */
	private String saveGroup() {
		ApiClient client = new ApiClient(this);
		String err = client.writeGroup(this.mGroup);
		if (err == null) {
			mGroupManager.save(this.mGroup);
		}
		return err;
	}

	/**
	 * Selection is shown in two places: the focus frame on the parent layout and the check image
	 * on the swatch. Clearing removes both. The swatch's own tinted background is not touched, so
	 * the color stays visible. The view is returned so onCreate can tint it.
	 */
	private ImageView highlightColor(final int viewId, boolean isSelect) {
		LinearLayout layout;
		ImageView image;
		image = (ImageView) findViewById(viewId);
		layout = (LinearLayout) image.getParent();
		if (isSelect) {
			layout.setBackground(mSelectedBackground);
			image.setImageResource(R.drawable.color_selected);
		} else {
			layout.setBackground(null);
			image.setImageBitmap(null);
		}
		return image;
	}

	/**
	 * The name is copied only while the field is enabled. onCreate disables it for groups whose
	 * isVisible() is false, so their stored name is kept. The color is always copied.
	 */
	private void updateGroupFromInput() {
		if (mGroupNameEdit.isEnabled()) {
			mGroup.name = mGroupNameEdit.getText().toString();
		}
		mGroup.color = mSelectedColor;
	}

	/**
	 * Called by the indicator when its timeout ends, and again from the posted save result if that
	 * arrives after the indicator has stopped showing.
	 */
	private final IndicatorView.TimeoutListener mRegisterListener = new IndicatorView.TimeoutListener() {
		@Override
		public void onTimeout() {
			// A save still running shows the result itself when it ends.
			if (mSaving) {
				return;
			}
			mProgressDialog.hide();
			// The result is shown after the indicator's timeout and the save, and the activity
			// closes only after a successful save.
			if (mSaveError == null) {
				String aMessage = getString(R.string.LS_G01_RegisteredGroup,
						mGroup.getDisplayName());
				showMessage(aMessage, mFinishListener);
			} else {
				showMessage(mSaveError, null);
			}
		}
	};

	/**
	 * Used as the OK listener only for the success dialog. RESULT_OK tells the caller to reload
	 * its list.
	 */
	private final DialogInterface.OnClickListener mFinishListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(RESULT_OK);
			finish();
		}
	};

	private void showMessage(String aMessage, DialogInterface.OnClickListener aListener) {
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.showOk(aMessage, aListener);
	}

	@Override
	public void onRightClick() {
		// Closes the keyboard first so the dialogs that follow are not covered by it.
		mHideKeyboardListener.onClick(mGroupNameEdit);

		if (validateGroupName()) {
			updateGroupFromInput();
			// The indicator is started before the save, which runs on a worker thread; its result
			// is handed back to the UI thread, where the indicator's timeout reads mSaveError.
			mSaving = true;
			// The 1000L timeout and the listener are set before the thread starts, so a result
			// cannot arrive before the indicator is running.
			mProgressDialog.show(1000L, mRegisterListener);
			new Thread(new Runnable() {
				@Override
				public void run() {
					final String error = saveGroup();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mSaveError = error;
							mSaving = false;
							// The timeout has passed already: the result is shown now.
							if (!mProgressDialog.isShowing()) {
								mRegisterListener.onTimeout();
							}
						}
					});
				}
			}).start();
		}
	}

	@Override
	public void onLeftClick() {
		finish();
	}

	@Override
	public void onClick(View v) {
		// A single pass over the map finds both the view of the previous color and the color of
		// the clicked view. Example: previous "00B050" gives currentView = imageviewColor23, and a
		// click on imageviewColor31 sets mSelectedColor to "FF5B00".
		String currentColor = mSelectedColor;
		int currentView = 0;
		int clickedView = v.getId();
		for (Map.Entry<Integer, String> entry : COLOR_HEX_BY_VIEW_ID.entrySet()) {
			int itemViewId = entry.getKey().intValue();
			String itemColor = entry.getValue();
			if (currentColor.equals(itemColor)) {
				currentView = itemViewId;
			}
			if (clickedView == itemViewId) {
				mSelectedColor = itemColor;
			}
		}
		// currentView stays 0 when the previous color is not in the palette, and then nothing is
		// cleared. Clicking the already selected swatch clears it and sets it again, so it ends
		// selected.
		if (currentView != 0) {
			highlightColor(currentView, false);
		}
		highlightColor(clickedView, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialised before the DAO and views are used.
		AppConfig.init(this.getApplicationContext());
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.setContentView(R.layout.activity_group_edit);

		this.mGroupManager = new GroupDao(this);

		Intent intent = getIntent();
		String identify = intent.getStringExtra("group_identify");
		int titleResId;
		// An empty extra (as GroupListActivity sends for a new group) and a missing one both mean
		// register mode.
		if (identify == null || identify.length() <= 0) {
			mGroup = new GroupEntry();
			titleResId = R.string.LS_G01_TitleRegister;
		} else {
			mGroup = this.mGroupManager.findById(identify);
			titleResId = R.string.LS_G01_TitleEdit;
		}
		PPRTitleBar titleBar = (PPRTitleBar) findViewById(R.id.title_bar);
		String title = getString(titleResId);
		titleBar.setOnTitleBarListener(this);
		titleBar.setTitle(title);
		titleBar.setButtonLeft(R.drawable.navigation_back);
		titleBar.setButtonRight(getString(R.string.LS_CMN_Save));

		this.mGroupNameEdit = ((EditText) findViewById(R.id.editGroupName));

		mProgressDialog = new IndicatorView(this);
		mProgressDialog.setMessage(R.string.LS_G01_RegisteringGroup);

		((LinearLayout) findViewById(R.id.linearMain))
				.setOnClickListener(mHideKeyboardListener);

		mGroupNameEdit.setText(mGroup.getDisplayName());
		mGroupNameEdit.setHint(getString(R.string.LS_G01_InputNecessary,
				getString(R.string.LS_CMN_GroupName)));
		mGroupNameEdit.setHintTextColor(getResources().getColor(
				R.color.LightGray));
		// Pointing next-focus-down at itself keeps focus in the single field.
		mGroupNameEdit.setNextFocusDownId(mGroupNameEdit.getId());
		mGroupNameEdit.setOnKeyListener(mEnterKeyListener);

		boolean visible = mGroup.isVisible();
		// Groups that are not visible keep their name; only their color can change.
		mGroupNameEdit.setEnabled(visible);

		mSelectedBackground = getResources().getDrawable(
				R.drawable.group_color_focus);
		mSelectedColor = mGroup.color;
		// Paint each color view and mark the selected one
		for (Map.Entry<Integer, String> item : COLOR_HEX_BY_VIEW_ID.entrySet()) {
			int colorViewId = item.getKey().intValue();
			String colorHex = item.getValue();
			// If the stored color is not in the map, no swatch is marked.
			boolean isColorActive = mSelectedColor.equals(colorHex);
			ImageView colorView = highlightColor(colorViewId, isColorActive);
			// Each swatch background must be a GradientDrawable; it is tinted with the mapped hex
			// color, on its own copy so the swatches do not share one color.
			GradientDrawable background = (GradientDrawable) colorView
					.getBackground().mutate();
			background.setColor(Color.parseColor("#" + colorHex));
			colorView.setBackground(background);
			colorView.setOnClickListener(this);
		}
	}
}
