/*
 * Turns a session handed over from another app into this app's own OAuth access token, on a
 * background thread. It fetches a request token and opens the authorize URL with the session as
 * the gssid cookie and with redirects off. It then reads oauth_verifier from the Location header,
 * exchanges it for an access token, and refreshes the user through Gree. The handler receives 1
 * only if the user ends up authenticated.
 */
package jp.talveren.android.sdk.util;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import jp.talveren.android.sdk.Gree;
import jp.talveren.android.sdk.R;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 他アプリから受け取ったセッションで、このアプリのアクセストークンを得る。
 * 終わるとハンドラに 1 (成功) か 0 (失敗) を送る。
 */
public class TokenRetriever {
	private Activity mActivity;
	/**
	 * Only checked for null; the session actually sent is the one Gree.getSharedSession returns.
	 */
	private String mSharedSession;
	private Handler mHandler;

	/**
	 * @param aSharedSession 他アプリから受け取った暗号化セッション。Gree.setupCredentials で開いたものを使う。
	 */
	public TokenRetriever(Activity aActivity, String aSharedSession, Handler aHandler) {
		mActivity = aActivity;
		mSharedSession = aSharedSession;
		mHandler = aHandler;
	}

	public void requestAccessTokenAndStartApplication() {
		new Thread(new Runnable() {
			public void run() {
				// The message is queued to the handler, which runs it on its own looper's thread
				// rather than on this worker thread.
				mHandler.sendMessage(Message.obtain(mHandler, retrieveAccessToken() ? 1 : 0));
			}
		}).start();
	}

	private boolean retrieveAccessToken() {
		Gree aGree = Gree.getInstance();
		String aSession = aGree.getSharedSession();
		// Both the constructor's session and the one Gree decrypted in setupCredentials must be
		// present.
		if (mSharedSession == null || aSession == null) {
			return false;
		}
		try {
			// Also leaves the request token in the consumer, which the access-token exchange at
			// the end needs.
			String aAuthorizeUrl = aGree.getAuthProvider().retrieveRequestToken(aGree.getAuthConsumer(),
					mActivity.getString(R.string.oauth_callback_url));

			// セッションを持って認可ページを開くと、プラットフォームはすぐにコールバックへ転送する
			DefaultHttpClient aClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(aClient.getParams(), Gree.getTimeoutForInternalHTTPConnection());
			HttpConnectionParams.setSoTimeout(aClient.getParams(), Gree.getTimeoutForInternalHTTPConnection());
			HttpProtocolParams.setUserAgent(aClient.getParams(), Gree.getHTTPUAString());
			// With redirects off, the first response's Location header can be read directly
			// instead of being followed.
			HttpClientParams.setRedirecting(aClient.getParams(), false);
			HttpGet aRequest = new HttpGet(aAuthorizeUrl);
			aRequest.setHeader("Cookie", "gssid=" + aSession);
			Header aLocation = aClient.execute(aRequest).getFirstHeader("Location");
			// The response body is never read; only the header taken above is used after shutdown.
			aClient.getConnectionManager().shutdown();
			// For a Location such as callback?oauth_token=T&oauth_verifier=V the verifier is V. A
			// missing header or a missing parameter ends in false.
			String aVerifier = (aLocation == null) ? null : Uri.parse(aLocation.getValue()).getQueryParameter("oauth_verifier");
			if (aVerifier == null) {
				Log.d("TokenRetriever", "the platform did not authorize the shared session.");
				return false;
			}

			aGree.getAuthProvider().retrieveAccessToken(aGree.getAuthConsumer(), aVerifier);
			// Success needs both a 0 result from the refresh and an authenticated user.
			return aGree.updateUserInfo(mActivity) == 0 && aGree.hasAuthenticated();
		} catch (Exception aE) {
			Log.d("TokenRetriever", aE.toString());
			return false;
		}
	}
}
