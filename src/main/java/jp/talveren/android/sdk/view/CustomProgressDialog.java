/*
 * Configures an indeterminate progress dialog whose message falls back to a resource string when
 * none is given, and sets its title and whether back can cancel it.
 */
package jp.talveren.android.sdk.view;

import android.app.ProgressDialog;
import android.content.Context;

import jp.talveren.android.sdk.R;

/**
 * 読み込み中を示すダイアログ。
 */
public class CustomProgressDialog extends ProgressDialog {

	public CustomProgressDialog(Context aContext) {
		super(aContext);
	}

	/**
	 * @param aMessage 表示する文。null なら既定の文
	 * @param aTitle タイトル。null ならなし
	 * @param aIsCancelable 戻るキーで閉じられるか
	 */
	public void init(String aMessage, String aTitle, boolean aIsCancelable) {
		setMessage(aMessage != null ? aMessage : getContext().getString(R.string.dialog_progress_message));
		setTitle(aTitle);
		setIndeterminate(true);
		setCancelable(aIsCancelable);
	}
}
