/*
 * Runs pattern authentication and then the personal info edit screen as a two-state flow, and
 * returns RESULT_OK only when the edit screen does. AuthFlow starts in the step that matches
 * openRequest, and that step's onEnter launches its screen for a result. onActivityResult forwards
 * each result to the flow as event type 1. openRequest is saved in the instance state, so after a
 * recreate the flow resumes in the step whose screen is still open instead of launching it again.
 * A cancelled pattern or edit screen finishes this activity without a result.
 */
package app.personaledit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.AppConfig;

import com.dralazo.passclip.local.Activity.Pattern.PatternActivity;
import com.dralazo.passclip.local.Utilties.StateStack;

public class PatternGateActivity extends Activity {

	// ================================
	// 内部型
	// ================================
	private static class ActivityResult {
		/**
		 * Request and result codes from one onActivityResult call; the Intent data is not kept.
		 */
		public final int requestCode;
		public final int resultCode;

		public ActivityResult(int requestCode,
		                      int resultCode, Intent data) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
		}
	}

	private final class AuthFlow extends StateStack {
		private final PatternStep patternStep;
		private final EditStep editStep;

		AuthFlow() {
			patternStep = new PatternStep();
			editStep = new EditStep();
			// Picks the starting step: 7001 (edit screen open before a recreate) resumes the edit
			// step, and 0 or 7000 starts with the pattern step.
			setState(openRequest == 7001 ? editStep : patternStep);
		}

		private class PatternStep extends State {

			@Override
			public void onEnter() {
				// After a recreate the pattern screen is still open and its result comes here.
				if (openRequest == 7000) {
					return;
				}
				// Launches the pattern screen in auth mode and records 7000, so a recreate does
				// not launch it a second time.
				Intent intent = new Intent(PatternGateActivity.this, PatternActivity.class);
				intent.putExtra("mode", PatternActivity.MODE_AUTH);
				startActivityForResult(intent, 7000);
				openRequest = 7000;
			}

			@Override
			public boolean handleEvent(int type, Object eventData) {
				boolean ret = false;
				switch (type) {
				// Event type 1 carries an ActivityResult from onActivityResult.
				case 1:
					ActivityResult result = (ActivityResult) eventData;
					// Results for any other request code are left unhandled and return false.
					if (result.requestCode == 7000) {
						if (result.resultCode == RESULT_OK) {
							// RESULT_OK moves on to the edit step; any other result clears the
							// flow and finishes.
							setState(editStep);
						} else {
							clearStates();
							finish();
						}
						ret = true;
					}
					break;
				default:
					break;
				}
				return ret;
			}
		}

		private class EditStep extends State {
			@Override
			public void onEnter() {
				// After a recreate the edit screen is still open and its result comes here.
				if (openRequest == 7001) {
					return;
				}
				// Opens the edit screen and records 7001, which also makes a recreated flow start
				// in this step.
				Intent intent = new Intent(PatternGateActivity.this, PersonalEditActivity.class);
				startActivityForResult(intent, 7001);
				openRequest = 7001;
			}

			@Override
			public boolean handleEvent(int type, Object eventData) {
				boolean ret = false;
				switch (type) {
				case 1:
					ActivityResult result = (ActivityResult) eventData;
					if (result.requestCode == 7001) {
						if (result.resultCode == RESULT_OK) {
							// Only an OK edit sets RESULT_OK for this activity's caller; both
							// outcomes clear the flow and finish.
							setResult(RESULT_OK);
							clearStates();
						} else {
							clearStates();
						}
						finish();
						ret = true;
					}
					break;
				default:
					break;
				}
				return ret;
			}
		}
	}

	// ================================
	// メンバー変数
	// ================================
	private AuthFlow flow;
	// Request code of the step's screen that is open (0 before the first), kept across a recreate
	private int openRequest;

	// ================================
	// アクティビティのライフサイクル
	// ================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.init(getApplicationContext());
		// Restored before AuthFlow is built, because its constructor and the steps' onEnter read
		// openRequest.
		if (savedInstanceState != null) {
			openRequest = savedInstanceState.getInt("open_request");
		}
		flow = new AuthFlow();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that a recreated instance knows which step's screen is open.
		outState.putInt("open_request", openRequest);
	}

	// ================================
	// ユーザーインタフェース
	// ================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	                                Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ActivityResult result = new ActivityResult(requestCode, resultCode, data);
		// Handed to the flow as event 1 with the request and result codes.
		flow.handleEvent(1, result);
	}
}
