/*
 * Checks the stored unlock pattern and, in change mode, replaces it, driving the screen through
 * PatternFlow, a StateStack whose states react to the Event codes sent by button clicks. In
 * MODE_AUTH a correct pattern sets RESULT_OK and finishes; in MODE_CHANGE it moves on to entering
 * a new pattern, which is sent through ApiClient and then stored in SettingStore. Each wrong entry
 * raises the lock count, kept both in SettingStore and through ApiClient, and at 5 the grid is
 * hidden in a locked state. The forget/unlock button starts EmailActivationActivity, and its
 * RESULT_OK is passed on as this screen's result.
 */
package com.dralazo.passclip.local.Activity.Pattern;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.AppConfig;
import app.sync.ApiClient;
import app.store.SettingStore;

import com.dralazo.passclip.local.Activity.Setting.EmailActivationActivity;
import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.Utilties.PassClipUtils;
import com.dralazo.passclip.local.Utilties.StateStack;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.PPRPatternSettingView;
import com.dralazo.passclip.local.View.PPRTitleBar;

/**
 * Title bar left button closes the screen; the right button does nothing here.
 */
public class PatternActivity extends Activity implements View.OnClickListener,PPRTitleBar.TitleBarListener{
	/* Data member */
	public static final int MODE_CHANGE = 1;
	/**
	 * Mode read from the "mode" extra; OnlineActivity passes this one to gate a protected page.
	 */
	public static final int MODE_AUTH   = 2;
	
	/**
	 * The intent extra defaults to the same value.
	 */
	private int mode = MODE_CHANGE;
	/**
	 * Holds the stored pattern, the lock count as a string, the uid and the keys sent with a new
	 * pattern.
	 */
	private SettingStore dataStore;
	
	/* UI parts */
	private PPRTitleBar titleBar;
	private TextView explanationText;
	private PPRPatternSettingView gridView;
	private Button registerButton;
	private Button forgetButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.init(this.getApplicationContext());
		this.setContentView(R.layout.activity_pattern);
		this.mode = this.getIntent().getIntExtra("mode", MODE_CHANGE);
		this.dataStore = new SettingStore(this);
		
		/* Title bar */
		this.titleBar = (PPRTitleBar)this.findViewById(R.id.title_bar);
		this.titleBar.setOnTitleBarListener(this);
		this.titleBar.setTitle(this.getString(R.string.LS_P01_Title01));
		this.titleBar.setButtonLeft(R.drawable.navigation_back);
		
		/* Screen UI parts */
		this.explanationText = (TextView)this.findViewById(R.id.textExplanation);
		this.registerButton = (Button)this.findViewById(R.id.buttonRegister);
		this.forgetButton   = (Button)this.findViewById(R.id.buttonForget);
		this.gridView   = (PPRPatternSettingView)this.findViewById(R.id.tableBingo);
		
		/* Ensure event handlers */
		this.gridView.setOnPPRPatternSettingViewListener(this.patternListener);
		this.registerButton.setOnClickListener(this);
		this.forgetButton.setOnClickListener(this);
		
