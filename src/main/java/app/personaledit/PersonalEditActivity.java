/*
 * Edits the stored personal info and saves it. Two static tables bind each field key from
 * PersonalInfo.getFieldLabels to a label string and an item view, and onCreate fills those views
 * from the loaded profile. Save copies the form into the profile and calls PersonalInfo.save. The
 * outcome is shown only when the progress indicator's timeout ends: success finishes with
 * RESULT_OK, while an error message keeps the form open. Back compares the form with a freshly
 * loaded profile and asks before discarding changes.
 */
package app.personaledit;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Switch;

import app.AppConfig;
import app.store.PersonalInfo;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.IndicatorView;
import com.dralazo.passclip.local.View.PPRPersonalItemView;
import com.dralazo.passclip.local.View.PPRTitleBar;

import java.util.HashMap;
import java.util.Map;

public class PersonalEditActivity extends Activity implements PPRTitleBar.TitleBarListener {

	// ================================
	// 内部型
	// ================================
	private static class FieldBinding {
		/**
		 * String resource for the field's label.
		 */
		final int titleRes;
		/**
		 * Id of the PPRPersonalItemView that shows the field.
		 */
		final int viewId;

		public FieldBinding(int titleRes,
		                    int viewId) {
			this.titleRes = titleRes;
			this.viewId = viewId;
		}

		static FieldBinding create(int titleRes,
		                           int viewId) {
			return new FieldBinding(titleRes, viewId);
		}
	}

	// ================================
	// メンバー変数
	// ================================
	private IndicatorView progressDialog;
	/**
	 * Profile loaded in onCreate; saveFormToProfile writes the form into it before saving.
	 */
	private PersonalInfo profile;
	private Switch slotSwitch;
	/**
	 * Result of PersonalInfo.save, read when the indicator times out: null on success, otherwise
	 * the message to show.
	 */
	private String pendingMessage;

	// ================================
	// フィールドテーブル
	// ================================
	private static final HashMap<Integer, Integer> resourceIdMap = new HashMap<Integer, Integer>() {
		{
			// Maps a label string resource to an item view id. fieldMap looks views up by label,
			// so every label from PersonalInfo.getFieldLabels needs an entry here.
			put(R.string.LS_PE1_Name11, R.id.itemName11);
			put(R.string.LS_PE1_Name12, R.id.itemName12);
			put(R.string.LS_PE1_Name21, R.id.itemName21);
			put(R.string.LS_PE1_Name22, R.id.itemName22);
			put(R.string.LS_PE1_Gender, R.id.itemGender);
			put(R.string.LS_PE1_PostCode, R.id.itemPostCode);
			put(R.string.LS_PE1_State, R.id.itemState);
			put(R.string.LS_PE1_Town, R.id.itemTown);
			put(R.string.LS_PE1_Address1, R.id.itemAddress1);
			put(R.string.LS_PE1_Address2, R.id.itemAddress2);
			put(R.string.LS_PE1_Building, R.id.itemBuilding);
			put(R.string.LS_PE1_Country, R.id.itemCountry);
			put(R.string.LS_PE1_Telephone, R.id.itemTelephone);
			put(R.string.LS_PE1_Mobile, R.id.itemMobile);
		}
	};
	/**
	 * Built during class initialization after resourceIdMap, which is declared first. Example: a
	 * key whose label is LS_PE1_Telephone binds to R.id.itemTelephone. A label missing from
	 * resourceIdMap makes get return null, and unboxing that to int throws while the class
	 * initializes.
	 */
	private static final HashMap<String, FieldBinding> fieldMap = new HashMap<String, FieldBinding>() {
		{
			for (Map.Entry<String, Integer> field : PersonalInfo.getFieldLabels().entrySet()) {
				put(field.getKey(),
						FieldBinding.create(field.getValue(), resourceIdMap.get(field.getValue())));
			}
		}
	};

	// ================================
	// ユーザーインタフェースブリッジ
	// ================================
	private final View.OnClickListener hideKeyboardListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Tapping the empty area of the main layout closes the soft keyboard; a null manager
			// is skipped.
			InputMethodManager imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
			if (imm != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	};

	private final IndicatorView.TimeoutListener progressListener = new IndicatorView.TimeoutListener() {
		@Override
		public void onTimeout() {
			// A null pendingMessage shows the finished text, and OK on it finishes with RESULT_OK.
			// Otherwise the message is shown with no listener and the form stays open.
			progressDialog.hide();
			if (pendingMessage == null) {
				String message = getString(R.string.LS_PE1_Finished);
				showMessageDialog(message, finishWithOkListener);
			} else {
				showMessageDialog(pendingMessage, null);
			}
		}
	};

