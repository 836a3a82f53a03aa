/*
 * Reads the SSO request extras into fields of MainBrowserActivityBase before calling
 * super.onCreate, then labels and wires the app button. When the screen was opened from the game,
 * the button finishes and returns there; otherwise it starts the app activity named in resources.
 */
package jp.talveren.android.sdk.view;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.talveren.android.sdk.R;

/**
 * プラットフォームのブラウザ画面 (browser_activity_class_name)。
 * SSOAuthActivity から開かれたときは、依頼元アプリの SSO 確認を行う。
 */
public class MainBrowserActivity extends MainBrowserActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final Intent aIntent = getIntent();
		mIsSSOAuthActivity = aIntent.getBooleanExtra("isSSOAuthActivity", false);
		mSSOAppId = aIntent.getStringExtra("appid");
		mSSOAppName = aIntent.getStringExtra("appname");
		mSSOAppIcon = aIntent.getStringExtra("appicon");

		super.onCreate(savedInstanceState);

		final boolean aIsInsideApp = aIntent.getBooleanExtra("isInsideApp", false);
		// appButton_ is only used after super.onCreate has run.
		appButton_.setText(aIsInsideApp ? R.string.navi_app_button_label_resume : R.string.navi_app_button_label_start);
		appButton_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (aIsInsideApp) {
					// ゲームから開かれたときは、ゲームへ戻る
					finish();
				} else {
					startActivity(new Intent().setComponent(new ComponentName(getPackageName(),
							getString(R.string.app_activity_package_name))));
				}
			}
		});
	}
}
