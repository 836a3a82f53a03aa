/*
 * Keeps the signed-in user's OAuth token and secret, user id, nickname and a token-valid flag in
 * private shared preferences, and refreshes them from the platform API. update fetches the profile
 * with a signed GET; on 200 it stores the profile, saves the consumer's current token pair and
 * marks it valid, while client-side error statuses and signing failures clear the stored
 * credentials through setAccessTokenValidity(false). restoreCredentials loads a saved pair back
 * into the consumer before signed calls. updateSessionCookie fetches a fresh session value and
 * sets it, with other cookies, for the WebView on the root domain. encryptSession and
 * decryptSession wrap the AES helper with a key extended by the device's ANDROID_ID.
 */
package jp.talveren.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import jp.talveren.android.sdk.util.AESEnc;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

class UserInfo {
	private CommonsHttpOAuthConsumer mOAuthConsumer;
	/**
	 * Static so hasToken can read it without an instance. Each constructor call replaces it, so
	 * hasToken needs a UserInfo to have been built first.
	 */
	private static SharedPreferences mSharedPreferences;
	/**
	 * Held in memory only, so it is false at the start of each process until
	 * setAccessTokenValidity sets it.
	 */
	private boolean mHasAuthenticated = false;
	
	public UserInfo(CommonsHttpOAuthConsumer aOAuthConsumer, Context aContext) {
		mSharedPreferences = aContext.getSharedPreferences("Gree", Activity.MODE_PRIVATE);
		mOAuthConsumer = aOAuthConsumer;
	}
	
	/**
	 * The key is the given string with ANDROID_ID appended when one exists, so it matches
	 * encryptSession's key only on the same device. Returns null when decryption throws.
	 */
	public static String decryptSession(String aKeyForSessionOpen, String aEncryptedSession, Context aContext) {
		String aAndroidId = Settings.System.getString(aContext.getContentResolver(), Settings.System.ANDROID_ID);
		if (aAndroidId != null) {
			aKeyForSessionOpen += aAndroidId;
		} else {
			Log.d("UserInfo_decryptSession()", "AndroidID is null. Is this runnning on Emulator, or non-Android Market supporting device??");
		}
		String aSession = null;
		try {
			aSession = AESEnc.decrypt(aKeyForSessionOpen, aEncryptedSession);
		} catch (Exception aE) {
			Log.d("UserInfo_decryptSession()", "Failed to decrypt session info");
			Log.d("UserInfo_decryptSession()", aE.toString());
		}
		return aSession;
	}
	
	/**
	 * Builds the key the same way as decryptSession. Any exception yields null with nothing
	 * logged.
	 */
	public static String encryptSession(String aKeyForSessionOpen, String aSession, Context aContext) {
		String aAndroidId = Settings.System.getString(aContext.getContentResolver(), Settings.System.ANDROID_ID);
		if (aAndroidId != null) {
			aKeyForSessionOpen += aAndroidId;
		} else {
			Log.d("UserInfo_encryptSession()", "AndroidID is null. Is this runnning on Emulator, or non-Android Market supporting device??");
		}
		String aResult = null;
		try {
			aResult = AESEnc.encrypt(aKeyForSessionOpen, aSession);
		} catch (Exception aE) {
			;
		}
		return aResult;
	}
	
	/**
	 * Passing false also removes the token, secret, user id and nickname, so restoreCredentials
	 * returns false afterwards. Passing true only sets the flag and leaves stored values alone.
	 */
	public void setAccessTokenValidity(boolean aIsValid) {
		mHasAuthenticated = aIsValid;
		SharedPreferences.Editor anEditor = mSharedPreferences.edit();
		if ( aIsValid ) {
			anEditor.putBoolean("hasToken", true);
		} else {
			anEditor.putBoolean("hasToken", false);
			anEditor.remove("token");
			anEditor.remove("tokenSecret");
			anEditor.remove("userid");
			anEditor.remove("nickname");	
		}
		anEditor.commit();
	}
	
	/**
	 * Reads the persisted flag, which survives restarts, unlike hasAuthenticated.
	 */
	public static boolean hasToken(Context aContext) {
		return mSharedPreferences.getBoolean("hasToken", false);
	}
	