	private final DialogInterface.OnClickListener finishWithOkListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(RESULT_OK);
			finish();
		}
	};

	private final DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};

	// ================================
	// ユーザーインタフェース
	// ================================
	// 戻るボタンの処理
	@Override
	public void onLeftClick() {
		// With unsaved changes, OK on the confirmation finishes and discards them; without changes
		// the screen closes at once.
		if (hasChanges()) {
			showConfirmDialog(getString(R.string.LS_E03_ConfirmBack), finishListener);
		} else {
			finish();
		}
	}

	// 保存ボタンの処理
	@Override
	public void onRightClick() {
		// The form values go into profile first. The indicator is shown before saving, and its
		// timeout later reports pendingMessage.
		saveFormToProfile();
		progressDialog.show(1000, progressListener);
		pendingMessage = PersonalInfo.save(this, profile);
	}

	// ================================
	// アクティビティのライフサイクル
	// ================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.init(getApplicationContext());
		// Keeps the soft keyboard closed when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_personal_edit01);
		// タイトルバー
		PPRTitleBar titleBar = (PPRTitleBar) findViewById(R.id.title_bar);
		titleBar.setOnTitleBarListener(this);
		titleBar.setTitle(getString(R.string.LS_PE1_Title));
		titleBar.setButtonLeft(R.drawable.navigation_back);
		titleBar.setButtonRight(getString(R.string.LS_CMN_Save));
		// フォームコントロール
		profile = PersonalInfo.load(this);
		progressDialog = new IndicatorView(this);
		progressDialog.setMessage(R.string.LS_PE1_Sending);
		LinearLayout viewMain = (LinearLayout) findViewById(R.id.linearMain);
		viewMain.setOnClickListener(hideKeyboardListener);
		// フィールド
		slotSwitch = ((Switch) findViewById(R.id.switchSlotOn));
		// slotOn holds "1" for on; any other value leaves the switch off.
		slotSwitch.setChecked(profile.slotOn.equals("1"));

		// Each bound view is tagged with its field key, given its title, filled from the profile
		// and made visible.
		for (Map.Entry<String, FieldBinding> fieldEntry : fieldMap.entrySet()) {
			FieldBinding binding = fieldEntry.getValue();
			PPRPersonalItemView itemView = (PPRPersonalItemView) findViewById(binding.viewId);
			itemView.setTag(fieldEntry.getKey());
			itemView.setTitle(binding.titleRes);
			itemView.setText(profile.getValue(fieldEntry.getKey()));
			itemView.setVisibility(View.VISIBLE);
		}
	}

	// ================================
	// ヘルパーメソッド
	// ================================
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener okListener) {
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.showConfirm(message, okListener);
	}

	private void showMessageDialog(String message,
	                               DialogInterface.OnClickListener okListener) {
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.showOk(message, okListener);
	}

	private void saveFormToProfile() {
		// Stored as "1" or "0", matching the checks in onCreate and hasChanges.
		profile.slotOn = String.valueOf(slotSwitch.isChecked() ? 1 : 0);
		for (Map.Entry<String, FieldBinding> fieldEntry : fieldMap.entrySet()) {
			PPRPersonalItemView itemView = (PPRPersonalItemView) findViewById(fieldEntry.getValue().viewId);
			// Every bound field is copied, whether it changed or not.
			String newValue = itemView.getText();
			profile.setValue(fieldEntry.getKey(), newValue);
		}
	}

	private boolean hasChanges() {
		// Compares against a freshly loaded stored profile rather than the profile field, because
		// onRightClick writes the form into that field before saving.
		PersonalInfo original = PersonalInfo.load(this);
		// A switch difference alone is enough. The field loop runs only when the switch matches
		// and stops at the first differing value.
		boolean fieldChanged = (slotSwitch.isChecked() != original.slotOn.equals("1"));
		if (!fieldChanged) {
			for (Map.Entry<String, FieldBinding> fieldEntry : fieldMap.entrySet()) {
				PPRPersonalItemView itemView = (PPRPersonalItemView) findViewById(fieldEntry
						.getValue().viewId);
				String oldValue = original.getValue(fieldEntry.getKey());
				String newValue = itemView.getText();
				if (!oldValue.equals(newValue)) {
					fieldChanged = true;
					break;
				}
			}
		}
		return fieldChanged;
	}
}
