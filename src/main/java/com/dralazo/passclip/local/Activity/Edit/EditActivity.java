/*
 * Runs a multi-step edit flow for one record. The record being edited and a baseline copy live in
 * static fields that the step activities in this package read and write directly. onCreate loads
 * both, either from the store by app_id or as new records, and then builds EditFlow, whose
 * constructor picks the first step. Each child activity's result arrives in onActivityResult, is
 * wrapped as event 1 and passed to the flow; the step whose request code matches then pushes,
 * pops, replaces states or finishes. The static helpers check the name, detect unsaved changes and
 * save the record for the step pages.
 */
package com.dralazo.passclip.local.Activity.Edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.AppConfig;
import app.store.AppRecord;
import app.sync.ImageCache;

import com.dralazo.passclip.local.Activity.Pattern.PatternActivity;
import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.Utilties.StateStack;
import com.dralazo.passclip.local.Utilties.TimeUtil;

public class EditActivity extends Activity
{
    /**
     * Read from the "without_auth" extra; in Master mode, true skips the pattern check.
     */
    private boolean     withoutAuth;
    private String      appId;
    /**
     * Static, so Edit04Activity and the other step pages share one instance; it is reset in every
     * onCreate.
     */
    static AppRecord    currentConfig;
    /**
     * Loaded by a second findApp call rather than assigned from currentConfig. It serves as the
     * baseline for hasUnsavedChanges and for keeping a favorite's timestamp.
     */
    static AppRecord    originalConfig;
    /**
     * Reset to false each time this activity is created.
     */
    static boolean      passwordWarningShown;
    private EditFlow    flowController;


    /**
     * Returns null when the name is present, otherwise a localized message that names the
     * service-name field.
     */
    public static String validateServiceName(Activity activity)
    {   String error = null;
        if (currentConfig.name.isEmpty()) {
            String requirement = activity.getString(R.string.LS_CMN_ServiceName);
            error = activity.getString(R.string.LS_E01_ErrorInputNecessary, requirement);
        }
        return error;
    }

    /**
     * Compares only name, account, password and passwordOverflow; other fields such as favorite or
     * options are not compared. Example: identical name, account and password but different
     * overflow → true. A null originalConfig also returns true.
     */
    public static boolean hasUnsavedChanges()
    {   if (originalConfig != null) {
            if (currentConfig.name.equals(originalConfig.name) && currentConfig.account.equals(originalConfig.account) &&
                    currentConfig.password.equals(originalConfig.password)) {
                return !currentConfig.passwordOverflow.equals(originalConfig.passwordOverflow);
            }
        }
        return true;
    }

    public static String registerService(Activity activity)
    {   // A record that stays a favorite keeps the time it became one.
        // Example: original favorite 12345 and current 1 → current becomes 12345. Original 0 and
        // current 1 → current becomes the current time in seconds. Current 0 is left as 0.
        if (currentConfig.favorite != 0 && originalConfig.favorite != 0) {
            currentConfig.favorite = originalConfig.favorite;
        }else if (currentConfig.favorite != 0) {
            // Update current datetime, if favorite setted.
            currentConfig.favorite = (int)TimeUtil.nowSeconds();
        }

        // saveApp returns null on success or an error message, which Edit04Activity keeps as
        // pendingMessage.
        String error = AppRecord.saveApp(activity, currentConfig);
        if (error == null)
        {   refreshImageCache(activity);
        }

        return error;
    }

    private static void refreshImageCache(Activity activity)
    {   if (!currentConfig.image.isEmpty()) {
            ImageCache imageCache = new ImageCache(activity);
            imageCache.fetch(currentConfig.image, true);
        }
    }

    /**
     * Bundles the three onActivityResult arguments into one object, so they can travel as the
     * single event argument of handleEvent.
     */
    private static class ActivityResultHolder
    {
        public final int requestCode;
        public final int resultCode;
        public final Intent data;

