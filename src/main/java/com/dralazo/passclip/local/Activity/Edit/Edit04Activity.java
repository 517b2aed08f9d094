/*
 * Edits the extra options of the record that EditActivity keeps in its static currentConfig,
 * writing changes straight into that shared record rather than into a local copy. onCreate fills
 * four switches, the group slot and the slot-login field from the record, and attaches listeners
 * only after the initial values are set. Each switch toggle or text edit then writes back at once.
 * Picking a group or a slot-login value goes through child activities, whose replies arrive in
 * onActivityResult under request codes 3401 and 3402. Save validates the name, starts a one-second
 * indicator and registers the record; when the indicator times out, a dialog reports the outcome
 * and, on success, returns response code 2 so the flow ends.
 */
package com.dralazo.passclip.local.Activity.Edit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import app.AppConfig;
import app.store.AppRecord;
import app.store.GroupDao;
import app.store.GroupEntry;
import app.store.SettingStore;

import com.dralazo.passclip.local.Activity.Default.AppPickerActivity;
import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.Utilties.TimeUtil;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.IndicatorView;
import com.dralazo.passclip.local.View.PPRSlotView;
import com.dralazo.passclip.local.View.PPRTitleBar;
import com.dralazo.passclip.local.View.PPRToolBar;

import java.io.UnsupportedEncodingException;

//******************************************************************
//      Edit04
//******************************************************************

