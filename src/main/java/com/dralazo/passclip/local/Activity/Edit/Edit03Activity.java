/*
 * Edit screen for the entry held in EditActivity's shared static records: currentConfig is the
 * edited copy and originalConfig the one before editing. Text watchers write name, account and
 * password overflow straight into currentConfig, but only while their fields are enabled, so
 * showing the original record cannot overwrite edits. The password is shown as a grid of chunks
 * from PasswordLayout; once enough cells are selected, a copy context menu opens on the length
 * label, and choosing copy rebuilds the password from the selected chunks and puts it on the
 * clipboard. Saving validates, starts a one-second wait indicator and registers the entry, and the
 * indicator's timeout reports the outcome. The edit tool, the input-password button and a
 * successful save finish with response codes 2, 1 and 3 in the result intent.
 */
package com.dralazo.passclip.local.Activity.Edit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ui.anim.rotation.Rotate3dAnimation;
import app.store.AppRecord;
import app.AppConfig;
import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.Utilties.ClipboardHelper;
import com.dralazo.passclip.local.Utilties.PasswordLayout;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.IndicatorView;
import com.dralazo.passclip.local.View.PPRPatternView;
import com.dralazo.passclip.local.View.PPRTitleBar;
import com.dralazo.passclip.local.View.PPRToolBar;
import com.dralazo.passclip.local.View.SwipeDetector;

/**
 * Edit screen showing an entry's name, account and password pattern grid,
 * with an option to view the previous password.
 */