        public ActivityResultHolder(int requestCode, int resultCode, Intent data)
        {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    // ------------------------------------------------------------------
    // Manage flow
    // ------------------------------------------------------------------
    private final class EditFlow extends StateStack
    {
        // States
        private final PatternStep patternStep       = new PatternStep();
        /**
         * Each step object exists once per flow, so pushState(this) pushes the very same instance
         * again.
         */
        private final PasswordStep passwordStep     = new PasswordStep();
        private final OptionsStep optionsStep       = new OptionsStep();
        private final Edit03Step edit03Step         = new Edit03Step();
        private final Edit04Step edit04Step         = new Edit04Step();
        
        /**
         * In Master mode, normal entry starts at the pattern check. With without_auth it skips
         * that check and goes to the password page when the password is empty, otherwise to
         * Edit03. Local mode starts at Edit03, and any other mode sets no state here.
         */
        EditFlow()
        {   AppConfig.AppMode.Mode mode = AppConfig.AppMode.current;
            if (mode == AppConfig.AppMode.Mode.Master)
            {   if (withoutAuth)
                {   if (currentConfig.password.isEmpty()) {
                        setState(passwordStep);
                    }else
                    {   setState(edit03Step);
                    }
                }else
                {   setState(patternStep);
                }
            }
            if (mode == AppConfig.AppMode.Mode.Local) {
                setState(edit03Step);
            }
        }
        
        private class PatternStep extends StateStack.State
        {
            @Override
            public void onEnter() {
                Intent intent = new Intent(EditActivity.this, PatternActivity.class);
                // Request code 3000 ties the reply to this step's handleEvent.
                intent.putExtra("mode", PatternActivity.MODE_AUTH);
                startActivityForResult(intent, 3000);
            }
            
            @Override
            public boolean handleEvent(int eventCode, Object event) {
                // Events other than 1, and results for other request codes, return false.
                if (eventCode == 1) {
                    ActivityResultHolder holder = (ActivityResultHolder)event;
                    switch (holder.requestCode) {
                        case 3000: {
                            if (holder.resultCode == Activity.RESULT_OK) {
                                // After the pattern check, an empty password must go through the
                                // password step before editing.
                                if (currentConfig.password.isEmpty()) {
                                    setState(passwordStep);
                                } else {
                                    setState(edit03Step);
                                }
                            }else
                            {   clearStates();
                                finish();
                            }
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        
        private class PasswordStep extends StateStack.State
        {
            @Override
            public void onEnter() {
                Intent intent = new Intent(EditActivity.this, AppPasswordEditActivity.class);
                startActivityForResult(intent, 3001);
            }
            
            @Override
            public boolean handleEvent(int eventCode, Object event) {
                if (eventCode == 1) {
                    ActivityResultHolder holder = (ActivityResultHolder)event;
                    switch (holder.requestCode) {
                        case 3001: {
                            if (holder.resultCode == Activity.RESULT_OK) {
                                // A missing extra defaults to 1, which opens the options page.
                                int response = holder.data.getIntExtra("response", 1);
                                switch (response) {
                                    case 2: {
                                        // cancel
                                        if (indexOfState(this) > 0) {
                                            pop();
                                        }else{
                                            setState(edit03Step);
                                        }
                                        break;
                                    }
                                    case 1: {
                                        // Option setting
                                        pushState(optionsStep);
                                        break;
                                    }
                                    default: {
                                        if (indexOfState(this) > 0) {
                                            pop();
                                        }else{
                                            // As the bottom state, any other response pushes this
                                            // same step again.
                                            pushState(this);
                                        }
                                        break;
                                    }
                                }
                            }else
                            {   if (indexOfState(this) > 0) {
                                    pop();
                                }else{
                                    clearStates();
                                    finish();
                                }
                            }
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        
        private class OptionsStep extends StateStack.State
        {
            @Override
            public void onEnter() {
                Intent intent = new Intent(EditActivity.this, PasswordOptionsActivity.class);
                startActivityForResult(intent, 3002);
            }
            
            @Override
            public boolean handleEvent(int eventCode, Object event) {
                if (eventCode == 1) {
                    ActivityResultHolder holder = (ActivityResultHolder)event;
                    switch (holder.requestCode) {
                        case 3002: {
                            if (holder.resultCode == Activity.RESULT_OK) {
                                // Confirming options moves to Edit03 with setState rather than
                                // popping back to the password page; a non-OK result pops.
                                setState(edit03Step);
                            }else{
                                pop();
                            }
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        
        private class Edit03Step extends StateStack.State
        {
            @Override
            public void onEnter() {
                Intent intent = new Intent(EditActivity.this, Edit03Activity.class);
                startActivityForResult(intent, 3003);
            }
            
            @Override
            public boolean handleEvent(int eventCode, Object event) {
                if (eventCode == 1) {
                    ActivityResultHolder holder = (ActivityResultHolder)event;
                    switch (holder.requestCode) {
                        case 3003: {
                            if (holder.resultCode == Activity.RESULT_OK) {
                                // A missing extra defaults to 2, which opens Edit04.
                                int response = holder.data.getIntExtra("response", 2);
                                switch (response) {
                                    case 1: {
                                        // Pushed on top of Edit03, so the password step's index is
                                        // above 0 and its cancel pops back here.
                                        pushState(passwordStep);
                                        break;
                                    }
                                    case 2: {
                                        // more
                                        pushState(edit04Step);
                                        break;
                                    }
                                    case 3: {
                                        // save and finish
                                        setResult(RESULT_OK);
                                        clearStates();
                                        finish();
                                        break;
                                    }
                                    default: {
                                        // Unknown responses push this same step again.
                                        pushState(this);
                                        break;
                                    }
                                }
                            }else{
                                clearStates();
                                finish();
                            }
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        
        private class Edit04Step extends StateStack.State
        {
            @Override
            public void onEnter() {
                Intent intent = new Intent(EditActivity.this, Edit04Activity.class);
                startActivityForResult(intent, 3004);
            }
            
            @Override
            public boolean handleEvent(int eventCode, Object event) {
                if (eventCode == 1) {
                    ActivityResultHolder holder = (ActivityResultHolder)event;
                    switch (holder.requestCode) {
                        case 3004: {
                            if (holder.resultCode == Activity.RESULT_OK) {
                                // Edit04Activity sends 1 from its tool button and 2 after a
                                // successful save; a missing extra is treated as 1.
                                int response = holder.data.getIntExtra("response", 1);
                                switch (response) {
                                    case 2: {
                                        // save and finish
                                        setResult(RESULT_OK);
                                        clearStates();
                                        finish();
                                        break;
                                    }
                                    case 1: {
                                        pop();
                                        break;
                                    }
                                    default: {
                                        pushState(this);
                                        break;
                                    }
                                }
                            }else{
                                // A non-OK result, such as Edit04Activity finishing without
                                // setting a result, closes the flow.
                                clearStates();
                                finish();
                            }
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        
    }

    // ------------------------------------------------------------------
    // Override activity function
    // ------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {   super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded as event 1, whatever its request code; each step checks for
        // its own code.
        ActivityResultHolder holder = new ActivityResultHolder(requestCode, resultCode, data);
        // event code 1: activity result
        flowController.handleEvent(1, holder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        AppConfig.init(getApplicationContext());
        
        // Get intent extras
        {   Intent intent = getIntent();
            withoutAuth = intent.getBooleanExtra("without_auth", false);
            appId = intent.getStringExtra("app_id");
        }
        
        // Initialize edit config
        {   currentConfig = null;
            originalConfig = null;
            // A non-empty app_id loads the stored record twice. Otherwise both fields start as new
            // records, so hasUnsavedChanges compares two freshly built records.
            if (appId != null && appId.length() > 0) {
                currentConfig = AppRecord.findApp(this, appId);
                originalConfig = AppRecord.findApp(this, appId);
            }else{
                currentConfig = new AppRecord();
                originalConfig = new AppRecord();
            }
            passwordWarningShown = false;
        }
        
        // Built last because its constructor reads withoutAuth and currentConfig.password to
        // choose the first step.
        flowController = new EditFlow();
    }

    @Override
    protected void onDestroy()
    {
        // The static records are not cleared here; the next onCreate resets them.
        super.onDestroy();
    }
}
