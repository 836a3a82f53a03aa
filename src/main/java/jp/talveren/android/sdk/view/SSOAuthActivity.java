/*
 * Handles SSO intents between apps. Answers to this app's own requests go to SplashActivity, and
 * the activity finishes at once. For a request from another app, it first makes sure Gree is set
 * up. It answers hasToken straight away with this package name or an empty string. For
 * getPermission, it opens the browser for confirmation and, once that returns, replies with the
 * encrypted session or an empty string. Every reply is an ACTION_SEND intent addressed to the
 * requesting package.
 */
package jp.talveren.android.sdk.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.talveren.android.sdk.Gree;
import jp.talveren.android.sdk.R;
import jp.talveren.android.sdk.util.Base64;

/**
 * アプリ間 SSO の窓口 (ACTION_SEND, GREEApp/SSOAuthRequest)。
 * 依頼 (hasToken, getPermission) に答え、自分の依頼への答え (hasTokenResult, getPermissionResult) を SplashActivity へ渡す。
 */
public class SSOAuthActivity extends Activity {
	private static final int REQUEST_SSO_CONFIRM = 1;
	private String mRequestPackageName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent aIntent = getIntent();
		String aAction = aIntent.getStringExtra("action");
		// Kept in a field because answer, including the call from onActivityResult, addresses the
		// reply to this package after onCreate has returned.
		mRequestPackageName = aIntent.getStringExtra("packagename");
		if ("hasTokenResult".equals(aAction)) {
			SplashActivity.handleSSOToken(aIntent.getStringExtra("result"));
			finish();
			return;
		}
		if ("getPermissionResult".equals(aAction)) {
			SplashActivity.unlockSSOWait(aIntent.getStringExtra("result"));
			finish();
			return;
		}

		Gree aGree = Gree.getInstance();
		// Set-up runs whenever hasToken is false, which includes a fresh process where
		// setupCredentials has not run yet.
		if (!aGree.hasToken()) {
			aGree.init(getString(R.string.app_id), getString(R.string.app_fullname), this);
			aGree.setupCredentials(null, this);
		}
		if ("getPermission".equals(aAction)) {
			// 依頼元アプリの確認画面をブラウザで開く
			Intent aBrowser = new Intent().setComponent(new ComponentName(getPackageName(),
					getString(R.string.browser_activity_class_name)));
			aBrowser.putExtra("isSSOAuthActivity", true);
			aBrowser.putExtra("appid", aIntent.getStringExtra("appid"));
			// If the package cannot be read, the name and icon extras are left out and the browser
			// still opens.
			try {
				PackageManager aManager = getPackageManager();
				ApplicationInfo aInfo = aManager.getApplicationInfo(mRequestPackageName, 0);
				aBrowser.putExtra("appname", aManager.getApplicationLabel(aInfo).toString());
				aBrowser.putExtra("appicon", getIconDataUrl(aManager.getApplicationIcon(aInfo)));
			} catch (Exception aE) {
				Log.d("SSOAuthActivity_onCreate()", aE.toString());
			}
			startActivityForResult(aBrowser, REQUEST_SSO_CONFIRM);
		} else {
			// Any action other than the two result actions and getPermission is answered as
			// hasToken.
			answer("hasTokenResult", aGree.hasToken() ? getPackageName() : "");
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1 は許可。それ以外 (拒否、閉じた) は空の答え
		String aSession = (resultCode == 1) ? Gree.getInstance().getEncryptedSession(this) : null;
		// A null session, such as when no gssid cookie exists, also sends an empty answer.
		answer("getPermissionResult", aSession != null ? aSession : "");
		finish();
	}

	private void answer(String aAction, String aResult) {
		Intent aAnswer = new Intent(Intent.ACTION_SEND);
		aAnswer.setType("GREEApp/SSOAuthRequest");
		aAnswer.setPackage(mRequestPackageName);
		// The reply names this package so the requester knows where to send its own answers.
		aAnswer.putExtra("packagename", getPackageName());
		aAnswer.putExtra("action", aAction);
		aAnswer.putExtra("result", aResult);
		startActivity(aAnswer);
	}

	private static String getIconDataUrl(Drawable aIcon) throws IOException {
		// Drawables with no intrinsic size report -1, so taking the max with 1 keeps the bitmap at
		// least 1 by 1 pixel.
		Bitmap aBitmap = Bitmap.createBitmap(Math.max(aIcon.getIntrinsicWidth(), 1), Math.max(aIcon.getIntrinsicHeight(), 1),
				Bitmap.Config.ARGB_8888);
		aIcon.setBounds(0, 0, aBitmap.getWidth(), aBitmap.getHeight());
		aIcon.draw(new Canvas(aBitmap));
		ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		Base64.OutputStream aBase64 = new Base64.OutputStream(aOut);
		aBitmap.compress(Bitmap.CompressFormat.PNG, 100, aBase64);
		// close flushes the last one or two bytes, with padding, before the buffer is read.
		aBase64.close();
		return "data:image/png;base64," + aOut.toString();
	}
}
