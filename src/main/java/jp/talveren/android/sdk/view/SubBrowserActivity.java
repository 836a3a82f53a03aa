package jp.talveren.android.sdk.view;

import android.webkit.WebView;

import jp.talveren.android.sdk.R;

public class SubBrowserActivity extends BrowserActivityBase {
	@Override
	protected void setUpView() {
		setContentView(R.layout.sub_browser_layout);
		webView_ = (WebView) findViewById(R.id.subBrowserWeb);
	}
}