		/* Show user interface */
		this.flow = new PatternFlow();
		// PatternFlow's constructor has already made verifyState current, and VerifyState handles
		// start by setting itself again.
		this.flow.dispatch(Event.start);
	}
	
	@Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);
		this.titleBar.setTitle(this.getString(titleId));
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		this.titleBar.setTitle(title.toString());
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.buttonRegister:
				this.flow.dispatch(Event.register);
				break;
			case R.id.buttonForget:
				this.flow.dispatch(Event.forget);
				break;
		}
	}
	
	@Override
	public void onRightClick() {}

	@Override
	public void onLeftClick() {
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == PatternActivityRequestCode.emailActivation){
			if(resultCode == RESULT_OK){
				this.setResult(RESULT_OK);
			}
			this.finish();
		}
	}
	
	private void showMessage(String message, final DialogInterface.OnClickListener okListener){
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.showOk(message,okListener);
    }
	
	private int forgetVisibility(){
		// Visible only in Master mode, in change mode and with a stored uid, so in Local mode or
		// MODE_AUTH the button is always hidden.
		boolean visible = AppConfig.AppMode.current == AppConfig.AppMode.Mode.Master 
					   && this.mode == MODE_CHANGE 
					   && !this.dataStore.getUid().isEmpty();
		return visible ? View.VISIBLE : View.GONE;
	}
	
	private final PPRPatternSettingView.PatternSettingListener patternListener = new PPRPatternSettingView.PatternSettingListener() {
		@Override
		public void onPatternChanged(String[] pattern) {
			// The register button is enabled only at exactly four marked cells; three or five
			// leave it disabled.
			registerButton.setEnabled(pattern.length == 4);
		}
	};
	
	/**
	 * Shown after a new pattern is saved: OK returns RESULT_OK and closes.
	 */
	private final DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			PatternActivity.this.setResult(RESULT_OK);
			PatternActivity.this.finish();
		}
	};
	
	/* Authentication & Registration usecase */
	private PatternFlow flow;
	
	/**
	 * Starts in verifyState; register moves a correct change into registerState, five failures go
	 * to lockedState, and forget pushes settingState on top of the current state.
	 */
	private final class PatternFlow extends StateStack{
		private final VerifyState verifyState = new VerifyState();
		private final RegisterState registerState = new RegisterState();
		private final LockedState lockedState = new LockedState();
		private final SettingState settingState = new SettingState();
		/**
		 * Set only on successful authentication, just before clearStates; VerifyState.onExit
		 * finishes the activity when it sees it.
		 */
		private boolean finishRequested = false;
		
		PatternFlow(){
			this.setState(this.verifyState);
		}
		
		private class VerifyState extends State{
			@Override
			public void onEnter() {
				int lockCount = Integer.parseInt(PatternActivity.this.dataStore.getLockCount());
				// The string count is parsed each time: a stored "3" leaves 2 tries shown in the
				// text, and 5 or more sends straight to lockedState.
				int remainCount = 5 - lockCount;
				if(remainCount > 0){
					PatternActivity.this.gridView.clearPattern();
					PatternActivity.this.setTitle(PatternActivity.this.getString(R.string.LS_P01_Title01));
					PatternActivity.this.explanationText.setText(PatternActivity.this.getString(R.string.LS_P01_ChangeExplain01,remainCount));
					PatternActivity.this.gridView.setVisibility(View.VISIBLE);
					PatternActivity.this.registerButton.setVisibility(View.VISIBLE);
					PatternActivity.this.forgetButton.setVisibility(forgetVisibility());
					PatternActivity.this.registerButton.setEnabled(false);
					PatternActivity.this.registerButton.setText(PatternActivity.this.getString(R.string.LS_P01_Button01));
					PatternActivity.this.forgetButton.setText(PatternActivity.this.getString(R.string.LS_P01_ForgetPattern));
				}else{
					PatternFlow.this.setState(lockedState);
				}
			}
			@Override
			public void onExit() {
				if(finishRequested)
					PatternActivity.this.finish();
			}
			@Override
			public boolean handleEvent(int event, Object args) {
				boolean handled = true;
				switch(event){
					case Event.forget:
						// Pushed rather than set, so the verify state stays below the email
						// activation step.
						PatternFlow.this.pushState(settingState);
						break;
					case Event.start:
						PatternFlow.this.setState(this);
						break;
					case Event.register:
						// a correct pattern resets the fail count
						int lockCount = Integer.parseInt(dataStore.getLockCount());
						// Example: stored count 2 and a wrong pattern give 3; a matching pattern
						// gives 0. The value is saved locally and sent through ApiClient either
						// way.
						int failCount = 0;
						String pattern = PatternActivity.this.gridView.getPattern();
						if(!dataStore.getPattern().equals(pattern)) failCount = lockCount + 1;
						dataStore.setLockCount(String.valueOf(failCount));
						ApiClient api = new ApiClient(PatternActivity.this);
						api.setLockCount(String.valueOf(failCount));
						if(failCount == 0){
							// Change mode goes on to enter a new pattern; auth mode sets RESULT_OK
							// and ends the flow.
							if(PatternActivity.this.mode == MODE_CHANGE){
								PatternFlow.this.setState(registerState);
							}else{
								PatternActivity.this.setResult(RESULT_OK);
								finishRequested = true;
								PatternFlow.this.clearStates();
							}
						}else{
		    	            // Error dialog with no listener; the state switch below happens at
		    	            // once, not after the dialog closes.
		    	            String message = PatternActivity.this.getString(R.string.LS_P01_ErrorNG);
		    	            PatternActivity.this.showMessage(message, null);
		    	            // The fifth straight failure locks; fewer set this state again to
		    	            // redraw with the new count.
		    	            if(failCount >= 5){
		    	            	PatternFlow.this.setState(lockedState);
		    	            }else{
		    	            	PatternFlow.this.setState(this);
		    	            }
						}
						break;
					default:
						handled = false;
						break;
				}
				return handled;
			}
		}
		
		private class RegisterState extends State{
			@Override
			public boolean handleEvent(int event, Object args) {
				boolean handled = true;
				switch(event){
					case Event.register:
						// The new pattern is saved locally only when writeUserPattern returns
						// null; any returned text is shown as the error, and the state stays here
						// for another try.
						String pattern = PatternActivity.this.gridView.getPattern();
						String sortTable = PassClipUtils.shuffledNumberList(pattern);
						String response = new ApiClient(PatternActivity.this).writeUserPattern(pattern, sortTable, dataStore.getAesKey(), dataStore.getRestoreKey());
						if(response == null){
							dataStore.setPattern(pattern);
							dataStore.setSortTable(sortTable);
			    	        String message = PatternActivity.this.getString(R.string.LS_P01_RegisteredPattern);
			    	        PatternActivity.this.showMessage(message, finishListener);
						}else{
							PatternActivity.this.showMessage(response, null);
						}
						break;
					case Event.start:
						// start leaves registration and goes back to verification.
						PatternFlow.this.setState(verifyState);
						break;
					default:
						handled = false;
						break;
				}
				return handled;
			}
			
			@Override
			public void onEnter() {
				// Clears the grid and hides forget; register stays disabled until four cells are
				// marked.
				PatternActivity.this.gridView.clearPattern();
				PatternActivity.this.setTitle(PatternActivity.this.getString(R.string.LS_P01_Title02));
				PatternActivity.this.explanationText.setText(PatternActivity.this.getString(R.string.LS_P01_ChangeExplain02));
				PatternActivity.this.gridView.setVisibility(View.VISIBLE);
				PatternActivity.this.registerButton.setVisibility(View.VISIBLE);
				PatternActivity.this.forgetButton.setVisibility(View.GONE);
				PatternActivity.this.registerButton.setEnabled(false);
				PatternActivity.this.registerButton.setText(PatternActivity.this.getString(R.string.LS_P01_Button02));
				PatternActivity.this.forgetButton.setText(PatternActivity.this.getString(R.string.LS_P01_ForgetPattern));
			}
		}
		
		private class LockedState extends State{
			/**
			 * The grid and register button are hidden, so only the unlock button (when
			 * forgetVisibility allows it) can send an event.
			 */
			@Override
			public void onEnter() {
				PatternActivity.this.setTitle(PatternActivity.this.getString(R.string.LS_P01_Title01));
				PatternActivity.this.explanationText.setText(PatternActivity.this.getString(R.string.LS_P01_ErrorLock));
				PatternActivity.this.gridView.setVisibility(View.INVISIBLE);
				PatternActivity.this.registerButton.setVisibility(View.INVISIBLE);
				PatternActivity.this.forgetButton.setVisibility(forgetVisibility());
				PatternActivity.this.registerButton.setVisibility(View.INVISIBLE);
				PatternActivity.this.forgetButton.setText(PatternActivity.this.getString(R.string.LS_P01_UnLock));
			}
			
			@Override
			public boolean handleEvent(int event, Object args) {
				boolean handled = true;
				switch(event){
					case Event.forget:
						PatternFlow.this.pushState(settingState);
						break;
					case Event.start:
						PatternFlow.this.setState(this);
						break;
					default:
						handled = false;
						break;
				}
				return handled;
			}
		}
		
		/**
		 * Entering starts EmailActivationActivity; its result is handled in onActivityResult,
		 * which finishes this screen.
		 */
		private class SettingState extends State{
			@Override
			public void onEnter() {
				PatternActivity.this.setTitle(PatternActivity.this.getString(R.string.LS_P01_Title03));
				Intent intent = new Intent(PatternActivity.this, EmailActivationActivity.class);
				PatternActivity.this.startActivityForResult(intent, PatternActivityRequestCode.emailActivation);
			}
			@Override
			public boolean handleEvent(int event, Object args) {
				switch(event){
					case Event.start:
						PatternFlow.this.setState(verifyState);
						return true;
					default:
						return false;
				}
			}
		}
	}
	
	/**
	 * Event codes passed to flow.dispatch: start from onCreate, register and forget from the two
	 * buttons.
	 */
	static class Event{
		static final int start = 1;
		static final int register = 2;
		static final int forget = 3;
	}
}

/**
 * Request code that onActivityResult matches for the email activation result.
 */
final class PatternActivityRequestCode{
	static final int emailActivation = 4001;
}
