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
			setState(patternStep);
		}

		private class PatternStep extends State {

			@Override
			public void onEnter() {
				Intent intent = new Intent(PatternGateActivity.this, PatternActivity.class);
				intent.putExtra("mode", 2);
				startActivityForResult(intent, 7000);
			}

			@Override
			public boolean handleEvent(int type, Object eventData) {
				boolean ret = false;
				switch (type) {
				case 1:
					ActivityResult result = (ActivityResult) eventData;
					if (result.requestCode == 7000) {
						if (result.resultCode == RESULT_OK) {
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
				Intent intent = new Intent(PatternGateActivity.this, PersonalEditActivity.class);
				startActivityForResult(intent, 7001);
			}

			@Override
			public boolean handleEvent(int type, Object eventData) {
				boolean ret = false;
				switch (type) {
				case 1:
					ActivityResult result = (ActivityResult) eventData;
					if (result.requestCode == 7001) {
						if (result.resultCode == RESULT_OK) {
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

	// ================================
	// アクティビティのライフサイクル
	// ================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.init(getApplicationContext());
		flow = new AuthFlow();
	}

	// ================================
	// ユーザーインタフェース
	// ================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	                                Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ActivityResult result = new ActivityResult(requestCode, resultCode, data);
		flow.handleEvent(1, result);
	}
}
