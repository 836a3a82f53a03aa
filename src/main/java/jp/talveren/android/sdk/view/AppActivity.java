/*
 * Base for the game's own screen. onCreate stacks a bar, whose button opens the browser activity
 * named in resources, above the subclass's view from getClientView. showMoodDialog and
 * showInviteDialog load platform pages into a WebView dialog and report its life to
 * dialogHandler_, so a subclass must call setDialogHandler before showing either dialog.
 */
package jp.talveren.android.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLEncoder;

import jp.talveren.android.sdk.Domain;
import jp.talveren.android.sdk.R;

/**
 * ゲーム画面の基底。上に GREE ボタンの帯、下にアプリの画面。
 * ダイアログの出来事は dialogHandler_ へ: 1 開いた, 2 つぶやき完了, 3 閉じた, 4 キャンセル。
 */
public abstract class AppActivity extends Activity {
	protected Handler dialogHandler_;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ステータスバー: GREE ボタンでブラウザを開く
		LinearLayout aBar = new LinearLayout(this);
		Button aButton = new Button(this);
		aButton.setText("GREE");
		aButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// isInsideApp tells the browser it was opened from the game, so its app button
				// finishes and returns here.
				startActivity(new Intent().setComponent(new ComponentName(getPackageName(),
						getString(R.string.browser_activity_class_name))).putExtra("isInsideApp", true));
			}
		});
		aBar.addView(aButton);
		LinearLayout aLayout = new LinearLayout(this);
		aLayout.setOrientation(LinearLayout.VERTICAL);
		aLayout.addView(aBar);
		// getClientView runs inside this onCreate, so fields a subclass sets after super.onCreate
		// are not set yet when it is called.
		aLayout.addView(getClientView());
		setContentView(aLayout);
	}

	protected abstract View getClientView();

	public void setDialogHandler(Handler aHandler) {
		dialogHandler_ = aHandler;
	}

	/**
	 * つぶやき投稿ダイアログ。aIsHtml なら aText を HTML として見出しに出す。
	 */
	public void showMoodDialog(String aText, boolean aIsHtml) {
		// The URL always carries the raw aText URL-encoded with the platform default charset, even
		// when the title renders it as HTML; "a b" becomes message=a+b.
		showWebDialog(aIsHtml ? Html.fromHtml(aText) : aText, "/?mode=mood&message=" + URLEncoder.encode(aText));
	}

	public void showInviteDialog() {
		showWebDialog(null, "/?mode=invite");
	}

	private void showWebDialog(CharSequence aTitle, String aPath) {
		final Dialog aDialog = new Dialog(this, R.style.Theme_WebViewDialog);
		aDialog.setContentView(R.layout.webview_dialog_layout);
		((TextView) aDialog.findViewById(R.id.dialogTitle)).setText(aTitle);
		aDialog.findViewById(R.id.dismiss_dialog).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				aDialog.dismiss();
				// Dismissing does not fire the cancel listener, so the close button reports only
				// 3, while a back-key cancel reports 4.
				dialogHandler_.sendEmptyMessage(3);
			}
		});
		aDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface aInterface) {
				dialogHandler_.sendEmptyMessage(4);
			}
		});
		WebView aWebView = (WebView) aDialog.findViewById(R.id.dialog_web);
		aWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView aView, String aUrl) {
				// 投稿が済んだら閉じる
				if (aUrl.contains("mode=mood&act=done")) {
					aDialog.dismiss();
					dialogHandler_.sendEmptyMessage(2);
				}
			}
		});
		aWebView.loadUrl(Domain.getSnsUrl() + aPath);
		aDialog.show();
		// Sent right after show, before the page has loaded.
		dialogHandler_.sendEmptyMessage(1);
	}
}
