/*
 * Holds the app's single SDK state. init reads the OAuth consumer key and secret from the manifest
 * meta-data and builds the OAuth consumer and provider against Domain's OAuth root.
 * setupCredentials then loads the saved user, starts the score queue once, and opens any session
 * passed in from another app. Later calls such as hasToken, getNickname and postScoreAsync read
 * mUserInfo and mContext, so init and then setupCredentials must run first. Each score is sent
 * with a SHA-1 hash over nonce, score and secret, and the best score per user is kept in private
 * preferences.
 */
package jp.talveren.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.UUID;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * GREE SDK の窓口。アプリごとに一つ。
 */
public class Gree {
	private static final String VERSION = "1.0.0";
	/**
	 * Twenty seconds, returned by getTimeoutForInternalHTTPConnection and used by TokenRetriever
	 * for both the connect and the read timeout.
	 */
	private static final int HTTP_TIMEOUT_IN_MILLISEC = 20 * 1000;
	// アプリ間で受け渡すセッションの鍵。UserInfo が端末の ANDROID_ID を足す。
	public static final String SSO_SESSION_KEY = "GREEApp/SSOSession";

	/**
	 * Created on the first getInstance call and then kept for the life of the process.
	 */
	private static Gree mInstance;

	private Context mContext;
	private CommonsHttpOAuthConsumer mOAuthConsumer;
	private CommonsHttpOAuthProvider mOAuthProvider;
	private String mConsumerSecret;
	private UserInfo mUserInfo;
	/**
	 * Decrypted session from another app, or null; every setupCredentials call resets it first.
	 */
	private String mSharedSession;
	private String mExternalRequestedUrl;
	private boolean mIsNetworkConnected = false;
	/**
	 * Keeps ScoreRequestQueue.init to the first setupCredentials call, even though
	 * setupCredentials can run again, for example from SSOAuthActivity.
	 */
	private boolean mIsScoreQueueStarted = false;

	public static Gree getInstance() {
		if (mInstance == null) {
			mInstance = new Gree();
		}
		return mInstance;
	}

	private Gree() {
	}