public class Edit03Activity extends Activity implements View.OnClickListener,
        PPRTitleBar.TitleBarListener, PPRToolBar.ToolBarListener {


    /**
     * Helper class for animating the flip effect of the pattern view
     */
    private class FlipAnimationListener implements Animation.AnimationListener {
        /**
         * Rotation angles for the second half of the flip, started when the first half ends.
         */
        private final float startValue;
        private final float endValue;

        public FlipAnimationListener(float startValue, float endValue) {
            this.startValue = startValue;
            this.endValue = endValue;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Runs while the grid is edge-on: it toggles patternMode between 0 and 1, clears any
            // selection and loads that mode's chunks, so the new grid appears as the rotation
            // completes.
            AppRecord config = titleBar.hasRightButton() ? EditActivity.currentConfig :
                    EditActivity.originalConfig;

            patternMode = patternMode == 1 ? 0 : 1;
            touchHandler.reset();
            patternView.setBingoText(patternHelper.splitPassword(config, patternMode));

            final float patternCenterX = patternView.getWidth() / 2f;
            final float patternCenterY = patternView.getHeight() / 2f;

            // Flip the pattern
            final Animation secondAnimation = new Rotate3dAnimation(startValue, endValue,
                    patternCenterX, patternCenterY, patternCenterX, false);
            secondAnimation.setDuration(100);
            patternView.startAnimation(secondAnimation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Manages password input via matrix pattern with copy support
     */
    private class PatternInputHandler implements View.OnTouchListener {
        /**
         * The callback that opened the copy menu; null while no full selection is waiting to be
         * copied.
         */
        private PatternCallback activeCallback = null;
        private final ClipboardHelper clipboardHelper = ClipboardHelper.getInstance();

        private abstract class PatternCallback implements View.OnTouchListener, PPRPatternView.PatternListener {
            public abstract void onPatternReset();                // Undo the last selected cell

            public abstract void onPatternCancel();               // Clear the pattern

            public abstract String getPassword();                 // Build the password from the selected cells
        }

        private final PatternCallback callback = new PatternCallback() {
            @Override
            public void onPatternChanged(String[] buttons) {
                AppRecord currentApp = (titleBar.hasRightButton()) ?
                        EditActivity.currentConfig : EditActivity.originalConfig;
                int targetLength = currentApp.password.length();

                // Outside mode 2 each cell holds two characters
                if (patternMode != 2) {
                    // Rounds up to whole cells, e.g. a 7-character password gives 3 + 1 = 4 cells
                    // and an 8-character one gives 4; in mode 2 it needs 7 or 8 cells.
                    targetLength = (targetLength / 2) + (targetLength % 2);
                }
                // On reaching the needed count the grid is locked so no more cells are added, and
                // activate opens the copy menu.
                if (buttons.length == targetLength) {
                    patternView.setEnabled(false);
                    activate(this);
                }
            }

            @Override
            public void onPatternReset() {
                patternView.removeLast();
                patternView.setEnabled(true);
            }

            @Override
            public void onPatternCancel() {
                patternView.clearPattern();
                patternView.setEnabled(true);
            }

            @Override
            public String getPassword() {
                AppRecord app = (titleBar.hasRightButton())
                        ? EditActivity.currentConfig : EditActivity.originalConfig;

                // Chunks are read with mode 0 whenever the grid shows mode 1.
                int mode = (patternMode == 1) ? 0 : patternMode;
                String[] buttons = patternView.getPattern();
                String[] chunks = patternHelper.splitPassword(app, mode);
                StringBuilder builder = new StringBuilder();

                // Each label is a 1-based cell number, e.g. labels {"3","1"} append chunks[2] then
                // chunks[0]; the first null entry ends the selection.
                for (String button : buttons) {
                    if (button == null) break;
                    int index = Integer.parseInt(button) - 1;
                    builder.append(chunks[index]);
                }
                int length = builder.length();
                // E.g. a 7-character password built from four two-character cells gives 8
                // characters, and the last one is removed to get 7.
                if (length == app.password.length() + 1) {
                    builder.deleteCharAt(length - 1);
                }
                if (!app.passwordOverflow.isEmpty()) {
                    builder.append(app.passwordOverflow);
                }
                return builder.toString();
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        };

        /**
         * Only the first full selection opens the menu; further calls are ignored until release or
         * reset clears activeCallback.
         */
        private void activate(PatternCallback callback) {
            if (activeCallback == null) {
                activeCallback = callback;
                openContextMenu(lengthText);
            }
        }

        /**
         * Runs when the context menu closes. If copy was chosen, copyPattern has already cleared
         * activeCallback and nothing happens; otherwise the last cell is removed and the grid
         * unlocked so the user can pick again.
         */
        public void release() {
            if (activeCallback != null) {
                activeCallback.onPatternReset();
                activeCallback = null;
            }
        }

        public PPRPatternView.PatternListener getCallback() {
            return callback;
        }

        /**
         * When this is false, onCreate attaches neither the grid listener nor the context menu, so
         * copying is unavailable.
         */
        public boolean isPatternEnabled() {
            return clipboardHelper.isEnabled();
        }

        public void reset() {
            activeCallback = null;
            callback.onPatternCancel();
        }

        public void copyPattern() {
            // The password must be built before reset, because reset clears the grid that
            // getPassword reads its selection from.
            String pattern = activeCallback != null ? activeCallback.getPassword() : null;
            reset();
            if (pattern != null) {
                clipboardHelper.copyText(pattern);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consumes every touch on the length label, so its context menu opens only through
            // activate, not by a long press.
            return true;
        }
    }

    // Pattern display modes
    private PasswordLayout patternHelper;
    /**
     * Chunk layout passed to PasswordLayout.splitPassword; set by resolveType in showEntry and
     * toggled between 0 and 1 by a flip.
     */
    private int patternMode;
    private PatternInputHandler touchHandler;

    // UI components
    private PPRTitleBar titleBar;
    private Button oldPasswordButton;
    private Button inputPasswordButton;
    private EditText appNameEdit;
    private EditText accountEdit;
    private PPRPatternView patternView;
    private LinearLayout lengthLayout;
    private TextView lengthText;
    private EditText oversEdit;
    private IndicatorView waitDialog;
    /**
     * Result of registerService: null on success, else the message shown when the wait indicator
     * times out.
     */
    private String pendingError;

    private final TextWatcher appNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Not needed
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Not needed
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Fields are disabled while the original entry is shown, and showEntry's setText would
            // otherwise copy originalConfig's values into currentConfig.
            if (appNameEdit.isEnabled()) {
                EditActivity.currentConfig.name = s.toString();
            }
        }
    };

    private final TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Not needed
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Not needed
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (accountEdit.isEnabled()) {
                EditActivity.currentConfig.account = s.toString();
            }
        }
    };

    private final TextWatcher oversWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Not needed
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Not needed
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (oversEdit.isEnabled()) {
                // The shown count is the grid password plus the overflow text, e.g. a 10-character
                // password and overflow "ab" show 12.
                int length = EditActivity.currentConfig.password.length() + s.toString().length();
                lengthText.setText(getString(R.string.LS_DTL_Count) + String.valueOf(length));
                EditActivity.currentConfig.passwordOverflow = s.toString();
            }
        }
    };

    private final View.OnClickListener hideKeyboardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    };

    private final IndicatorView.TimeoutListener waitCallback = new IndicatorView.TimeoutListener() {
        @Override
        public void onTimeout() {
            waitDialog.hide();
            if (pendingError == null) {
                // Success: after the message is acknowledged the screen finishes with response 3.
                String message = getString(R.string.LS_E03_RegisteredPassword, EditActivity.currentConfig.name);
                showMessageDialog(message, finishWithResultListener);
            } else {
                showMessageDialog(pendingError, null);
            }
        }
    };

    private final SwipeDetector.SwipeListener patternListener = new SwipeDetector.SwipeListener() {
        @Override
        public void onSwipeRight() {
            AppRecord referenceApp = titleBar.hasRightButton() ?
                    EditActivity.currentConfig : EditActivity.originalConfig;
            // Only password type 1 can be flipped; a right swipe turns towards +180 degrees, a
            // left swipe towards -180.
            final int passwordType = PasswordLayout.getPasswordType(referenceApp);
            if (passwordType == 1) {
                animateFlip(0.0f, 180.0f);
            }
        }

        @Override
        public void onSwipeLeft() {
            AppRecord referenceApp = titleBar.hasRightButton() ?
                    EditActivity.currentConfig : EditActivity.originalConfig;
            final int passwordType = PasswordLayout.getPasswordType(referenceApp);
            if (passwordType == 1) {
                animateFlip(0.0f, -180.0f);
            }
        }
    };

    private final DialogInterface.OnClickListener finishWithResultListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResultCode(3);
            finish();
        }
    };

    private final DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    /**
     * Creates a flip animation for the pattern view
     */
    private void animateFlip(float startAngle, float endAngle) {
        final float patternCenterX = patternView.getWidth() / 2f;
        final float patternCenterY = patternView.getHeight() / 2f;
        // Example for (0, 180): middle is 90, the first half turns 0 to 90, and the listener then
        // turns 270 to 360; for (0, -180) the halves are 0 to -90 and -270 to -360.
        final float middleAngle = (endAngle - startAngle) / 2;

        // Create first half of animation
        final Rotate3dAnimation firstAnimation = new Rotate3dAnimation(startAngle, middleAngle,
                patternCenterX, patternCenterY, patternCenterX, false);
        firstAnimation.setDuration(100);
        firstAnimation.setAnimationListener(new FlipAnimationListener(middleAngle * 3, endAngle * 2));
        patternView.startAnimation(firstAnimation);
    }

    /**
     * Returns true if either option value of the current entry satisfies the number policy
     */
    private boolean hasNumberPolicyOption() {
        String[] settings = {EditActivity.currentConfig.optionLoginprotect,
                             EditActivity.currentConfig.optionTotpDisplay};
        boolean numberPolicy = false;
        // Checks optionLoginprotect then optionTotpDisplay and stops at the first that satisfies
        // AppRecord.isNumberPolicy.
        for (int i = 0; i < 2; ++i) {
            numberPolicy = AppRecord.isNumberPolicy(settings[i]);
            if (numberPolicy) break;
        }
        return numberPolicy;
    }

    /**
     * Updates UI fields with specified app configuration
     */
    private void showEntry(AppRecord config) {
        // The mode is resolved before splitting, and the old selection is cleared so cell numbers
        // are not applied to a different grid.
        patternMode = patternHelper.resolveType(config);

        // Pass the pattern grid to the view
        touchHandler.reset();
        patternView.setBingoText(patternHelper.splitPassword(config, patternMode));

        // Fill text fields
        appNameEdit.setText(config.name);
        accountEdit.setText(config.account);
        int length = config.password.length() + config.passwordOverflow.length();
        lengthText.setText(getString(R.string.LS_DTL_Count) + String.valueOf(length));
        oversEdit.setText(config.passwordOverflow);
    }

    /**
     * Sends result code back to calling activity
     */
    private void setResultCode(int code) {
        // Every result is RESULT_OK; callers tell the cases apart by the "response" extra (1, 2 or
        // 3).
        Intent intent = new Intent();
        intent.putExtra("response", code);
        setResult(RESULT_OK, intent);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
        new ConfirmDialog(this).showConfirm(message, listener);
    }

    private void showMessageDialog(String message, DialogInterface.OnClickListener listener) {
        new ConfirmDialog(this).showOk(message, listener);
    }

    @Override
    public void onLeftClick() {
        if (EditActivity.hasUnsavedChanges()) {
            String message = getString(R.string.LS_E03_ConfirmBack);
            showConfirmDialog(message, closeListener);
        } else {
            finish();
        }
    }

    @Override
    public void onRightClick() {
        // A null result means the name passed validation.
        String message = EditActivity.validateServiceName(this);
        if (message == null) {
            // The indicator is started first; pendingError is set right after and is read by
            // waitCallback once the 1000 ms timeout ends.
            waitDialog.show(1000L, waitCallback);
            pendingError = EditActivity.registerService(this);
        } else {
            showMessageDialog(message, null);
        }
    }

    @Override
    public void onToolClick(PPRToolBar.ToolButton button) {
        // Fires for any configured tool button, including NO_4 when present.
        setResultCode(2);
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view == oldPasswordButton) {
            AppRecord configToShow;
            // Showing the original disables every editing path (fields, input button, save) so the
            // read-only view cannot change currentConfig; the else branch restores them.
            if (titleBar.hasRightButton()) { // Show original entry
                appNameEdit.setEnabled(false);
                accountEdit.setEnabled(false);
                oversEdit.setEnabled(false);
                oldPasswordButton.setText(getString(R.string.LS_E03_DisplayOldPasswordEnd));
                inputPasswordButton.setEnabled(false);
                titleBar.setEnabledRight(false);
                configToShow = EditActivity.originalConfig;
            } else {
                appNameEdit.setEnabled(true);
                accountEdit.setEnabled(true);
                oversEdit.setEnabled(true);
                oldPasswordButton.setText(getString(R.string.LS_E03_DisplayOldPassword));
                inputPasswordButton.setEnabled(true);
                titleBar.setEnabledRight(true);
                configToShow = EditActivity.currentConfig;
            }
            showEntry(configToShow);
        } else if (view == inputPasswordButton) {
            // Response 1 finishes without saving.
            setResultCode(1);
            finish();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_copy) {
            touchHandler.copyPattern();
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        touchHandler.release();
        super.onContextMenuClosed(menu);
    }

    /**
     * Fourth colour passed to toolBar.setAllColors, a white with partial alpha.
     */
    private static final int semiTransparentWhite = Color.parseColor("#4BFFFFFF");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.init(this.getApplicationContext());

        // Disable automatic keyboard display
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Load display layout
        setContentView(R.layout.activity_edit03);
        patternHelper = new PasswordLayout();
        titleBar = findViewById(R.id.title_bar);
        titleBar.setOnTitleBarListener(this);
        titleBar.setTitle(getString(R.string.LS_E03_Title));
        titleBar.setButtonLeft(R.drawable.navigation_back);
        titleBar.setButtonRight(getString(R.string.LS_CMN_Save));
        PPRToolBar toolBar = findViewById(R.id.tool_bar);
        toolBar.setOnToolBarListener(this);
        toolBar.setAllColors(getResources().getColor(R.color.AppMain),
                getResources().getColor(R.color.Gray),
                getResources().getColor(R.color.White),
                semiTransparentWhite);

        // Resource arrays
        PPRToolBar.ToolButton[] fourthButton = {
                PPRToolBar.ToolButton.NO_1,
                PPRToolBar.ToolButton.NO_4
        };
        int[] fourthImage = {R.drawable.toolbar_edit, R.drawable.toolbar_setting};

        PPRToolBar.ToolButton[] firstButton = {
                PPRToolBar.ToolButton.NO_1,
        };
        int[] firstImage = {R.drawable.toolbar_edit};

        // Toolbar init
        if (AppConfig.AppMode.current == AppConfig.AppMode.Mode.Master) {
            toolBar.setButtonImages(fourthButton, fourthImage);
        }
        if (AppConfig.AppMode.current == AppConfig.AppMode.Mode.Local) {
            if (hasNumberPolicyOption()) {
                toolBar.setButtonImages(fourthButton, fourthImage);
            } else {
                toolBar.setButtonImages(firstButton, firstImage);
            }
        }
        // The edit button starts disabled.
        toolBar.setButtonEnabled(PPRToolBar.ToolButton.NO_1, false);

        // Set the process wait dialog
        waitDialog = new IndicatorView(this);
        waitDialog.setMessage(R.string.LS_E03_RegisteringPassword);

        /* Set up the text fields */
        final LinearLayout linearMain = findViewById(R.id.linearMain);
        linearMain.setOnClickListener(hideKeyboardListener);

        appNameEdit = findViewById(R.id.editAppName);
        appNameEdit.addTextChangedListener(appNameWatcher);
        accountEdit = findViewById(R.id.editAppAccount);
        accountEdit.addTextChangedListener(accountWatcher);

        patternView = findViewById(R.id.tableBingo);

        lengthLayout = findViewById(R.id.linearLengthAndOvers);
        lengthText = findViewById(R.id.textAppPasswordLength);
        oversEdit = findViewById(R.id.editAppPasswordOvers);
        oversEdit.addTextChangedListener(oversWatcher);
        // The same filters apply to the overflow text, whose length feeds the count shown by
        // oversWatcher.
        oversEdit.setFilters(AppConfig.RecordCalc.inputFilters());

        touchHandler = new PatternInputHandler();
        // The label is registered for a context menu only when copying is enabled; activate opens
        // that menu.
        if (touchHandler.isPatternEnabled()) {
            patternView.setOnPPRPatternViewListener(touchHandler.getCallback());
            lengthText.setOnTouchListener(touchHandler);
            registerForContextMenu(lengthText);
        }
        // The watchers are already attached and the fields enabled, so this writes currentConfig's
        // own values back into it.
        showEntry(EditActivity.currentConfig);

        oldPasswordButton = findViewById(R.id.buttonOldPassword);
        // The old-password view needs an existing entry (non-empty appId) whose stored password is
        // non-empty and differs from the new one; otherwise the button gets no listener.
        if (!EditActivity.currentConfig.appId.isEmpty() && !EditActivity.originalConfig.password.isEmpty()) {
            if (!EditActivity.currentConfig.password.equals(EditActivity.originalConfig.password)) {
                oldPasswordButton.setEnabled(true);
                oldPasswordButton.setOnClickListener(this);
            }
        }
        inputPasswordButton = findViewById(R.id.buttonInputPassword);
        inputPasswordButton.setOnClickListener(this);

        // Layout selection
        int passwordType = PasswordLayout.getPasswordType(EditActivity.currentConfig);
        // Type 3 has no grid, so the grid, length row and both password buttons are hidden.
        if (passwordType == 3) {
            patternView.setVisibility(View.GONE);
            lengthLayout.setVisibility(View.GONE);
            oldPasswordButton.setVisibility(View.GONE);
            inputPasswordButton.setVisibility(View.GONE);
        } else {
            patternView.setVisibility(View.VISIBLE);
            lengthLayout.setVisibility(View.VISIBLE);
            oldPasswordButton.setVisibility(View.VISIBLE);
            inputPasswordButton.setVisibility(View.VISIBLE);
        }

        // Add flip animation to the pattern view
        final SwipeDetector detector = new SwipeDetector(this, patternListener);
        // The detector turns swipes on the grid into flips through patternListener.
        patternView.setOnTouchListener(detector);
        patternView.setOnClickListener(detector);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Inflated for any registered view; only the length label is registered, and only when
        // copying is enabled.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.copy, menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors onLeftClick: confirmation only when EditActivity reports unsaved changes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (EditActivity.hasUnsavedChanges()) {
                showConfirmDialog(getString(R.string.LS_E03_ConfirmBack), closeListener);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
