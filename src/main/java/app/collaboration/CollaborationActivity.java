/*
 * Shows a server-hosted collaboration form in a WebView and reports whether a new collaboration
 * slot was created. Unless the start intent carries without_auth as true, the page loads only
 * after the pattern screen returns RESULT_OK for request 7000. A navigation to the form URL with
 * action=done registers a bridge callback and shows a progress indicator. The result dialog
 * appears once both the bridge result and the indicator timeout have arrived, counted in
 * readyCount. JavaScript alert and confirm calls are answered through native dialogs via
 * pendingJsResult, and every pause clears WebView form data, HTTP auth credentials, cache and
 * history.
 */
package app.collaboration;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.ProgressBar;

import app.AppConfig;
import app.store.SettingStore;

import com.dralazo.passclip.local.Activity.Pattern.PatternActivity;
import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.Utilties.WebPassClipBridge;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.IndicatorView;
import com.dralazo.passclip.local.View.PPRTitleBar;

import org.json.JSONObject;

public class CollaborationActivity extends Activity implements PPRTitleBar.TitleBarListener {

	// ================================
	// メンバー変数
	// ================================
	private WebView webView;
	private ProgressBar progressBar;
	private IndicatorView progressDialog;
	/**
	 * JsResult of the JavaScript dialog now on screen. The page stays blocked until one of the
	 * dialog listeners confirms or cancels it, and the listener then sets this back to null.
	 */
	private JsResult pendingJsResult;
	/**
	 * Form URL without a query, set by loadCollaborationPage. shouldOverrideUrlLoading uses it as
	 * the prefix that decides which navigations stay in the WebView.
	 */
	private String collaborationUrl;
	// 処理結果のメッセージ（nullなら成功）
	private String errorMessage;
	/**
	 * Steps finished since the done URL was seen. onStepComplete shows the result when this
	 * reaches 2: the bridge result plus the indicator timeout, in either order.
	 */
	private int readyCount;
	/**
	 * Created in onCreate around the WebView. Its hasCallback state keeps a repeated done
	 * navigation from starting a second registration.
	 */
	private WebPassClipBridge bridge;

	// ================================
	// ユーザーインタフェースブリッジ
	// ================================
	private final WebPassClipBridge.ResultCallback bridgeCallback = new WebPassClipBridge.ResultCallback() {
		@Override
		public void onResult(final String error, JSONObject service) {
			// Stored before the step is counted, so that onStepComplete can read the error (null
			// on success) when this is the second of the two steps.
			errorMessage = error;
			onStepComplete();
		}
	};

