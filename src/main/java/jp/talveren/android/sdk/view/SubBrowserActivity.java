/*
 * Shows the URL in the launching intent's data in a WebView, with a current-URL line, an optional
 * navigation bar and a menu for back, reload and close. It reuses the base class's WebView setup
 * and puts its own progress bar in place as the loading indicator.
 */
package jp.talveren.android.sdk.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import jp.talveren.android.sdk.R;

/**
 * 外部の URL を開くサブブラウザ。intent の data を開く。
 */
public class SubBrowserActivity extends BrowserActivityBase {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Replaces whatever the base onCreate found, so the base client shows and hides
		// progressBar.
		loadingIndicator_ = findViewById(R.id.progressBar);
		if (getIntent().getBooleanExtra("isNavigationBarHidden", false)) {
			findViewById(R.id.navigationBar).setVisibility(View.GONE);
		}
		// The intent must carry data, since its URL is loaded directly.
		loadUrl(getIntent().getData().toString());
	}

	@Override
	protected void setUpView() {
		setContentView(R.layout.sub_browser_layout);
		webView_ = (WebView) findViewById(R.id.subBrowserWeb);
	}

	@Override
	protected WebViewClient getCustomWebViewClient() {
		return new CustomWebViewClientBase() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				((TextView) findViewById(R.id.currentUrl)).setText(url);
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.sub_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_back:
			webView_.goBack();
			return true;
		case R.id.menu_reload:
			webView_.reload();
			return true;
		case R.id.menu_close:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