public class Edit04Activity extends Activity
    implements View.OnClickListener, PPRTitleBar.TitleBarListener, PPRToolBar.ToolBarListener
{
    // ------------------------------------------------------------------
    // Edit04 widget
    // ------------------------------------------------------------------
    private Switch                  favoriteSwitch;             //  favorite switch
    private Switch                  loginProtectSwitch;         //  login protect switch
    private Switch                  plainDisplaySwitch;         //  plain display switch
    private Switch                  precheckSwitch;             //  precheck switch
    private PPRSlotView             slotView;                   //  slot view
    private LinearLayout            slotLoginLayout;            //  slot login layout
    private EditText                slotLoginEdit;              //  slot login edit
    // ------------------------------------------------------------------
    // Edit04 data
    // ------------------------------------------------------------------
    private String                  pendingMessage;
    /**
     * Shown by onRightClick for 1000 ms; its timeout, not the end of the save, is what triggers
     * the result dialog.
     */
    private IndicatorView           progressDialog;
    private GroupDao                groupStore;
    // ------------------------------------------------------------------
    // Miscellaneous
    // ------------------------------------------------------------------
    private final static int        translucentColor = Color.parseColor("#4BFFFFFF");
    
    // ------------------------------------------------------------------
    // Bit operation
    // ------------------------------------------------------------------
    private String setBitAt(String flags, int index, boolean enabled)
    {
        // Treats flags as a string of '0'/'1' characters indexed from zero and pads it with '0'
        // until the index exists. Example: flags "1", index 2 → padded to "100", then enabled
        // gives "101" and disabled gives "100". An empty string is padded the same way, to "000"
        // before the write.
        StringBuilder sb = new StringBuilder(flags);
        while (sb.length() <= index) sb.append("0");
        // Exactly one character is overwritten, so every other position in the flag string keeps
        // its value.
        sb.replace(index, index+1, enabled ? "1" : "0");
        return sb.toString();
    }
    
    /**
     * applySwitches routes all three option strings through this, so this page only ever changes
     * the character at index 2 of each.
     */
    private String setSecondBit(String flags, boolean enabled)
    {
        return setBitAt(flags, 2, enabled);
    }
    
    // ------------------------------------------------------------------
    // Feature (Utility)
    // ------------------------------------------------------------------
    private static String decodeBase64(String string)
    {
        // Null or empty input returns "" without decoding. The catch covers only the checked
        // exception from new String with a charset name, which UTF-8 never throws; a Base64.decode
        // failure on malformed input is not caught here.
        try {
            if (string != null && !string.isEmpty()) {
                byte[] data = Base64.decode(string, Base64.DEFAULT);
                return new String(data, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {}
        return "";
    }
    
    /**
     * NO_WRAP keeps the output on one line, and decodeBase64's DEFAULT flag still accepts that
     * form. Null or empty input gives "", so an unset slot-login URL is sent as an empty extra.
     */
    private static String encodeBase64(String string)
    {
        try {
            if (string != null && !string.isEmpty()) {
                byte[] data = string.getBytes("UTF-8");
                return Base64.encodeToString(data, Base64.NO_WRAP);
            }
        } catch (UnsupportedEncodingException e) {}
        return "";
    }
    
    // ------------------------------------------------------------------
    // Feature (Edit)
    // ------------------------------------------------------------------
    private void applySlotInfo(GroupEntry group)
    {
        // group comes from groupStore.findById and is used without a null check.
        slotView.setTitle(group.getDisplayName());
        // The slot shows the group's name, main color and dim background color.
        slotView.setColor(group.getColor());
        slotView.setBackgroudColor(group.getDimColor());
    }
    
    /**
     * Called on every switch change with the states of all four switches, so each call rewrites
     * all four fields, not only the one toggled. Favorite is stored as 1 or 0 here;
     * registerService later turns a nonzero value into a timestamp.
     */
    private void applySwitches(AppRecord config, boolean isLoginProtect, boolean isFavorite, boolean isPlainDisplay, boolean isPrecheck)
    {   config.optionLoginprotect = setSecondBit(config.optionLoginprotect, isLoginProtect);
        config.optionTotpDisplay  = setSecondBit(config.optionTotpDisplay, isPlainDisplay);
        config.favorite   = isFavorite ? 1 : 0;
        config.optionPrecheck = setSecondBit(config.optionPrecheck, isPrecheck);
    }
    
    // ------------------------------------------------------------------
    // Feature (Dialog)
    // ------------------------------------------------------------------
    private void showMessageDialog(String text, DialogInterface.OnClickListener listener)
    {   ConfirmDialog dialog = new ConfirmDialog(this);
        // A null listener, as used for error messages, leaves this page open after OK. Passing
        // saveAndFinishListener ends it with code 2.
        dialog.showOk(text, listener);
    }
    
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener)
    {   ConfirmDialog dialog = new ConfirmDialog(this);
        // Used only for the leave-with-unsaved-changes question; the listener runs on
        // confirmation.
        dialog.showConfirm(text, listener);
    }
    
    // ------------------------------------------------------------------
    // Variable(s)
    // ------------------------------------------------------------------
    private final View.OnClickListener                  hideKeyboardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the soft keyboard for the window of the view passed in. It is attached to the
            // main layout, so a tap outside the fields dismisses the keyboard, and the text
            // watcher also calls it directly.
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if (null != imm) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    };
    
    /**
     * The field's input type allows multiple lines, so Enter inserts a newline; this watcher
     * strips it and closes the keyboard instead, keeping the URL on one line.
     */
    private final TextWatcher         textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            if (text.contains("\n"))
            {   String replace = text.replaceAll("\n", "");
                // Replacing the Editable fires afterTextChanged again. That second pass finds no
                // newline and reaches the else branch, so the cleaned text is still stored in
                // slotloginUrl.
                s.replace(0, s.length(), replace);
                hideKeyboardListener.onClick(slotLoginEdit);
            }else{
                EditActivity.currentConfig.slotloginUrl = text;
            }
        }
    };
    
    /**
     * By the time this fires, registerService has already returned synchronously inside
     * onRightClick, so pendingMessage holds its result.
     */
    private final IndicatorView.TimeoutListener     dialogCallback = new IndicatorView.TimeoutListener() {
        @Override
        public void onTimeout() {
            progressDialog.hide();
            
            // pendingMessage is null when saveApp reported no error. In that case the registered
            // message names the service and OK finishes with code 2; otherwise the error is shown
            // and the page stays open.
            if (pendingMessage == null) {
                String message = getString(R.string.LS_E03_RegisteredPassword, EditActivity.currentConfig.name);
                showMessageDialog(message, saveAndFinishListener);
            }else{
                showMessageDialog(pendingMessage, null);
            }
        }
    };
    
    /**
     * No result is set on this path, so unless one was set earlier the caller receives
     * RESULT_CANCELED, and EditActivity's Edit04Step then closes the whole edit flow.
     */
    private final DialogInterface.OnClickListener    finishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };
    
    /**
     * Code 2 is the value Edit04Step treats as save-and-finish.
     */
    private final DialogInterface.OnClickListener    saveAndFinishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResultCode(2);
            finish();
        }
    };
    
    // ------------------------------------------------------------------
    // Action view
    // ------------------------------------------------------------------
    private void setResultCode(int code)
    {
        // The result is always RESULT_OK, and the step decision travels in the "response" extra: 1
        // makes Edit04Step pop back, 2 makes it finish as saved. A missing extra is read there as
        // 1.
        Intent data = new Intent();
        data.putExtra("response", code);
        setResult(Activity.RESULT_OK, data);
    }
    
    // ------------------------------------------------------------------
    // Interface implementation
    // ------------------------------------------------------------------
    @Override
    public void onRightClick()
    {
        // Validation only checks that the service name is non-empty; a null return means the save
        // can go ahead.
        String error = EditActivity.validateServiceName(this);
        if (error == null) {
            // The indicator is started before the save so that its one-second timeout decides when
            // the result dialog appears, whatever the save's duration.
            progressDialog.show(1000L, dialogCallback);
            pendingMessage = EditActivity.registerService(this);
        }else{
            showMessageDialog(error, null);
        }
    }
    
    @Override
    public void onToolClick(PPRToolBar.ToolButton button)
    {
        // Back to Edit03 View
        setResultCode(1);
        finish();
    }
    
    @Override
    public void onLeftClick()
    {
        // Mirrors the back-key branch in onKeyDown. hasUnsavedChanges compares only name, account,
        // password and overflow, so switch changes made on this page alone do not trigger the
        // question.
        if (EditActivity.hasUnsavedChanges()) {
            String message = getString(R.string.LS_E03_ConfirmBack);
            showConfirmDialog(message, finishListener);
        }else{
            finish();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {   super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Reply from AppPickerActivity, started when the slot view is clicked.
            case 3401: {
                if (resultCode == Activity.RESULT_OK) {
                    // Change slot info
                    int now = (int)TimeUtil.nowSeconds();
                    String groupIndentify = data.getStringExtra("response");
                    // The picker's "Default" identifier is stored as an empty string, so the
                    // default group is kept as an empty groupIdentify.
                    if (groupIndentify.equals("Default")) groupIndentify = "";
                    EditActivity.currentConfig.groupIdentify = groupIndentify;
                    // groupIndex receives the current time in seconds, cast to int, each time a
                    // group is chosen.
                    EditActivity.currentConfig.groupIndex = now;
                    
                    // The slot view is refreshed from the newly chosen group right away.
                    GroupEntry group = groupStore.findById(groupIndentify);
                    applySlotInfo(group);
                }
                break;
            }
            // Reply from SlotLoginActivity, which returns the value Base64-encoded under
            // "response_sso".
            case 3402: {
                if (resultCode == Activity.RESULT_OK) {
                    String response = data.getStringExtra("response_sso");
                    String sso = decodeBase64(response);
                    // setText runs textWatcher, which stores the decoded text in slotloginUrl; the
                    // button that leads here is wired only when that watcher is attached.
                    slotLoginEdit.setText(sso);
                }
                break;
            }
        }
        
    }
    
    @Override
    public void onClick(View view)
    {   Intent intent;
        
        // The slot view and the slot-login button are the two views that use this activity as
        // their click listener.
        switch (view.getId()) {
            case R.id.slotviewGroup: {
                // Pick app slot
                intent = new Intent(this, AppPickerActivity.class);
                startActivityForResult(intent, 3401);
                break;
            }
            case R.id.buttonSlotLogin: {
                // Configure slot login
                intent = new Intent(this, SlotLoginActivity.class);
                // The current URL goes out Base64-encoded under "SSO", and case 3402 decodes the
                // reply symmetrically.
                String sso = encodeBase64(EditActivity.currentConfig.slotloginUrl);
                intent.putExtra("SSO", sso);
                startActivityForResult(intent, 3402);
                break;
            }
        }
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Called before AppConfig.AppMode.current is read further down in this method.
        AppConfig.init(getApplicationContext());
        setContentView(R.layout.activity_edit04);
        
        // --------------------------------------------
        //       Configure title bar
        // --------------------------------------------
        PPRTitleBar titleBar = (PPRTitleBar)findViewById(R.id.title_bar);
        titleBar.setOnTitleBarListener(this);
        titleBar.setTitle(getString(R.string.LS_E04_Title));
        titleBar.setButtonLeft(R.drawable.navigation_back);
        titleBar.setButtonRight(getString(R.string.LS_CMN_Save));
        
        // --------------------------------------------
        //       Configure tool bar
        // --------------------------------------------
        PPRToolBar toolBar = (PPRToolBar)findViewById(R.id.tool_bar);
        toolBar.setOnToolBarListener(this);
        int  mainColor      = getResources().getColor(R.color.AppMain);
        int  grayColor      = getResources().getColor(R.color.Gray);
        int  whiteColor     = getResources().getColor(R.color.White);
        toolBar.setAllColors(mainColor, grayColor, whiteColor, translucentColor);
        
        // Only positions NO_1 and NO_4 get images; NO_4 is then disabled.
        PPRToolBar.ToolButton buttons[] = new PPRToolBar.ToolButton[]{PPRToolBar.ToolButton.NO_1, PPRToolBar.ToolButton.NO_4};
        toolBar.setButtonImages(buttons, new int[]{R.drawable.toolbar_edit, R.drawable.toolbar_setting});
        toolBar.setButtonEnabled(PPRToolBar.ToolButton.NO_4, false);
        
        // --------------------------------------------
        //       Configure keyboard
        // --------------------------------------------
        LinearLayout main = (LinearLayout)findViewById(R.id.linearMain);
        main.setOnClickListener(hideKeyboardListener);
        
        // --------------------------------------------
        //       Configure progress bar
        // --------------------------------------------
        progressDialog = new IndicatorView(this);
        progressDialog.setMessage(R.string.LS_E03_RegisteringPassword);
        
        // --------------------------------------------
        //       Configure switches
        // --------------------------------------------
        favoriteSwitch      = (Switch)findViewById(R.id.switchFavorite);
        loginProtectSwitch  = (Switch)findViewById(R.id.switchLoginProtect);
        plainDisplaySwitch  = (Switch)findViewById(R.id.switchPlainDisplay);
        precheckSwitch      = (Switch)findViewById(R.id.switchPrecheck);
        
        // These checked states are set before the change listeners are attached below, so the
        // initial values do not write back into the record.
        favoriteSwitch.setChecked(EditActivity.currentConfig.favorite != 0);
        loginProtectSwitch.setChecked(AppRecord.isUpperPolicy(EditActivity.currentConfig.optionLoginprotect));
        plainDisplaySwitch.setChecked(AppRecord.isUpperPolicy(EditActivity.currentConfig.optionTotpDisplay));
        precheckSwitch.setChecked(AppRecord.isUpperPolicy(EditActivity.currentConfig.optionPrecheck));
        
        AppConfig.AppMode.Mode mode = AppConfig.AppMode.current;
        // Master mode shows favorite and shows precheck according to its policy string, while
        // Local mode hides both. In any other mode, their visibility stays as the layout defines
        // it.
        if (mode == AppConfig.AppMode.Mode.Master) {
            favoriteSwitch.setVisibility(View.VISIBLE);
            precheckSwitch.setVisibility(AppRecord.isNumberPolicy(EditActivity.currentConfig.optionPrecheck) ? View.VISIBLE : View.GONE);
        }
        if (mode == AppConfig.AppMode.Mode.Local) {
            favoriteSwitch.setVisibility(View.GONE);
            precheckSwitch.setVisibility(View.GONE);
        }
        // These two switches depend on their policy strings in every mode.
        loginProtectSwitch.setVisibility(AppRecord.isNumberPolicy(EditActivity.currentConfig.optionLoginprotect) ? View.VISIBLE : View.GONE);
        plainDisplaySwitch.setVisibility(AppRecord.isNumberPolicy(EditActivity.currentConfig.optionTotpDisplay) ? View.VISIBLE : View.GONE);
        
        // Favorite is always editable, while the other three switches can be changed only when
        // isLowerPolicy holds for their option string.
        favoriteSwitch.setEnabled(true);
        loginProtectSwitch.setEnabled(AppRecord.isLowerPolicy(EditActivity.currentConfig.optionLoginprotect));
        plainDisplaySwitch.setEnabled(AppRecord.isLowerPolicy(EditActivity.currentConfig.optionTotpDisplay));
        precheckSwitch.setEnabled(AppRecord.isLowerPolicy(EditActivity.currentConfig.optionPrecheck));
        
        // A single listener serves all four switches; see checkedChangeListener.
        favoriteSwitch.setOnCheckedChangeListener(checkedChangeListener);
        loginProtectSwitch.setOnCheckedChangeListener(checkedChangeListener);
        plainDisplaySwitch.setOnCheckedChangeListener(checkedChangeListener);
        precheckSwitch.setOnCheckedChangeListener(checkedChangeListener);
        
        // --------------------------------------------
        //       Configure slot
        // --------------------------------------------
        groupStore    = new GroupDao(this);
        slotView      = (PPRSlotView)findViewById(R.id.slotviewGroup);
        slotLoginLayout = (LinearLayout)findViewById(R.id.linearSlotLogin);
        slotLoginEdit = (EditText)findViewById(R.id.editSlotLogin);
        slotView.setLayoutId(R.layout.listcell_slot_default);
        slotView.setOnClickListener(this);
        
        SettingStore settingStore = new SettingStore(this);
        // The slot can be changed only when the setting store holds a non-empty uid. The same
        // condition gates the slot-login field and button below.
        slotView.setEnabled(!settingStore.getUid().isEmpty());
        
        // An empty groupIdentify is what a "Default" pick stores, and it is passed to findById
        // unchanged.
        GroupEntry groupEntry = groupStore.findById(EditActivity.currentConfig.groupIdentify);
        applySlotInfo(groupEntry);

        // --------------------------------------------
        //       Configure slot login button
        // --------------------------------------------
        Button buttonSlotLogin = (Button)findViewById(R.id.buttonSlotLogin);
        slotLoginEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Slot login is editable only for the Default app type; for other types the whole layout
        // is hidden and no watcher is attached.
        if (AppRecord.parseAppType(EditActivity.currentConfig.appType) == AppRecord.AppType.Default) {
            // Edit slot login
            slotLoginEdit.addTextChangedListener(textWatcher);
            slotLoginEdit.setEnabled(!settingStore.getUid().isEmpty());
            slotLoginEdit.setText(EditActivity.currentConfig.slotloginUrl);
            
            buttonSlotLogin.setOnClickListener(this);
            buttonSlotLogin.setEnabled(!settingStore.getUid().isEmpty());
        }else{
            slotLoginLayout.setVisibility(View.GONE);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key and lets the dialog decide. With no unsaved
        // changes, the key falls through to the default handling, which leaves with no result set.
        switch (keyCode)
        {   case KeyEvent.KEYCODE_BACK: {
                if (EditActivity.hasUnsavedChanges()) {
                    String message = getString(R.string.LS_E03_ConfirmBack);
                    showConfirmDialog(message, finishListener);
                    return true;
                }
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Reads all four switches rather than only the one that changed, so hidden or disabled
     * switches still contribute the state set in onCreate.
     */
    private final CompoundButton.OnCheckedChangeListener     checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            boolean isLoginProtect = loginProtectSwitch.isChecked();
            boolean isFavorite = favoriteSwitch.isChecked();
            boolean isPlainDisplay = plainDisplaySwitch.isChecked();
            boolean isPrecheck = precheckSwitch.isChecked();
            applySwitches(EditActivity.currentConfig, isLoginProtect, isFavorite, isPlainDisplay, isPrecheck);
        }
    };
}
