/*
 * Shows a server login page in a WebView and returns the value the page passes back through a
 * redirect. The page is slotlogin.php under the configured base URL, with the caller's "SSO" extra
 * added as the sso query parameter when present. Navigation to the same path with "?result=" is
 * intercepted; the text after it is returned as "response_sso" with RESULT_OK, and the screen
 * closes. JavaScript alert and confirm calls are shown as app dialogs, and web data is cleared on
 * every pause.
 */
package com.dralazo.passclip.local.Activity.Edit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.ProgressBar;

import app.AppConfig;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.PPRTitleBar;

/**
 * Web SSOスロット選択
 */
public class SlotLoginActivity extends Activity implements PPRTitleBar.TitleBarListener {

    private WebView webView;
    private ProgressBar progressBar;

    private String baseUrl;
    /**
     * The JsResult of the JavaScript dialog now on screen; each button listener confirms or
     * cancels it and then clears it, and the page waits until one of them runs.
     */
    private JsResult pendingResult;

    private final DialogInterface.OnClickListener alertOkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int id) {
            pendingResult.confirm();
            pendingResult = null;
        }
    };

    private final DialogInterface.OnClickListener confirmOkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int id) {
            pendingResult.confirm();
            pendingResult = null;
        }
    };

    private final DialogInterface.OnClickListener confirmCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int id) {
            pendingResult.cancel();
            pendingResult = null;
        }
    };

    /**
     * Used after a load error so that the OK button closes the screen.
     */
    private final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int id) {
            finish();
        }
    };

    private void loadPage(String url) {
        // Keeps the URL without its query string: base + "slotlogin.php?sso=x" gives base +
        // "slotlogin.php", which shouldOverrideUrlLoading matches against.
        baseUrl = url.split("\\?", 2)[0];
        webView.loadUrl(url, AppConfig.WebConfig.headers);
    }

    private void showConfirm(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        new ConfirmDialog(this).showYesNo(message, okListener, cancelListener);
    }

    private void showAlert(String message, DialogInterface.OnClickListener okListener) {
        new ConfirmDialog(this).showOk(message, okListener);
    }

    // PPRTitleBar.TitleBarListener
    @Override
    public void onRightClick() {
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    // Activity
    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.init(getApplicationContext());
        // 画面設定
        setContentView(R.layout.activity_edit_slotlogin);
        PPRTitleBar titleBar = (PPRTitleBar) findViewById(R.id.title_bar);
        titleBar.setOnTitleBarListener(this);
        titleBar.setButtonLeft(R.drawable.navigation_back);
        titleBar.setTitle(getString(R.string.LS_ESL_Title_SlotLogin));
        // WebView設定
        webView = ((WebView) findViewById(R.id.webviewEditSlotLogin));
        progressBar = (ProgressBar) findViewById(R.id.progressEditSlotLogin);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                // Hides both the page and the progress bar, then shows the error description; its
                // OK button closes the screen through dismissListener.
                progressBar.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.INVISIBLE);
                showAlert(description, dismissListener);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // With baseUrl ending in slotlogin.php, a navigation to slotlogin.php?result=abc
                // returns "abc". Any other URL is loaded in the WebView only when it starts with
                // baseUrl; returning true for all the rest stops the WebView from loading them.
                String baseUrlResult = baseUrl + "?" + "result=";
                int result = url.indexOf(baseUrlResult);
                if (result == 0) {
                    Intent intent = new Intent();
                    intent.putExtra("response_sso", url.substring(result + baseUrlResult.length()));
                    setResult(RESULT_OK, intent);
                    finish();
                    return true;
                }
                return url.indexOf(baseUrl) != 0;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Returning true tells the WebView that the app handles the dialog, so
                // pendingResult must later be answered by one of the button listeners.
                pendingResult = result;
                showAlert(message, alertOkListener);
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                pendingResult = result;
                showConfirm(message, confirmOkListener, confirmCancelListener);
                return true;
            }
        });
        webView.getSettings().setUserAgentString(AppConfig.WebConfig.userAgent());
        webView.getSettings().setJavaScriptEnabled(true);
        // 指定ページリクエスト
        String url = AppConfig.Config.baseUrl + "slotlogin.php";
        String param = getIntent().getStringExtra("SSO");
        if (param != null && !param.isEmpty()) {
            url += "?sso=" + param;
        }
        loadPage(url);
    }

    @Override
    protected void onPause() {
        // Runs on every pause, before super.onPause. Saved form entries, stored HTTP auth
        // credentials, the cache including disk files and the back history are all dropped each
        // time the screen leaves the foreground.
        WebViewDatabase mDb = WebViewDatabase.getInstance(this);
        mDb.clearFormData();
        mDb.clearHttpAuthUsernamePassword();
        webView.clearCache(true);
        webView.clearHistory();
        super.onPause();
    }
}
