/*
 * Keeps score submissions in memory keyed by nonce, mirrors them to private shared preferences as
 * a JSON array under "score", and posts them on a timer until each one is dropped. init must run
 * before anything else, because it opens the preferences and builds the map through restore;
 * restore reloads saved entries and starts the timer if any remain. setObject adds an entry,
 * rewrites the stored array and starts polling. Each timer run posts every entry, removes the
 * dropped ones, rewriting the stored array after each removal, and stops the timer once the map is
 * empty; startPolling and that final check lock on the same instance.
 */
package jp.talveren.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ScoreRequestQueue {
	public static ScoreRequestQueue mInstance;

	/**
	 * Maps a nonce string to the HashMap of that request's fields. It is a ConcurrentHashMap so
	 * the timer thread can iterate while setObject adds entries, without
	 * ConcurrentModificationException.
	 */
	private ConcurrentHashMap mScoreQueueMap;
	private Timer mPollingTimer;
	/**
	 * 1000 * 30 = 30000 ms between polling runs; the first run starts with no delay.
	 */
	private static final long GREE_SCOREREQUEST_POLLING_INTERVAL_IN_MILLISEC = 1000 * 30;
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor mSharedPrefEditor;
	
	/**
	 * Creates the single instance on first call. The map and preferences stay null until init
	 * runs, so init must come before setObject.
	 */
	public static ScoreRequestQueue getInstance() {		
		if (mInstance == null) {
			mInstance = new ScoreRequestQueue();
		}
		return mInstance;
	}

	private ScoreRequestQueue() {
	}
	public void init(Context context) {
		mSharedPreferences = context.getSharedPreferences("Gree",
				Activity.MODE_PRIVATE);
		mSharedPrefEditor = mSharedPreferences.edit();
		restore();
	}

	/**
	 * Empties each inner request map and then the outer map.
	 */
	private void clearScoreQueue() {
		if (mScoreQueueMap != null) {
			for (Iterator i = mScoreQueueMap.keySet().iterator(); i.hasNext();) {
				String aKey = (String) i.next();
				HashMap aHash = (HashMap) mScoreQueueMap.get(aKey);
				aHash.clear();
			}
			mScoreQueueMap.clear();
		}
	}

	/**
	 * Replaces the map with the saved entries. A missing key reads as "[]", which gives an empty
	 * map and no timer. On malformed JSON it returns false; entries parsed before the failure stay
	 * in the map, but polling is not started.
	 */
	private boolean restore() {
		clearScoreQueue();
		mScoreQueueMap = new ConcurrentHashMap();
		try {
			JSONArray aJsonArray = new JSONArray(mSharedPreferences.getString("score", "[]"));
			for (int i = 0; i < aJsonArray.length(); i++) {
				JSONObject aJsonObject = aJsonArray.getJSONObject(i);
				HashMap<String, String> aRequestMap = new HashMap<String, String>();
				Iterator<String> anIterator = aJsonObject.keys();
				while (anIterator.hasNext()) {
					String key = anIterator.next();
					String value = aJsonObject.getString(key);
					if (value != null) {
						aRequestMap.put(key, value);
					}
				}
				// The nonce is the map key, so an entry without one is dropped. When two saved
				// entries share a nonce, the later one replaces the earlier.
				if (aRequestMap.get("nonce") != null) {
					mScoreQueueMap.put(aRequestMap.get("nonce"), aRequestMap);
				}
			}
			if (!mScoreQueueMap.isEmpty()) {
				startPolling();
			}
			return true;
		} catch(JSONException e) {
			Log.d("ScoreRequestQueue_restore", e.toString());
			return false;
		}
	}
	
	/**
	 * Rewrites the whole queue each time. An empty queue removes the key instead of storing "[]";
	 * restore treats the missing key as empty.
	 */
	private boolean sync() {
		try {
			if (mScoreQueueMap == null || mScoreQueueMap.size() == 0) {
				mSharedPrefEditor.remove("score");
				mSharedPrefEditor.commit();
			} else {
				JSONArray aJsonArray = new JSONArray();
				for (Iterator i = mScoreQueueMap.keySet().iterator(); i.hasNext(); ) {
					JSONObject aJsonObject = new JSONObject();
					String aKey = (String) i.next();
					HashMap aHash = (HashMap) mScoreQueueMap.get(aKey);
					for (Iterator j = aHash.keySet().iterator(); j.hasNext(); ) {
						String aName = (String) j.next();
						aJsonObject.put(aName, aHash.get(aName));
					}
					aJsonArray.put(aJsonObject);
				}
				mSharedPrefEditor.putString("score", aJsonArray.toString());
				mSharedPrefEditor.commit();
			}
			return true;						
		} catch(JSONException e) {
			Log.d("ScoreRequestQueue_sync", e.toString());
			return false;
		}
	}
	
	/**
	 * nonce, score and hash must all be non-null. The caller's map itself is stored, so a later
	 * 201 response clears the caller's map too. A repeated nonce replaces the earlier entry.
	 */
	public boolean setObject(Map params) {
		if (params == null) {
			Log.d("ScoreRequestQueue", "setObject was canceled because params is null");
			return false;
		}
		if (params.get("nonce") == null) {
			Log.d("ScoreRequestQueue", "setObject was canceled because nonce is null.");
			return false;
		}
		if (params.get("score") == null) {
			Log.d("ScoreRequestQueue", "setObject was canceled because score is null.");
			return false;
		}
		if (params.get("hash") == null) {
			Log.d("ScoreRequestQueue", "setObject was canceled because hash is null.");
			return false;
		}
		
		boolean aResult = false;
		mScoreQueueMap.put((String) params.get("nonce"), params);
		aResult = sync();
		// Does nothing if a timer is already running. The return value reflects only whether
		// persisting succeeded.
		startPolling();
		
		return aResult;
	}
	
	private boolean removeFromQueue(String aNonce) {
		mScoreQueueMap.remove(aNonce);
		return sync();
	}
	
	/**
	 * Creates a timer only when none exists, so repeated calls never stack polling tasks.
	 */
	private synchronized void startPolling() {
		if (mPollingTimer == null && mScoreQueueMap != null) {
			mPollingTimer = new Timer();
			mPollingTimer.schedule(new PollingTask(), 0, GREE_SCOREREQUEST_POLLING_INTERVAL_IN_MILLISEC);
		}
	}
	
	/**
	 * Nulls the field after cancel because a cancelled Timer cannot be scheduled again;
	 * startPolling then builds a fresh one.
	 */
	private void stopPolling() {
		if (mPollingTimer != null) {
			mPollingTimer.cancel();
			mPollingTimer = null;
		}
	}
	
	/**
	 * Returns true when the entry should leave the queue, either after a 201 or when params is
	 * empty. Any other status, or any signing or I/O error, returns false and keeps the entry for
	 * the next run.
	 */
	private boolean postSignedScoreSync(Map params) {
		try {
			String aQueryParam = generateQueryJson(params);
			
			/*
			 * An empty request counts as success so that it is not retried.
			 */
			if (aQueryParam == null ) {
				Log.d("ScoreRequestQueue_postSignedScoreSync", "Posted params was null. Post Cancelled.");
				return true;				
			}
			
			HttpClient aClient = new DefaultHttpClient();
			
			HttpConnectionParams.setConnectionTimeout(aClient.getParams(),
				Gree.getTimeoutForInternalHTTPConnection());
			HttpConnectionParams.setSoTimeout(aClient.getParams(),
				Gree.getTimeoutForInternalHTTPConnection());
			aClient.getParams().setParameter(HttpProtocolParams.USER_AGENT, Gree.getHTTPUAString());
	
			HttpPost aRequest = new HttpPost(Domain.getApiEndpoint() + "/gamescore/@me/@self/@app");
			
			aRequest.setHeader("Content-Type", "application/json");
			aRequest.setEntity(new StringEntity(aQueryParam));
			
			Gree.getInstance().signHttpPost(aRequest);
			
			HttpResponse aServerResponse = aClient.execute(aRequest);
			
			BufferedReader aTmpBufferedReader = new BufferedReader(
				new InputStreamReader(aServerResponse.getEntity().getContent()));
	
			// The body is read only so it can be logged with a non-201 status.
			String aResultString = "";
			String aBufferLineString;
			while ((aBufferLineString = aTmpBufferedReader.readLine()) != null) {
				aResultString += aBufferLineString;
			}
			aClient.getConnectionManager().shutdown();
	
			if (aServerResponse.getStatusLine().getStatusCode() == 201) {
				// This clears the same map object that the queue holds for this nonce.
				params.clear();
				return true;
			} else {
				Log.d("ScoreRequestQueue_postSignedScoreSync", "request gets non 201 response: [" + aServerResponse.getStatusLine().getStatusCode() + "]" + aResultString);
				return false;
			}
		} catch(OAuthMessageSignerException e) {
			Log.d("ScoreRequestQueue_postSignedScoreSync", e.toString());
			return false;
		} catch(OAuthExpectationFailedException e) {
			Log.d("ScoreRequestQueue_postSignedScoreSync", e.toString());
			return false;
		} catch(OAuthCommunicationException e) {
			Log.d("ScoreRequestQueue_postSignedScoreSync", e.toString());
			return false;
		} catch(ClientProtocolException e) {
			Log.d("ScoreRequestQueue_postSignedScoreSync", e.toString());
			return false;
		} catch(IOException e) {
			Log.d("ScoreRequestQueue_postSignedScoreSync", e.toString());
			return false;
		}
	}
	
	/**
	 * Returns null for a null or empty map, and postSignedScoreSync treats that as success. Every
	 * value is cast to String. For example, {nonce=n1, score=100, hash=h} becomes one JSON object
	 * holding those three fields. On JSONException the fields put so far are still returned.
	 */
	private String generateQueryJson(Map params) {
		JSONObject aJsonObj = new JSONObject();
		String aResult = null;
		if (params != null && params.size() > 0) {
			try {
				Set s = params.keySet();
				Iterator i = s.iterator();
				String aParamName;
				while ( i.hasNext() ) {
					aParamName = (String) i.next();
					aJsonObj.put(aParamName, (String) params.get(aParamName));
				}
			} catch (JSONException aE) {
				Log.d("ScoreRequestQueue_generateQueryJson()", "Couldn't generate JSONObject for query.");
				Log.d("ScoreRequestQueue_generateQueryJson()", aE.toString());
			}
			aResult = aJsonObj.toString();
		}
		return aResult;
	}
	
	/**
	 * Runs on the timer's thread. Entries that fail to post stay in the map and are tried again 30
	 * s later.
	 */
	private class PollingTask extends TimerTask {
		@Override
		public void run() {
			for (Iterator i = mScoreQueueMap.keySet().iterator(); i.hasNext(); ) {
				String aKey = (String) i.next();
				if (aKey == null) {
					removeFromQueue(aKey);
				} else if (aKey.toLowerCase().equals("null")) {
					removeFromQueue(aKey);
				} else {
					Map aMap = (Map) mScoreQueueMap.get(aKey);
					if (postSignedScoreSync(aMap)) {
						removeFromQueue(aKey);					
					} else {
						Log.d("ScoreRequestQueue_onPollingFire", "Failed to post.");
					}
				}
			}
			// 空と見てから止めるまでの間に積まれたスコアを取りこぼさないよう、startPolling と排他にする
			synchronized (ScoreRequestQueue.this) {
				if (mScoreQueueMap.isEmpty()) {
					stopPolling();
				}
			}
		}
	}
}
