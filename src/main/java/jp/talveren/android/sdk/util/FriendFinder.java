package jp.talveren.android.sdk.util;

import android.app.Activity;
import android.os.Handler;
import android.webkit.WebView;

public class FriendFinder implements Runnable {
	public FriendFinder(WebView aWebView, Activity aActivity, String aTargetUrl, Handler aHandler) {
	}

	public void run() {
	}
}