	public boolean hasAuthenticated() {
		return mHasAuthenticated;
	}

	/**
	 * Leaves cookies untouched and returns false when no session could be fetched.
	 */
	public boolean updateSessionCookie(Context aContext) {
		boolean aResult = false;
		String aNewSession = getNewSessionFromPlatform();
		if (aNewSession != null) {
			CookieManager aCookieManager = CookieManager.getInstance();
			// createInstance must precede CookieSyncManager.getInstance() below, which throws
			// IllegalStateException if no instance was created.
			CookieSyncManager.createInstance(aContext);
			aCookieManager.setAcceptCookie(true);
			aCookieManager.removeExpiredCookie();
			String aRootDomain = Domain.getRootDomain();
			aCookieManager.setCookie(aRootDomain, aContext.getString(R.string.ua_type_cookie));
			aCookieManager.setCookie(aRootDomain, "androidSDKVersion=" + Gree.getVersion());
			aCookieManager.setCookie(aRootDomain, String.format(aContext.getString(R.string.url_scheme_cookie_format)
					, aContext.getString(R.string.app_id)));
			// The fetched session value goes in as the gssid cookie on the same root domain as the
			// other three.
			aCookieManager.setCookie(aRootDomain, "gssid=" + aNewSession);
			CookieSyncManager.getInstance().sync();
			aResult = true;
		}
		return aResult;
	}

	/**
	 * Sends a signed GET and, on 200, returns entry.gssid from the JSON body; for example,
	 * {"entry":{"gssid":"abc"}} gives "abc". A non-200 status, signing, network or JSON error
	 * returns null.
	 */
	private String getNewSessionFromPlatform() {
		String aSession = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			
		    HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
		    		Gree.getTimeoutForInternalHTTPConnection());
		    HttpConnectionParams.setSoTimeout(httpClient.getParams(),
		    		Gree.getTimeoutForInternalHTTPConnection());
		    httpClient.getParams().setParameter(HttpProtocolParams.USER_AGENT,
		    		Gree.getHTTPUAString());
		    
			HttpGet httpGet = new HttpGet(Domain.getApiEndpoint() + "/touchsession/@me/@self");
		    Gree.getInstance().signHttpGet(httpGet);
			HttpResponse serverResponse = httpClient.execute(httpGet);
			
