/*
 * Handles navigation for the game WebView by passing commands encoded in the URL fragment to the
 * hosting title activity and blocking every other load.
 */
package jp.co.mirezo.taptap;

import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.util.HashMap;

public class GreeWebView extends WebViewClient {

	private Dialog dialog = null;

	private void dismissDialog() {
		dialog.dismiss();
		dialog = null;
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, String url) {
		// Example: a fragment of SEL=invite&x=a=b yields SEL→invite and x→a=b, because each pair
		// splits only at its first equals sign.
		if (url.contains("#") && url.contains("SEL=")) {
			// クエリ文字列を解析
			String[] queryArray = URLDecoder.decode(
					url.substring(url.lastIndexOf("#") + 1)).split("&");
			HashMap<String, String> aQueryMap = new HashMap<String, String>();

			// Map に登録
			for (int i = 0; i < queryArray.length; i++) {
				if (queryArray[i] != null && queryArray[i].contains("=")) {
					String[] aParamSet = queryArray[i].split("=", 2);
					aQueryMap.put(aParamSet[0], aParamSet[1]);
				}
			}

			if (aQueryMap.containsKey("SEL")) {
				if (aQueryMap.get("SEL").equals("testDialogRanking")) {
					// 結果表示用のダイアログ表示
					title context = (title)view.getContext();
					final String baseText = "<a href=\"http://mpf.talveren.jp/2022\">TapTap for GREE</a>";
					context.showMoodDialog(baseText + aQueryMap.get("message"),true);
					
					return true;
				} else if (aQueryMap.get("SEL").equals("invite")) {
					title context = (title)view.getContext();
					context.showInviteDialog();
					return true;
				}
			}
			return true;
		}
		// Every path returns true, so the WebView itself never follows a link.
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Calls the page's pageReady function after each load completes.
		view.loadUrl("javascript:pageReady();");
	}

}