	/**
	 * @return 0: 成功, -1: アプリが GREE 用に設定されていない, -2: その他の失敗
	 */
	public int init(String aAppId, String aAppFullName, Context aContext) {
		try {
			Bundle aMetaData = aContext.getPackageManager().getApplicationInfo(aContext.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			// A missing app id, missing meta-data or missing consumer key returns -1 before any
			// field is assigned, so earlier fields stay unchanged.
			if (aAppId == null || aAppId.length() == 0 || aMetaData == null
					|| aMetaData.getString("jp.talveren.android.sdk.consumer_key") == null) {
				return -1;
			}
			// The application context is kept instead of aContext, so the singleton does not hold
			// on to a passed-in activity.
			mContext = aContext.getApplicationContext();
			mConsumerSecret = aMetaData.getString("jp.talveren.android.sdk.consumer_secret");
			mOAuthConsumer = new CommonsHttpOAuthConsumer(aMetaData.getString("jp.talveren.android.sdk.consumer_key"),
					mConsumerSecret);
			String aOAuthRoot = Domain.getOauthRootPath();
			mOAuthProvider = new CommonsHttpOAuthProvider(aOAuthRoot + "/request_token", aOAuthRoot + "/access_token",
					aOAuthRoot + "/authorize");
			return 0;
		} catch (Exception aE) {
			return -2;
		}
	}

	/**
	 * 保存済みのトークンを読み込み、初回は送り残したスコアの送信を再開する。
	 * 他アプリから受け取った暗号化セッションがあれば開いて持っておく。
	 */
	public void setupCredentials(String aSharedSession, Context aContext) {
		// The new UserInfo is given the consumer built by init, so init must have run before this.
		mUserInfo = new UserInfo(mOAuthConsumer, aContext);
		mUserInfo.restoreCredentials();
		if (!mIsScoreQueueStarted) {
			ScoreRequestQueue.getInstance().init(mContext);
			mIsScoreQueueStarted = true;
		}
		mSharedSession = null;
		// An empty string is treated like null and leaves mSharedSession null.
		if (aSharedSession != null && aSharedSession.length() > 0) {
			mSharedSession = UserInfo.decryptSession(SSO_SESSION_KEY, aSharedSession, aContext);
		}
	}

	public String getSharedSession() {
		return mSharedSession;
	}

	/**
	 * このアプリのセッションを、他アプリへ渡せるよう暗号化して返す。セッションがなければ null。
	 */
	public String getEncryptedSession(Context aContext) {
		// Reads the gssid value from the WebView cookie store for the root domain. Pairs are split
		// on a semicolon plus any spaces, so for "a=1; gssid=xyz" the loop encrypts "xyz". Only
		// the first gssid pair is used.
		String aCookie = CookieManager.getInstance().getCookie(Domain.getRootDomain());
		if (aCookie != null) {
			for (String aPair : aCookie.split(";\\s*")) {
				if (aPair.startsWith("gssid=")) {
					return UserInfo.encryptSession(SSO_SESSION_KEY, aPair.substring("gssid=".length()), aContext);
				}
			}
		}
		return null;
	}

	public boolean hasToken() {
		// Checks the stored tokens through UserInfo.hasToken with the saved context, but returns
		// false until setupCredentials has created mUserInfo.
		return mUserInfo != null && UserInfo.hasToken(mContext);
	}

	public boolean hasAuthenticated() {
		return mUserInfo != null && mUserInfo.hasAuthenticated();
	}

	public String getNickname() {
		// mUserInfo is not checked here, so setupCredentials must have run first.
		return mUserInfo.getNickname();
	}

	/**
	 * @return UserInfo.update() の結果。成功すればセッションクッキーも更新する。
	 */
	public int updateUserInfo(Context aContext) {
		int aResult = mUserInfo.update();
		// The cookie is refreshed only when the update returned 0 and the user is authenticated.
		// TokenRetriever calls this right after fetching an access token.
		if (aResult == 0 && mUserInfo.hasAuthenticated()) {
			mUserInfo.updateSessionCookie(aContext);
		}
		return aResult;
	}

	public void signHttpGet(HttpGet aRequest) throws OAuthMessageSignerException, OAuthExpectationFailedException,
			OAuthCommunicationException {
		// Signs with whatever token the consumer holds at the moment; the provider puts that token
		// there during the OAuth exchange.
		mOAuthConsumer.sign(aRequest);
	}

	public void signHttpPost(HttpPost aRequest) throws OAuthMessageSignerException, OAuthExpectationFailedException,
			OAuthCommunicationException {
		mOAuthConsumer.sign(aRequest);
	}

	public CommonsHttpOAuthProvider getAuthProvider() {
		return mOAuthProvider;
	}

	public CommonsHttpOAuthConsumer getAuthConsumer() {
		return mOAuthConsumer;
	}

	public void setNetworkConnected(boolean aIsConnected) {
		mIsNetworkConnected = aIsConnected;
	}

	public String getExternalRequestedUrl() {
		return mExternalRequestedUrl;
	}

	public void setExternalRequestedUrl(String aUrl) {
		mExternalRequestedUrl = aUrl;
	}

	/**
	 * GREEアプリ (バージョン10以上) がなく、自身もGREEアプリでなければ true。
	 */
	public boolean shouldRecommendGreeApp(Context aContext) {
		// The platform's own app never recommends itself.
		if (aContext.getPackageName().equals("jp.talveren.android.app")) {
			return false;
		}
		try {
			PackageInfo aInfo = aContext.getPackageManager().getPackageInfo("jp.talveren.android.app", 0);
			// Versions below 10 count as too old, so versionCode 9 gives true and 10 gives false.
			return aInfo.versionCode < 10;
		} catch (PackageManager.NameNotFoundException aE) {
			return true;
		}
	}

	/**
	 * スコアを ScoreRequestQueue に入れる。送信は ScoreRequestQueue が行う。
	 * aResultHandler があれば、キューに入れば 1、入らなければ 0 を送る。
	 */
	public void postScoreAsync(int aScore, Handler aResultHandler) {
		String aNonce = UUID.randomUUID().toString();
		HashMap<String, String> aParams = new HashMap<String, String>();
		aParams.put("nonce", aNonce);
		aParams.put("score", String.valueOf(aScore));
		// For nonce N, score 120 and secret S, the hashed string is N followed by "120" and then
		// S.
		aParams.put("hash", sha1Hex(aNonce + aScore + mConsumerSecret));
		boolean aResult = ScoreRequestQueue.getInstance().setObject(aParams);
		// The saved high score moves only when the queue accepted the score and the score beats
		// the current user's saved value; isHighScore with null reads the same key that is written
		// here.
		if (aResult && isHighScore(aScore, null)) {
			getPreferences().edit().putInt("highscore." + mUserInfo.getUserId(), aScore).commit();
		}
		if (aResultHandler != null) {
			aResultHandler.sendMessage(Message.obtain(aResultHandler, aResult ? 1 : 0));
		}
	}

	/**
	 * aUserId (null なら今のユーザー) がこれまでに送った最高スコアを超えていれば true。
	 */
	public boolean isHighScore(int aScore, String aUserId) {
		String aUser = (aUserId != null) ? aUserId : mUserInfo.getUserId();
		// With no saved entry the default is Integer.MIN_VALUE, so any first score except
		// MIN_VALUE itself counts as a high score.
		return aScore > getPreferences().getInt("highscore." + aUser, Integer.MIN_VALUE);
	}

	private SharedPreferences getPreferences() {
		// High scores live in the private preferences file "Gree", under the key "highscore."
		// followed by the user id.
		return mContext.getSharedPreferences("Gree", Activity.MODE_PRIVATE);
	}

	private static String sha1Hex(String aText) {
		try {
			StringBuilder aHex = new StringBuilder();
			// Each digest byte becomes two lowercase hex digits, so the 20-byte SHA-1 digest gives
			// a 40-character string.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(aText.getBytes("UTF-8"))) {
				aHex.append(String.format("%02x", b));
			}
			return aHex.toString();
		} catch (Exception aE) {
			// Java platforms must provide SHA-1 and UTF-8, so any exception here is rethrown as
			// unchecked rather than declared.
			throw new IllegalStateException(aE);
		}
	}

	public static String getVersion() {
		return VERSION;
	}

	public static String getHTTPUAString() {
		return "GREE-Android-SDK/" + VERSION + " (Android " + android.os.Build.VERSION.RELEASE + ")";
	}

	public static int getTimeoutForInternalHTTPConnection() {
		return HTTP_TIMEOUT_IN_MILLISEC;
	}
}
