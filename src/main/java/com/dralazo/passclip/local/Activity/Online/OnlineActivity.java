/*
 * Shows one web page in a WebView, picked by the intent extras "PageKind", "PageMethod",
 * "UseOfflineCache" and "Url", and sets the title bar text and an optional reload button to match.
 * The mailForm and membercard_auth pages are held in pendingUrl while PatternActivity runs in
 * MODE_AUTH. onActivityResult loads the held page only on RESULT_OK and otherwise closes this
 * screen. loadPage records the part of the url before '?' as currentUrl, and
 * shouldOverrideUrlLoading sends any link lacking that prefix to an outside viewer. JavaScript
 * alerts and confirms become ConfirmDialogs whose buttons answer the saved JsResult.
 */
package com.dralazo.passclip.local.Activity.Online;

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
import app.sync.WebCache;
import app.store.SettingStore;

import com.dralazo.passclip.local.Activity.Pattern.PatternActivity;
import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.PPRTitleBar;

import java.io.UnsupportedEncodingException;

/**
 * Title bar callbacks: the left button closes the screen, the right one (shown only for some
 * kinds) reloads.
 */
public class OnlineActivity extends Activity implements PPRTitleBar.TitleBarListener{
	
	/**
	 * Sent as the serializable extra "PageKind"; none and other have no case of their own and fall
	 * into the default branch, so they show the help page.
	 */
	public enum PageKind{
		none,
		mailForm,
		help,
		summary,
		security,
		agreement,
		privacypolicy,
		news,
		copyright,
		staffcredit,
		membercard,
		membercard_auth,
		what_is_pattern,
		other
	}
	
	private WebView webView;
	private ProgressBar progressBar;
	private PageKind pageKind;
	/**
	 * From the extra "PageMethod", default 0; only the value 1 changes how loadPage sends the
	 * query part.
	 */
	private int pageMethod;
	private boolean useOfflineCache;
	private String currentUrl;
	/**
	 * True only for mailForm; it stops the back key from stepping back through WebView history, so
	 * back leaves the screen instead.
	 */
	private boolean mailFormActive;
	/**
	 * Url waiting for pattern authentication; while it is non-null, onPause wipes form data, HTTP
	 * auth data, cache and history, and onActivityResult clears it once the page is loaded.
	 */
	private String pendingUrl;
	/**
	 * The one JsResult awaiting a dialog answer; each dialog listener confirms or cancels it and
	 * then drops it.
	 */
	private JsResult pendingJsResult;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.init(this.getApplicationContext());
		this.setContentView(R.layout.activity_online);
		PPRTitleBar titleBar = (PPRTitleBar)this.findViewById(R.id.title_bar);
		titleBar.setOnTitleBarListener(this);
		titleBar.setButtonLeft(R.drawable.navigation_back);
		this.webView = (WebView)this.findViewById(R.id.webviewOnline);
		this.progressBar = (ProgressBar)this.findViewById(R.id.progressOnline);
		
