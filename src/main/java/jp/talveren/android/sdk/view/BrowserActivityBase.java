/*
 * Base for screens built around one WebView. onCreate has the subclass lay out its views, then
 * picks up an optional loading indicator and attaches JavaScript plus the WebView and Chrome
 * clients. The default WebView client shows the indicator while a page loads and routes every link
 * through loadUrl, so a subclass can change navigation by overriding loadUrl. The back key walks
 * the WebView history before leaving the activity.
 */
package jp.talveren.android.sdk.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.talveren.android.sdk.Domain;
import jp.talveren.android.sdk.Gree;
import jp.talveren.android.sdk.R;

/**
 * WebView を一つ持つブラウザ画面の基底。
 */
public abstract class BrowserActivityBase extends Activity {

	protected WebView webView_ = null;
	protected View loadingIndicator_ = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setUpView must assign webView_ before setUpWebView uses it, and the indicator stays null
		// unless that layout has the loadingIndicator id.
		setUpView();
		loadingIndicator_ = findViewById(R.id.loadingIndicator);
		setUpWebView();
	}

	/**
	 * setContentView し、webView_ を設定する。
	 */
	protected abstract void setUpView();

	protected void setUpWebView() {
		webView_.getSettings().setJavaScriptEnabled(true);
		webView_.setWebViewClient(getCustomWebViewClient());
		webView_.setWebChromeClient(getCustomWebChromeClient());
	}

	protected WebViewClient getCustomWebViewClient() {
		return new CustomWebViewClientBase();
	}

	protected WebChromeClient getCustomWebChromeClient() {
		return new CustomWebChromeClientBase();
	}

	/**
	 * プラットフォームのクッキーを設定する。他アプリから受け取ったセッションがあればそれも。
	 */
	protected void setUpCookie() {
		CookieManager aCookieManager = CookieManager.getInstance();
		aCookieManager.setAcceptCookie(true);
		String aRootDomain = Domain.getRootDomain();
		aCookieManager.setCookie(aRootDomain, getString(R.string.ua_type_cookie));
		aCookieManager.setCookie(aRootDomain, "androidSDKVersion=" + Gree.getVersion());
		// The app id fills the url_scheme_cookie_format resource to make the third cookie.
		aCookieManager.setCookie(aRootDomain, String.format(getString(R.string.url_scheme_cookie_format), getString(R.string.app_id)));
		String aSharedSession = Gree.getInstance().getSharedSession();
		if (aSharedSession != null) {
			// The session decrypted in setupCredentials becomes the gssid cookie on the root
			// domain.
			aCookieManager.setCookie(aRootDomain, "gssid=" + aSharedSession);
		}
	}

	/**
	 * Subclasses can override this to stop the back key from stepping back through page history.
	 */
	protected boolean canGoBack() {
		return webView_.canGoBack();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
			webView_.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void loadUrl(String url) {
		webView_.loadUrl(url);
	}

	protected void goHome() {
		webView_.loadUrl(Domain.getSnsUrl());
	}

	protected class CustomWebViewClientBase extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (loadingIndicator_ != null) {
				loadingIndicator_.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (loadingIndicator_ != null) {
				loadingIndicator_.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Calling loadUrl and returning true keeps every navigation inside this WebView and
			// passes it through any subclass override of loadUrl.
			loadUrl(url);
			return true;
		}
	}

	protected class CustomWebChromeClientBase extends WebChromeClient {
	}
}