	/**
	 * OK on a JavaScript alert; confirming the pending result lets the page's alert() call return.
	 */
	private final DialogInterface.OnClickListener alertOkListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			pendingJsResult.confirm();
			pendingJsResult = null;
		}
	};

	/**
	 * OK on a JavaScript confirm makes confirm() return true in the page.
	 */
	private final DialogInterface.OnClickListener confirmOkListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			pendingJsResult.confirm();
			pendingJsResult = null;
		}
	};

	/**
	 * Cancel on a JavaScript confirm makes confirm() return false in the page.
	 */
	private final DialogInterface.OnClickListener confirmCancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			pendingJsResult.cancel();
			pendingJsResult = null;
		}
	};

	/**
	 * Fires when the timeout passed to show(1000, ...) ends and counts as one step. The result
	 * therefore never appears before that timeout, even if the bridge answers first.
	 */
	private final IndicatorView.TimeoutListener progressTimeoutListener = new IndicatorView.TimeoutListener() {
		@Override
		public void onTimeout() {
			onStepComplete();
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
		// Asks before leaving; only OK on the confirmation finishes the activity.
		showConfirmDialog(getString(R.string.LS_CB1_ConfirmBack), finishListener, null);
	}

	// 右ボタンの処理
	@Override
	public void onRightClick() {
	}

	// 遷移先からの戻り（パターン認証）
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 7000 is the request code used for PatternActivity in onCreate. RESULT_OK loads the form;
		// any other result finishes without loading the page.
		switch (requestCode) {
		case 7000:
			if (resultCode == RESULT_OK) {
				loadCollaborationPage();
			} else {
				finish();
			}
			break;
		}
	}

	// ================================
	// アクティビティのライフサイクル
	// ================================
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialised before AppConfig.WebConfig and AppConfig.Config are read below and in
		// loadCollaborationPage.
		AppConfig.init(getApplicationContext());
		setContentView(R.layout.activity_collaboration);
		// タイトルバー
		PPRTitleBar titleBar = (PPRTitleBar) findViewById(R.id.title_bar);
		titleBar.setOnTitleBarListener(this);
		titleBar.setTitle(getString(R.string.LS_CB1_Title));
		titleBar.setButtonLeft(R.drawable.navigation_back);
		// ブラウザコンテンツ
		webView = (WebView) findViewById(R.id.webviewCollaboration);
		progressBar = (ProgressBar) findViewById(R.id.progressCollaboration);
		progressDialog = new IndicatorView(this);
		progressDialog.setMessage(R.string.LS_CB1_CreatingCollabSlot);
		// ブラウザコンテンツのイベントハンドラをセット
		webView.setWebViewClient(new WebViewClient() {
			// ページ終了
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}

			// ページ開始
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
			}

			// エラー
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// On a load error the WebView and the progress bar are hidden and the error
				// description is shown. OK on that dialog finishes the activity.
				view.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				showMessageDialog(description, finishListener);
			}

			// ナビゲーション
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A done navigation, e.g. collaborationUrl + "?action=done&x=1", starts slot
				// registration only while the bridge has no callback. A repeat while one is
				// pending fails this check, matches the next branch and loads in the WebView.
				if (url.startsWith(collaborationUrl + "?action=done") && !bridge.hasCallback()) {
					// 新しいスロットの見出しを登録する
					readyCount = 0;
					progressDialog.show(1000, progressTimeoutListener);
					bridge.setCallback(bridgeCallback);
					return true;
				} else if (url.startsWith(collaborationUrl)) {
					// Other pages of the form, including its query variants, load inside the
					// WebView.
					return false;
				} else {
					// 外部で開く
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					return true;
				}
			}
		});

		// ブラウザコンテンツのイベントハンドラをセット
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// Returning true means the app shows the dialog itself. The page waits until
				// alertOkListener confirms pendingJsResult.
				pendingJsResult = result;
				showMessageDialog(message, alertOkListener);
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				// The page waits for confirmOkListener or confirmCancelListener to settle
				// pendingJsResult.
				pendingJsResult = result;
				showConfirmDialog(message, confirmOkListener, confirmCancelListener);
				return true;
			}
		});

		// 追加HTTP要求ヘッダ
		webView.getSettings().setUserAgentString(AppConfig.WebConfig.userAgent());
		// Needed for the page's alert and confirm calls handled above.
		webView.getSettings().setJavaScriptEnabled(true);
		// shouldOverrideUrlLoading reads the bridge, so it must exist before the first page load.
		// That load happens only after this line.
		bridge = new WebPassClipBridge(this, webView);
		// タイトルバーの処理
		setTitle(getString(R.string.LS_CB1_Title));
		// パターン認証の実行
		Intent intent;
		// A missing extra counts as false, so authentication is the default.
		Boolean withoutAuth = getIntent().getBooleanExtra("without_auth", false);
		if (withoutAuth) {
			loadCollaborationPage();
		} else {
			// The pattern screen runs in auth mode and answers in onActivityResult under request
			// code 7000.
			intent = new Intent(this, PatternActivity.class);
			intent.putExtra("mode", PatternActivity.MODE_AUTH);
			startActivityForResult(intent, 7000);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		switch (keyCode) {
		// Hardware back gets the same confirmation as the title bar's back button instead of
		// leaving at once.
		case KeyEvent.KEYCODE_BACK:
			showConfirmDialog(getString(R.string.LS_CB1_ConfirmBack), finishListener, null);
			return true;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}

	@Override
	protected void onPause() {
		// DBとオンメモリのキャッシュをクリアする
		WebViewDatabase db = WebViewDatabase.getInstance(this);
		// Runs on every pause, also when the pattern screen or an external viewer comes to the
		// front. Entered form data, HTTP auth credentials, cache and history are dropped each
		// time.
		db.clearFormData();
		db.clearHttpAuthUsernamePassword();
		webView.clearCache(true);
		webView.clearHistory();
		super.onPause();
	}

	// ================================
	// アプリケーションロジック
	// ================================
	// *** ページロード
	private void loadCollaborationPage() {
		// Optional code extra; it is appended only when it is non-null and non-empty.
		String code = getIntent().getStringExtra("code");
		collaborationUrl = AppConfig.Config.baseUrl + "collaboForm.php";
		SettingStore settingStore = new SettingStore(this);
		// For a baseUrl B, uid U and code C this gives B + "collaboForm.php?uid=U&code=C". The
		// &code=C part is left out when no code was passed.
		String pageUrl = collaborationUrl + "?uid=" + settingStore.getUid();
		if (code != null && !code.isEmpty()) {
			pageUrl += "&code=" + code;
		}

		// Loaded with the extra request headers from AppConfig.WebConfig.
		webView.loadUrl(pageUrl, AppConfig.WebConfig.headers);
	}

	// *** 両方の処理が完了したか
	private void onStepComplete() {
		// Trace: the done URL sets readyCount to 0. The first of the timeout and the bridge result
		// makes it 1, and the second makes it 2 and shows the result. Any further call pushes it
		// past 2 and shows nothing.
		readyCount++;
		if (readyCount == 2) {
			progressDialog.hide();
			String message = errorMessage;
			// A null errorMessage means success: the success text is shown and RESULT_OK is set.
			// Otherwise the error text is shown and no result is set here.
			if (errorMessage == null) {
				message = getString(R.string.LS_CB1_CreateCollabSlot);
				setResult(RESULT_OK);
			}
			// In both cases OK on this dialog finishes the activity.
			showMessageDialog(message, finishListener);
		}
	}

	// ================================
	// ヘルパーメソッド
	// ================================
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		ConfirmDialog dialog = new ConfirmDialog(this);
		// The back confirmations call this with a null cancel listener.
		dialog.showYesNo(message, okListener, cancelListener);
	}

	private void showMessageDialog(String message,
	                               DialogInterface.OnClickListener okListener) {
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.showOk(message, okListener);
	}
}
