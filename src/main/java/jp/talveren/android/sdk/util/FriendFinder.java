package jp.talveren.android.sdk.util;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;
import java.util.ArrayList;

import jp.talveren.android.sdk.Gree;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * 連絡先の電話番号を aTargetUrl へ送り、その答えを WebView に表示する。終われば aHandler へ知らせる。
 */
public class FriendFinder implements Runnable {
	private WebView webView_;
	private Activity activity_;
	private String targetUrl_;
	private Handler handler_;

	public FriendFinder(WebView aWebView, Activity aActivity, String aTargetUrl, Handler aHandler) {
		webView_ = aWebView;
		activity_ = aActivity;
		targetUrl_ = aTargetUrl;
		handler_ = aHandler;
	}

	public void run() {
		ArrayList<NameValuePair> aPhones = new ArrayList<NameValuePair>();
		// Each phone number becomes its own "phone" field, so the same name repeats in the form.
		Cursor aCursor = activity_.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		while (aCursor.moveToNext()) {
			aPhones.add(new BasicNameValuePair("phone", aCursor.getString(0)));
		}
		aCursor.close();

		try {
			HttpClient aClient = new DefaultHttpClient();
			// Both timeouts come from Gree, 20 seconds each.
			HttpConnectionParams.setConnectionTimeout(aClient.getParams(), Gree.getTimeoutForInternalHTTPConnection());
			HttpConnectionParams.setSoTimeout(aClient.getParams(), Gree.getTimeoutForInternalHTTPConnection());
			aClient.getParams().setParameter(HttpProtocolParams.USER_AGENT, Gree.getHTTPUAString());

			HttpPost aRequest = new HttpPost(targetUrl_);
			aRequest.setEntity(new UrlEncodedFormEntity(aPhones, "UTF-8"));
			HttpResponse aResponse = aClient.execute(aRequest);
			// The body is read as UTF-8 whatever the response declares.
			final String aHtml = EntityUtils.toString(aResponse.getEntity(), "UTF-8");

			activity_.runOnUiThread(new Runnable() {
				public void run() {
					// targetUrl_ is the base URL, so relative links in the answer resolve against
					// the server that sent it.
					webView_.loadDataWithBaseURL(targetUrl_, aHtml, "text/html", "utf-8", null);
					handler_.sendEmptyMessage(0);
				}
			});
		} catch (IOException aE) {
			Log.d("FriendFinder_run()", aE.toString());
			// Message 0 is sent after an I/O failure too. It only signals that the work has ended.
			handler_.sendEmptyMessage(0);
		}
	}
}