			if (serverResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader tmpBufferedReader = new BufferedReader(
						new InputStreamReader(serverResponse.getEntity().getContent()));
	
				String resultString = "";
				String bufferLineString;
				// Lines are joined without newlines, which the JSON parser tolerates.
				while ((bufferLineString = tmpBufferedReader.readLine()) != null) {
					resultString += bufferLineString;
				}
				JSONObject json = new JSONObject(resultString);

				JSONObject entry = json.getJSONObject("entry");
				aSession = entry.getString("gssid");
			} else {
				Log.d("UserInfo_getNewSessionFromPlatform()", "request gets non 200 response: [" + serverResponse.getStatusLine().getStatusCode() + "]");
			}
			httpClient.getConnectionManager().shutdown();
		} catch(OAuthMessageSignerException e) {
			Log.d("UserInfo_getNewSessionFromPlatform()", e.toString());
		} catch(OAuthExpectationFailedException e) {
			Log.d("UserInfo_getNewSessionFromPlatform()", e.toString());
		} catch(OAuthCommunicationException e) {
			Log.d("UserInfo_getNewSessionFromPlatform()", e.toString());
		} catch(ClientProtocolException e) {
			Log.d("UserInfo_getNewSessionFromPlatform()", e.toString());
		} catch(IOException e) {
			Log.d("UserInfo_getNewSessionFromPlatform()", e.toString());
		} catch (JSONException e) {
			Log.d("UserInfo_getNewSessionFromPlatform()", e.toString());
		}
		return aSession;
	}
	
	/*
	 * updates nickname and userid with platform.
	 */
	public int update() {
		int aResult;
		try {
			String params = "?fields=displayName,id";

			HttpClient httpClient = new DefaultHttpClient();
			
		    HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
		    		Gree.getTimeoutForInternalHTTPConnection());
		    HttpConnectionParams.setSoTimeout(httpClient.getParams(),
		    		Gree.getTimeoutForInternalHTTPConnection());
		    httpClient.getParams().setParameter(HttpProtocolParams.USER_AGENT,
		    		Gree.getHTTPUAString());
	
			HttpGet httpGet = new HttpGet(Domain.getApiEndpoint() + "/people/@me/@self" + params);
		    
		    Gree.getInstance().signHttpGet(httpGet);
			HttpResponse serverResponse = httpClient.execute(httpGet);
			
			if (serverResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader tmpBufferedReader = new BufferedReader(
						new InputStreamReader(serverResponse.getEntity().getContent()));
	
				String resultString = "";
				String bufferLineString;
				while ((bufferLineString = tmpBufferedReader.readLine()) != null) {
					resultString += bufferLineString;
				}
				JSONObject json = new JSONObject(resultString);

				JSONObject entry = json.getJSONObject("entry");
				// getString throws when a field is missing, so the result is -2. If only id is
				// missing, the nickname has already been saved.
				setNickname(entry.getString("displayName"));
				setUserId(entry.getString("id"));
				
				// save access token
				saveCredentials();
				
				// Runs after the token pair is saved, so the flag is set only once the credentials
				// are stored.
				setAccessTokenValidity(true);
				Gree.getInstance().setNetworkConnected(true);
				aResult = 0;
			} else {
				Log.d("UserInfo", "request gets non 200 response: [" + serverResponse.getStatusLine().getStatusCode() + "]");
				// 5xx はサーバー側の一時的な失敗。トークンは断られていないので残す
				boolean aIsServerError = serverResponse.getStatusLine().getStatusCode() >= 500;
				if (!aIsServerError) {
					setAccessTokenValidity(false);
				}
				// Any received response, even an error status, counts as connectivity.
				Gree.getInstance().setNetworkConnected(true);
				aResult = aIsServerError ? -2 : 0;
			}
			httpClient.getConnectionManager().shutdown();
		} catch(OAuthMessageSignerException e) {
			Log.d("UserInfo", e.toString());
			// Signing failures clear the stored credentials, while communication and protocol
			// failures keep them.
			setAccessTokenValidity(false);
			aResult = -2;
		} catch(OAuthExpectationFailedException e) {
			Log.d("UserInfo", e.toString());
			setAccessTokenValidity(false);
			aResult = -2;
		} catch(OAuthCommunicationException e) {
			Log.d("UserInfo", e.toString());
			aResult = -2;
		} catch(ClientProtocolException e) {
			// ClientProtocolException extends IOException and is caught first, so it gives -2
			// rather than -1.
			Log.d("UserInfo", e.toString());
			aResult = -2;
		} catch(IOException e) {
			Log.d("UserInfo", e.toString());
			aResult = -1;
		} catch (JSONException e) {
			Log.d("UserInfo", e.toString());
			aResult = -2;
		}
		return aResult;
	}

	public void setNickname(String a_nickname) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString("nickname", a_nickname);
		editor.commit();
	}

	public String getNickname() {
		return mSharedPreferences.getString("nickname", null);
	}
	
	public void setUserId(String a_userId) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString("userid", a_userId);
		editor.commit();
	}

	public String getUserId() {
		return mSharedPreferences.getString("userid", null);
	}
	
	/**
	 * Both token and secret must be stored; otherwise the consumer is left untouched and false is
	 * returned.
	 */
	public boolean restoreCredentials() {
		boolean aResult = false;
		String aToken = mSharedPreferences.getString("token", null);
		String aTokenSecret = mSharedPreferences.getString("tokenSecret", null);
		if (aToken != null && aTokenSecret != null) {
			mOAuthConsumer.setTokenWithSecret(aToken, aTokenSecret);
			aResult = true;
		}
		return aResult;
	}
	
	/**
	 * Stores whatever token pair the consumer currently holds, for restoreCredentials to reload
	 * later.
	 */
	public void saveCredentials() {
		SharedPreferences.Editor anEditor = mSharedPreferences.edit();
		anEditor.putString("token", mOAuthConsumer.getToken());
		anEditor.putString("tokenSecret", mOAuthConsumer.getTokenSecret());
		anEditor.commit();
	}
}