		this.webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				// Runs only after the first finished page of this activity; with the offline cache
				// on, it passes the intent's "Url" to WebCache.loadPage.
				if(firstLoad){
					firstLoad = false;
					if(useOfflineCache){
						WebCache webCache = new WebCache(OnlineActivity.this);
						webCache.loadPage(OnlineActivity.this.getIntent().getStringExtra("Url"), false);
					}
				}
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if(useOfflineCache && WebCache.isCached(failingUrl)){ // fall back to the cached copy
					loadPage(WebCache.getFileUrl(failingUrl));
					OnlineActivity.this.webView.getSettings().setDefaultTextEncodingName("utf-8");
				}else{
					// No cached copy, or cache off: hide the progress bar and page, show the error
					// text, and close the screen when OK is tapped.
					progressBar.setVisibility(View.INVISIBLE);
					view.setVisibility(View.INVISIBLE);
					showAlertDialog(description, finishListener);
				}
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Containment test against the path before '?'. Example: currentUrl
				// baseUrl+"help_android" keeps baseUrl+"help_android/faq" inside the WebView,
				// while any other host opens via ACTION_VIEW, and returning true stops the WebView
				// from loading it.
				if(!url.contains(currentUrl)){
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                startActivity(intent);
	                return true;
				}
				return false;
			}
			
			// Per-client flag so the cache step in onPageFinished happens once, not on every later
			// page.
			private boolean firstLoad = true;
		});
		
		this.webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// Returning true tells the WebView the app shows the dialog itself; the script
				// waits until the saved result is confirmed.
				pendingJsResult = result;
				showAlertDialog(message, alertListener);
				return true;
			}
			
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				// OK answers confirm() and Cancel answers cancel(), which the page's confirm()
				// call receives as true or false.
				pendingJsResult = result;
				showConfirmDialog(message, confirmListener, cancelListener);
				return true;
			}
		});
		
		this.webView.getSettings().setUserAgentString(AppConfig.WebConfig.userAgent());
		this.webView.getSettings().setJavaScriptEnabled(true);
		mailFormActive = false;
		pendingUrl = null;
		String title = null;
		String url = null;
		// Extras read here drive the switch below, loadPage and the error handler.
		this.pageKind = (PageKind)this.getIntent().getSerializableExtra("PageKind");
		this.pageMethod = this.getIntent().getIntExtra("PageMethod", 0);
		this.useOfflineCache = this.getIntent().getBooleanExtra("UseOfflineCache", false);
		
		// Built for every kind but started only by membercard_auth and mailForm, with request code
		// authentication.
		Intent authenticationIntent = new Intent(this, PatternActivity.class);
		authenticationIntent.putExtra("mode", PatternActivity.MODE_AUTH);
		
		// Cases that set no url leave loading to onActivityResult via pendingUrl, or to nothing at
		// all, since only a non-empty url is loaded at the end.
		switch(this.pageKind){
			case staffcredit:
				title = this.getString(R.string.LS_OL1_Title_StaffCredit);
				url = AppConfig.Config.baseUrl + "staffcredit";
				break;
			case summary:
				title = this.getString(R.string.LS_OL1_Title_Summary,"PassClip");
				url = AppConfig.Config.baseUrl + "howitworks";
				break;
			case agreement:
				title = this.getString(R.string.LS_OL1_Title_Agreement);
				// The url depends on AppMode; in a mode that is neither Master nor Local it stays
				// null and no page loads.
				if(AppConfig.AppMode.current == AppConfig.AppMode.Mode.Master){
					url = AppConfig.Config.baseUrl + "userpolicy";
				}
				if(AppConfig.AppMode.current == AppConfig.AppMode.Mode.Local){
					url = AppConfig.Config.baseUrl + "passclip_l_tos";
				}
				break;
			case copyright:
				title = this.getString(R.string.LS_OL1_Title_CopyrightInfo);
				url = "file:///android_asset/CopyrightInfo.html";
				break;
			case news:
				title = this.getString(R.string.LS_OL1_Title_News);
				// news and membercard take their address straight from the "Url" extra.
				url = this.getIntent().getStringExtra("Url");
				break;
			case privacypolicy:
				title = this.getString(R.string.LS_OL1_Title_PrivacyPolicy);
				url = AppConfig.Config.baseUrl + "privacy-policy";
				break;
			case security:
				title = this.getString(R.string.LS_OL1_Title_Security);
				url = AppConfig.Config.baseUrl + "security";
				break;
			case membercard:
				title = this.getString(R.string.LS_OL1_Title_Badge);
				url = this.getIntent().getStringExtra("Url");
				break;
			case membercard_auth:
				// loaded after pattern authentication
				title = this.getString(R.string.LS_OL1_Title_Badge);
				this.pendingUrl = this.getIntent().getStringExtra("Url");
				this.startActivityForResult(authenticationIntent, OnlineActivityRequestCode.authentication);
				break;
			case mailForm:
				// loaded after pattern authentication
				title = this.getString(R.string.LS_OL1_Title_MailForm);
				SettingStore dataStore = new SettingStore(this);
				this.mailFormActive = true;
				// With PageMethod 1, loadPage splits this into the mailForm.php path and the
				// "uid=…" query, which is then sent as POST data.
				this.pendingUrl = AppConfig.Config.baseUrl + "mailForm.php?uid=" + dataStore.getUid();
				this.startActivityForResult(authenticationIntent, OnlineActivityRequestCode.authentication);
				break;
			case help:
			default:
				title = this.getString(R.string.LS_OL1_Title_Help);
				if(AppConfig.AppMode.current == AppConfig.AppMode.Mode.Master){
					url = AppConfig.Config.baseUrl + "help_android";
				}
				if(AppConfig.AppMode.current == AppConfig.AppMode.Mode.Local){
					url = AppConfig.Config.baseUrl + "help_for_passclip_l";
				}
				break;
			// Only Local mode sets a title and url here; in other modes the title is null and
			// nothing loads.
			case what_is_pattern:
				if(AppConfig.AppMode.current == AppConfig.AppMode.Mode.Local){
					title = this.getString(R.string.LS_OL1_Title_WhatIsPattern);
					url = AppConfig.Config.baseUrl + "help_for_passclip_l/pattern";
				}
				break;
		}
		
		titleBar.setTitle(title);
		// Only these kinds get a reload button, which triggers onRightClick.
		if(this.pageKind == PageKind.help ||
		   this.pageKind == PageKind.membercard || 
		   this.pageKind == PageKind.membercard_auth){
			titleBar.setButtonRight(this.getString(R.string.LS_CMN_Reload));
		}
		if(url != null && !url.isEmpty()){
			this.loadPage(url);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, or a missing pendingUrl, finishes this screen, so
		// leaving the pattern screen also leaves the protected page.
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == OnlineActivityRequestCode.authentication){
			if(resultCode == RESULT_OK && this.pendingUrl != null){
				this.loadPage(this.pendingUrl);
				this.pendingUrl = null;
			}else{
				this.finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks WebView history first; on the mail form, or with no history, it falls through
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && !this.mailFormActive && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Wipes stored WebView data only while a page is still waiting for authentication.
		if(this.pendingUrl != null){
			WebViewDatabase db = WebViewDatabase.getInstance(this);
			db.clearFormData();
			db.clearHttpAuthUsernamePassword();
			this.webView.clearCache(true);
			this.webView.clearHistory();
		}
		super.onPause();
	}
	
	private void loadPage(String url){
		String[] param = url.split("\\?", 2);
		this.currentUrl = param[0];
		// page method 1 posts the query part to the page
		if(this.pageMethod == 1){
			// Method 1 loads the bare path with the config headers, then posts the query as UTF-8
			// bytes to the same path.
			this.webView.loadUrl(this.currentUrl, AppConfig.WebConfig.headers);
			if(param.length > 1){
				try {
					// UTF-8 is a charset every Java platform must support, so the empty catch is
					// not expected to run.
					this.webView.postUrl(this.currentUrl, param[1].getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {}
			}
		}else{
			// Any other method loads the full url, query included, as a GET with the config
			// headers.
			this.webView.loadUrl(url, AppConfig.WebConfig.headers);
		}
	}
	
	@Override
	public void onRightClick() {
		this.webView.reload();
	}

	@Override
	public void onLeftClick() {
		this.finish();
	}
	
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener cancelListener){
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.showYesNo(message, okListener, cancelListener);
    }
	
	private void showAlertDialog(String message, final DialogInterface.OnClickListener okListener){
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.showOk(message,okListener);
    }
	
	private final DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			OnlineActivity.this.pendingJsResult.confirm();
			OnlineActivity.this.pendingJsResult = null;
		} 
	};
	
	private final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			OnlineActivity.this.pendingJsResult.confirm();
			OnlineActivity.this.pendingJsResult = null;
		}
	};
	
	private final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			OnlineActivity.this.pendingJsResult.cancel();
			OnlineActivity.this.pendingJsResult = null;
		}
	};
	
	/**
	 * Used after a load error: tapping OK closes the whole screen.
	 */
	private final DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			OnlineActivity.this.finish();
		}
	};
	
}

/**
 * Request code that onActivityResult matches to tell the pattern check's result apart.
 */
final class OnlineActivityRequestCode{
	static final int authentication = 6000;
}
