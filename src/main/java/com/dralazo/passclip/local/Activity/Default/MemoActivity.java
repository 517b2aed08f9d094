/*
 * Lets the user view, edit, save or clear the memo of one stored app record, found by the "app_id"
 * intent extra. onCreate loads the record with AppRecord.findApp, fills the fields and only then
 * attaches memoWatcher, which keeps the title bar's save button and the delete tool button in step
 * with the field and the stored memo. Saving and deleting both go through saveMemo, and on success
 * a message dialog closes the screen with RESULT_OK. Leaving by the title bar or the hardware back
 * key asks for confirmation only when the field text differs from entry.memo.
 */
package com.dralazo.passclip.local.Activity.Default;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.store.AppRecord;
import app.AppConfig;
import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.PPRTitleBar;
import com.dralazo.passclip.local.View.PPRToolBar;

public class MemoActivity extends Activity implements PPRTitleBar.TitleBarListener, PPRToolBar.ToolBarListener {
    /**
     * Record loaded in onCreate; every handler reads entry.memo as the stored value, so it assumes
     * a record with a non-null memo was found.
     */
    private AppRecord entry;
    private TextView appNameView;
    private EditText memoEdit;
    private PPRTitleBar titleBar;
    private PPRToolBar toolBar;

    /**
     * Writes the memo into the loaded record and persists it; the result is null on success and
     * otherwise an error message to show, and the record then keeps the stored memo.
     */
    private String saveMemo(String memo) {
        String stored = entry.memo;
        entry.memo = memo;
        String error = AppRecord.saveApp(this, entry);
        if (error != null) {
            // The rollback matters because the watcher and back handlers treat entry.memo as what
            // is stored; keeping an unsaved value would make a failed edit look saved.
            entry.memo = stored;
        }
        return error;
    }

    /**
     * Each call builds a new ConfirmDialog; the listener is attached to its confirm choice.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
        new ConfirmDialog(this).showConfirm(message, listener);
    }

    private void showMessageDialog(String message, DialogInterface.OnClickListener listener) {
        new ConfirmDialog(this).showOk(message, listener);
    }

    /**
     * Enables the save button when the memo field differs from the stored
     * value, and the delete button when a memo is stored.
     */
    private final TextWatcher memoWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            // Save follows "field differs from stored", delete follows "a memo is stored",
            // regardless of the field. Example: stored "abc", field "abcd" gives save on, delete
            // on; stored "", field "x" gives save on, delete off.
            if (!entry.memo.equals(memoEdit.getText().toString())) {
                if (entry.memo.isEmpty()) {
                    titleBar.setEnabledRight(true);
                    toolBar.setButtonEnabled(PPRToolBar.ToolButton.NO_1, false);
                } else {
                    titleBar.setEnabledRight(true);
                    toolBar.setButtonEnabled(PPRToolBar.ToolButton.NO_1, true);
                }
            } else {
                if (entry.memo.isEmpty()) {
                    titleBar.setEnabledRight(false);
                    toolBar.setButtonEnabled(PPRToolBar.ToolButton.NO_1, false);
                } else {
                    titleBar.setEnabledRight(false);
                    toolBar.setButtonEnabled(PPRToolBar.ToolButton.NO_1, true);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // No implementation needed
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // No implementation needed
        }
    };

    /**
     * Attached to the main layout in onCreate, so tapping the background hides the soft keyboard.
     */
    private final View.OnClickListener hideKeyboardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    };

    private final DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Deleting is saving an empty memo, so it gets saveMemo's rollback; on failure the
            // error dialog has no listener and the screen stays open.
            String error = saveMemo("");
            String message;

            if (error == null) {
                message = getString(R.string.LS_MM1_DeleteFinish);
                showMessageDialog(message, closeOkListener);
            } else {
                message = error;
                showMessageDialog(message, null);
            }
        }
    };

    private final DialogInterface.OnClickListener closeOkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // RESULT_OK tells the caller the record changed; closeListener finishes without a
            // result, which leaves the Activity default of RESULT_CANCELED.
            setResult(RESULT_OK);
            finish();
        }
    };

    private final DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    @Override
    public void onLeftClick() {
        // Confirmation is needed only when the field differs from the stored memo; otherwise the
        // screen closes at once.
        if (!entry.memo.equals(memoEdit.getText().toString())) {
            showConfirmDialog(getString(R.string.LS_MM1_ConfirmBack), closeListener);
        } else {
            finish();
        }
    }

    @Override
    public void onRightClick() {
        String error = saveMemo(memoEdit.getText().toString());
        String message;

        if (error == null) {
            message = getString(R.string.LS_MM1_SaveFinish);
            showMessageDialog(message, closeOkListener);
        } else {
            message = error;
            showMessageDialog(message, null);
        }
    }

    @Override
    public void onToolClick(PPRToolBar.ToolButton button) {
        // The pressed button is not checked; only NO_1 is configured on this toolbar.
        String message = getString(R.string.LS_MM1_Delete);
        showConfirmDialog(message, deleteListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.init(this.getApplicationContext());

        // Keep the keyboard hidden when the screen opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Load the screen and retrieve the target app
        setContentView(R.layout.activity_memo);
        // getStringExtra returns null when the extra is absent, and that value is passed to
        // findApp as is.
        entry = AppRecord.findApp(this, getIntent().getStringExtra("app_id"));

        // Initialize title bar
        titleBar = findViewById(R.id.title_bar);
        titleBar.setOnTitleBarListener(this);
        titleBar.setTitle(getString(R.string.LS_MM1_Title));
        titleBar.setButtonLeft(R.drawable.navigation_back);
        titleBar.setButtonRight(getString(R.string.LS_CMN_Save));

        // Initialize toolbar
        toolBar = findViewById(R.id.tool_bar);
        toolBar.setOnToolBarListener(this);

        // Configure toolbar appearance
        toolBar.setColors(getResources().getColor(R.color.AppMain),
                          getResources().getColor(R.color.White));
        toolBar.setButtonImages(new PPRToolBar.ToolButton[]{PPRToolBar.ToolButton.NO_1},
                                new int[]{R.drawable.toolbar_trashbox});

        // These initial states match the watcher's "field equals stored" branch, since the field
        // is filled with entry.memo below.
        if (entry.memo.isEmpty()) {
            titleBar.setEnabledRight(false);
            toolBar.setButtonEnabled(PPRToolBar.ToolButton.NO_1, false);

            // Automatically show the keyboard
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // memoEdit is still unassigned here (it is assigned below), so the field is looked
                // up for this call.
                imm.showSoftInput(findViewById(R.id.editAppMemo), InputMethodManager.SHOW_FORCED);
            }
        } else {
            titleBar.setEnabledRight(false);
            toolBar.setButtonEnabled(PPRToolBar.ToolButton.NO_1, true);
        }

        // Bind fields and apply layout
        appNameView = findViewById(R.id.textAppName);
        memoEdit = findViewById(R.id.editAppMemo);
        final LinearLayout linearMain = findViewById(R.id.linearMain);

        linearMain.setOnClickListener(hideKeyboardListener);

        // Display data
        appNameView.setText(entry.name);
        memoEdit.setText(entry.memo);

        // Added after setText so filling the field does not fire the watcher; the initial button
        // states are set above instead.
        memoEdit.addTextChangedListener(memoWatcher);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors onLeftClick; when nothing changed the default handling runs, which closes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // Handle back button press
            if (!entry.memo.equals(memoEdit.getText().toString())) {
                showConfirmDialog(getString(R.string.LS_MM1_ConfirmBack), closeListener);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
