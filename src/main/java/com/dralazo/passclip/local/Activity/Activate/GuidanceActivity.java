/*
 * Shows a web guidance page chosen by the GuidanceKind extra, and keeps the button from acting
 * until the user has scrolled horizontally to the page's end. When a page finishes loading, a
 * script reports the document width through a JavaScript alert. The chrome client turns that width
 * into scrollTarget, and the scroll listener enables the button once the horizontal scroll
 * position reaches it. Links whose URL contains the current page URL stay in the WebView; others
 * open in an external browser. The button returns RESULT_OK, and a load error shows a dialog whose
 * listener decides whether to carry on or finish.
 */
package com.dralazo.passclip.local.Activity.Activate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import app.AppConfig;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.ConfirmDialog;

public class GuidanceActivity extends Activity implements View.OnClickListener {
	/**
	 * 現在表示中のWebページタイプ
	 */
    public enum GuidanceKind {none, TrialStart, TrialPatternSet, SignupFinished, other}
    
    /**
     * Read from the intent in onCreate; it picks the page and is checked again by the error dialog
     * listener.
     */
    private GuidanceKind guidanceKind;
    
	/**
	 * 表示中のWEBページurl
	 */
	private String pageUrl;
    /**
     * サーバーエンドポイントをベースにした各画面のURL
     */
    private static final String GUIDANCE_BASE_URL = String.format("%s%s%s", AppConfig.Config.baseUrl, "guidance/", "2.3.0/");
    /**
     * All three page URLs extend the same guidance base path.
     */
    private static final String TRIAL_START_URL = GUIDANCE_BASE_URL + "TrialStart.html";
    private static final String TRIAL_PATTERN_SET_URL = GUIDANCE_BASE_URL + "TrialPatternSet.html";
    private static final String SIGNUP_FINISHED_URL = GUIDANCE_BASE_URL + "SignupFinished.html";

	/**
	 * ボタンテキスト
	 */
	private int buttonTextRes;

    /**
     * 次へボタン
     */
    private Button startButton;
	/**
	 * WebView
	 */
    private WebView webView;
	/**
	 * プログレス
	 */
    private ProgressBar progressBar;
    /**
     * 完読とみなす横スクロール位置
     */
    private int scrollTarget = Integer.MAX_VALUE;

	
    /**
     * エラーダイアログ表示
     */
    private void showErrorDialog (String message, DialogInterface.OnClickListener listener){
        new ConfirmDialog(this).showOk(message, listener);
    }

    /**
     * スクロール処理リスナ
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            // scrollTarget stays at its maximum until the page-width alert arrives, so no scroll
            // before then passes this check.
            if (webView.getScrollX() >= scrollTarget) {
            	// The label of the page kind is restored here, replacing the swipe hint set in
            	// onJsAlert.
            	startButton.setEnabled(true);
            	startButton.setText(buttonTextRes);
            }
        }
    };

    /**
     * ネットワークエラーダイアログ処理リスナ
     * 既知の種別ではボタンを有効化し、それ以外は終了
     */
    private final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // For the three page kinds the user may still continue after an error, so the button
            // is enabled even though the page is hidden; any other kind ends the screen.
            switch (guidanceKind) {
            case TrialStart:
            case TrialPatternSet:
            case SignupFinished:
            	GuidanceActivity.this.startButton.setEnabled(true);
            	break;
            default:
                // エラー終了
                GuidanceActivity.this.finish();
            	break;
            }
        }
    };
	
    /**
     * 「次へ」ボタン動作
     */
	@Override
    public void onClick(View v) {
        // RESULT_OK is the only result this screen sets; backing out leaves the default result.
        setResult(RESULT_OK);
        this.finish();
    }

	/**
	 * ガイダンスページ表示
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // アプリ設定の初期化
        AppConfig.init(getApplicationContext());
        
        setContentView(R.layout.activity_guidance);
        
        // インテントからの表示画面の特定
        Intent intent = getIntent();
        // Expected to be one of the GuidanceKind values; the switch further down uses it to pick
        // the page URL and button label.
        guidanceKind = (GuidanceKind) intent.getSerializableExtra("GuidanceKind");
        
        // 次へ ボタン
        startButton = (Button) findViewById(R.id.buttonStart);
        // 次へ ボタン処理の指定
        startButton.setOnClickListener(this);
        
        // プログレスバー
        progressBar = (ProgressBar) findViewById(R.id.progressGuidance);
        
        // WebView
        webView = (WebView) findViewById(R.id.webviewGuidance);
        // 縦スクロールバーをオーバーレイしない
        webView.setVerticalScrollbarOverlay(false);
        // スクロール処理リスナの定義
        webView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);

        // WebViewにWebClientを設定
        webView.setWebViewClient(new WebViewClient() {
            // ページ読込完了時の処理
            @Override
            public void onPageFinished(WebView view, String url) {
            	// ページ全体の幅を取得するJavascript呼び出し
            	webView.loadUrl("javascript:alert(Math.max.apply(null, [document.body.clientWidth, document.body.scrollWidth, document.documentElement.scrollWidth, document.documentElement.clientWidth]))");
            	// The width script answers through alert(), which onJsAlert intercepts; the
            	// progress bar is hidden without waiting for that answer.
            	progressBar.setVisibility(View.GONE);
            }
            
            // ページ開始時の処理
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
			}
            
            // 読込エラー処理
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The WebView and progress bar are hidden so that only the error dialog remains;
                // its listener then chooses between enabling the button and finishing.
                view.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                showErrorDialog(description, dialogListener);
            }

            // サイト遷移処理（アプリ内 / 外部）
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL containing the current page URL, such as the same page with a fragment,
                // loads in the WebView. Every other link is handed to an external viewer, and the
                // WebView does not load it.
                if(url.contains(pageUrl)) {
                    return false;
                }
                // 外部ブラウザ起動
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
        });
        
		// 画面表示設定
        // ユーザーエージェントの特定化
        webView.getSettings().setUserAgentString(AppConfig.WebConfig.userAgent());
        // Javascriptの有効化
        webView.getSettings().setJavaScriptEnabled(true);

        // Javascriptのアラートでページ幅を受け取る
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // ページ幅
                Integer maxWidth = Integer.parseInt(message) - 1;
                
                // 最終ページまでスクロールすれば完読とする
                float density = GuidanceActivity.this.getResources().getDisplayMetrics().density;
                // The alert's message is expected to be an integer width in CSS pixels. One is
                // subtracted, the result is scaled to device pixels, and the view width is taken
                // off, giving the last reachable scroll position. For example, a message of "1201"
                // with density 2.0 and a 720-pixel-wide WebView gives (1200 * 2) - 720 = 1680.
                scrollTarget = (int) (maxWidth * density) - webView.getWidth();
                // A page no wider than the view yields a target of zero or less, so the button is
                // enabled at once; otherwise the label switches to the swipe hint until the scroll
                // listener sees the target reached.
                if (webView.getScrollX() >= scrollTarget) {
                    startButton.setEnabled(true);
                } else {
                    startButton.setText(R.string.LS_GDC_ButtonSwipeToNext);
                }
                
                // Cancelling the alert and returning true means no alert dialog is ever shown to
                // the user.
                result.cancel();
                return true;
            }
        });
        
        // ボタンテキストとURLを決定する
        switch (guidanceKind) {
        case TrialStart:
        	buttonTextRes = R.string.LS_GDC_ButtonTrialStart;
        	pageUrl = TRIAL_START_URL;
        	break;
        case TrialPatternSet:
        	buttonTextRes = R.string.LS_GDC_ButtonTrialPatternSet;
        	pageUrl = TRIAL_PATTERN_SET_URL;
        	break;
        case SignupFinished:
        	buttonTextRes = R.string.LS_GDC_ButtonSignupFinished;
        	pageUrl = SIGNUP_FINISHED_URL;
        	break;
        default:
        	buttonTextRes = R.string.LS_CMN_End;
        	pageUrl = null;
        	break;
        }
        // ボタンを描画
    	startButton.setText(buttonTextRes);
    	
        // 画面のコンテンツを通信で取得する
        if (pageUrl != null) {
            // The configured headers are sent with the request; with no page URL nothing is
            // loaded, the WebView is hidden and the button is enabled straight away.
            webView.loadUrl(pageUrl, AppConfig.WebConfig.headers);
        } else {
            startButton.setEnabled(true);
            webView.setVisibility(View.INVISIBLE);
        }

	}



}
