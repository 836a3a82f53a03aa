/*
 * Runs the main embedded browser: on creation it picks a sign-in path, runs OAuth request-token
 * and access-token exchanges on background tasks, and then loads the home page in the WebView.
 * Navigation requests come back through the custom WebView client, which turns greeapp-scheme
 * links into native actions (retry, SSO answers, friend search, legal dialog, external intents)
 * and routes other pages through the base class. Page JavaScript reaches native code through the
 * GreeAppJs bridge for image picking; the picked or captured image is Base64-encoded off the main
 * thread and handed back with setMoodImage. A background handler thread polls a log URL with the
 * WebView's cookies while the activity is between onResume and onStop. The provider and consumer
 * fields are filled by RequestTokenTask and read later by AccessTokenTask, so the token exchanges
 * must run in that order.
 */
package jp.talveren.android.sdk.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Locale;

import jp.talveren.android.sdk.Domain;
import jp.talveren.android.sdk.Gree;
import jp.talveren.android.sdk.ImageProvider;
import jp.talveren.android.sdk.R;
import jp.talveren.android.sdk.util.Base64;
import jp.talveren.android.sdk.util.FriendFinder;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base Activity for the main GREE browser.
 */
public abstract class MainBrowserActivityBase extends BrowserActivityBase {

	/**
	 * Filled in RequestTokenTask.doInBackground and reused by AccessTokenTask, which needs the
	 * same consumer that holds the request token.
	 */
	private CommonsHttpOAuthConsumer consumer_ = null;
	private CommonsHttpOAuthProvider provider_ = null;

	/**
	 * File URI the camera is asked to write to; read back in onActivityResult when the capture
	 * returns no data.
	 */
	private Uri takenPhotoUri_;
	private CustomProgressDialog thumbnailProgressDialog_ = null;
	private CustomProgressDialog loadingProgressDialog_;
	private Button topButton_ = null;

	private Dialog legalWebViewDialog_ = null;
	private WebView legalDialogWebView_ = null;
	/**
	 * Small state machine for the legal dialog's button: LEGAL_PAGE_CLOSE makes the button close
	 * the dialog, LEGAL_PAGE_ABOUT makes it reload the about page.
	 */
	private int legalNextPageId_ = 0;
	private static final int LEGAL_PAGE_CLOSE = 0;
	private static final int LEGAL_PAGE_ABOUT = 1;
	private Button legalDismissButton_ = null;

	/**
	 * URL waiting for the page script to decide where it opens; set by loadUrl and consumed and
	 * cleared by onJsAlert.
	 */
	private String overridedUrl_ = null;
	/**
	 * Image shared into the activity by ACTION_SEND; uploaded once the home page has loaded and
	 * then cleared by UriUploadTask.cleanUp.
	 */
	private Uri uploadedUri_ = null;

	protected Button appButton_ = null;

	/**
	 * When true, the options menu stays empty and authentication ends on the SSO confirmation page
	 * instead of the home page.
	 */
	protected boolean mIsSSOAuthActivity = false;
	protected String mSSOAppName = null;
	protected String mSSOAppIcon = null;
	protected String mSSOAppId = null;

	// ログ取得は通信するので、メインスレッドではなくこのスレッドで回す
	private HandlerThread logPollingThread_ = new HandlerThread("MainBrowserActivityBase_logPolling");
	/**
	 * Bound to the polling thread's looper in onCreate, so every poller_ run happens off the main
	 * thread.
	 */
	private Handler logPollingHandler_ = null;
	/**
	 * Built lazily on the first onResume and reused afterwards, so its interval fields carry over
	 * between runs.
	 */
	private Runnable poller_;

	/**
	 * Task references kept so onDestroy can cancel any still running.
	 */
	private BitmapUploadTask bitmapUploadTask_ = null;
	private UriUploadTask uriUploadTask_ = null;
	private RequestTokenTask requestTokenTask_ = null;
	private AccessTokenTask accessTokenTask_ = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		thumbnailProgressDialog_ = new CustomProgressDialog(this);
		loadingProgressDialog_ = new CustomProgressDialog(this);
		// The thread must be started before getLooper is called on the next line, which waits for
		// the looper to exist.
		logPollingThread_.start();
		logPollingHandler_ = new Handler(logPollingThread_.getLooper());

		topButton_ = (Button) findViewById(R.id.topButton);
		topButton_.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showIcons();
			}
		});

		Button greeLogoImageButton = (Button) findViewById(R.id.greeLogoButton);
		greeLogoImageButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				goHome();
			}
		});

		// An ACTION_SEND launch stores the shared stream for upload after the home page loads; the
		// isInsideApp extra shows the top button from the start.
		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getAction();
			if (Intent.ACTION_SEND.equals(action)) {
				uploadedUri_ = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
			}

			boolean inside = intent.getBooleanExtra("isInsideApp", false);
			if (inside) {
				topButton_.setVisibility(View.VISIBLE);
			}
		}

		// Locked to portrait until doInitialAuthentication reaches an authenticated state and
		// unlocks it.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		initApplication();
	}

	/**
	 * In SSO mode it returns true without inflating anything, so the menu is shown but has no
	 * items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mIsSSOAuthActivity)
			return true;

		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	/**
	 * Home stays disabled until authentication has completed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.menu_home);
		if (menuItem != null) {
			menuItem.setEnabled(Gree.getInstance().hasAuthenticated());
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_back:
			webView_.goBack();
			return true;
		case R.id.menu_home:
			goHome();
			return true;
		case R.id.menu_reload:
			webView_.reload();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A URL left by another component is loaded once and then cleared, so a later resume does
		// not load it again.
		String aRequestUrl = Gree.getInstance().getExternalRequestedUrl();
		if (aRequestUrl != null && aRequestUrl.length() > 0) {
			webView_.loadUrl(aRequestUrl);
			Gree.getInstance().setExternalRequestedUrl(null);
		}

		// Removing pending callbacks before posting keeps a single polling chain, even after
		// repeated resume/stop cycles.
		if (poller_ == null) {
			initLogPolling();
		} else {
			logPollingHandler_.removeCallbacks(poller_);
		}

		logPollingHandler_.post(poller_);
	}

	/**
	 * Stops the polling chain; a run already executing still finishes and may post itself again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (poller_ != null) {
			logPollingHandler_.removeCallbacks(poller_);
		}
	}

	/**
	 * Cancels the background tasks with cancel(false), so a running doInBackground is not
	 * interrupted; only its onPostExecute is replaced by onCancelled.
	 */
	@Override
	protected void onDestroy() {
		Intent in = new Intent();
		setResult(3, in);

		if (bitmapUploadTask_ != null && !bitmapUploadTask_.isCancelled()) {
			bitmapUploadTask_.cancel(false);
		}

		if (uriUploadTask_ != null && !uriUploadTask_.isCancelled()) {
			uriUploadTask_.cancel(false);
		}

		if (requestTokenTask_ != null && !requestTokenTask_.isCancelled()) {
			requestTokenTask_.cancel(false);
		}

		if (accessTokenTask_ != null && !accessTokenTask_.isCancelled()) {
			accessTokenTask_.cancel(false);
		}

		// Quitting the looper drops any pending poller posts.
		logPollingThread_.quit();
		super.onDestroy();
	}

	/**
	 * Anything other than RESULT_OK, including a cancelled picker or camera, is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}

		final Resources resource = getResources();

		if (requestCode == resource.getInteger(R.integer.request_code_get_image)) {
			if (data != null) {
				uriUploadTask_ = new UriUploadTask();
				uriUploadTask_.execute(data.getData());
			}
		} else if (requestCode == resource.getInteger(R.integer.request_code_capture_image)) {
			// When the camera was given EXTRA_OUTPUT (storage mounted in startCamera) it typically
			// returns no data and the file URI is uploaded; otherwise the thumbnail bitmap in the
			// "data" extra is used.
			if (data == null) { // no data returned: the image was saved to
								// takenPhotoUri_.
				uriUploadTask_ = new UriUploadTask();
				uriUploadTask_.execute(takenPhotoUri_);
			} else { // use the bitmap passed in the result.
				bitmapUploadTask_ = new BitmapUploadTask();
				bitmapUploadTask_.execute((Bitmap) data.getExtras().get("data"));
			}
		}
	}

	@Override
	protected void setUpView() {
		setContentView(R.layout.browser_layout);

		webView_ = (WebView) findViewById(R.id.webView);
		appButton_ = (Button) findViewById(R.id.appButton);
	}

	@Override
	protected WebViewClient getCustomWebViewClient() {
		return new MainBrowserCustomWebViewClientBase();
	}

	@Override
	protected WebChromeClient getCustomWebChromeClient() {
		return new MainBrowserCustomWebChromeClient();
	}

	@Override
	protected void setUpWebView() {
		super.setUpWebView();
		webView_.addJavascriptInterface(new GreeAppJs(), getString(R.string.js_interface_name));
	}

	/**
	 * While signed in, going back is only allowed past history index 1, so entries 0 and 1 are
	 * never returned to; at index 1 this returns false.
	 */
	@Override
	protected boolean canGoBack() {
		return super.canGoBack()
				&& (!Gree.getInstance().hasAuthenticated() || webView_.copyBackForwardList().getCurrentIndex() > 1);
	}

	/**
	 * Main-site, login and OAuth URLs load directly; any other URL is stored and sent to the page
	 * script, whose answer comes back as a JS alert handled by onJsAlert.
	 */
	@Override
	protected void loadUrl(String url) {
		if (Domain.isMainBrowserUrl(url) || url.contains(Domain.getLoginPageQueryString()) || url.contains(Domain.getOAuthFqdn())) {
			webView_.loadUrl(url);
		} else {
			overridedUrl_ = url;
			// Backslashes are escaped before quotes; the other order would double the backslash
			// added for each quote. Example: a"b becomes a\"b inside the JS string literal.
			String escapedUrl = url.replace("\\", "\\\\").replace("\"", "\\\"");
			// If the page script is missing or throws, the catch alerts "1", which onJsAlert
			// treats as opening the URL in the sub-browser with the navigation bar shown.
			webView_.loadUrl("javascript:try{alert(Gree.App.shouldOpenWithExternalView(\"" + escapedUrl + "\",\"true\"))}catch(e){alert(\"1\")}");
		}
	}

	/**
	 * Runs one of two page scripts, chosen by whether the current host starts with the avatar
	 * domain; nothing happens if there is no URL or host yet.
	 */
	private void showIcons() {
		String url = webView_.getUrl();
		if (url != null) {
			String host = Uri.parse(url).getHost();
			if (host != null) {
				String iconJsStr = host.startsWith(Domain.getTavatarFqdn()) ? "toggleIconMenu()" : "Gree.Api.icon('',[])";
				webView_.loadUrl("javascript:" + iconJsStr);
			}
		}
	}

	/**
	 * Creates the polling runnable but does not schedule it; onResume posts it.
	 */
	private void initLogPolling() {
		poller_ = new Runnable() {
			// Both delays are in milliseconds: 60 s while not signed in, 5 min as the default
			// between polls once signed in.
			private int waitingAuthenticationInterval_ = 60 * 1000;
			private int interval_ = 5 * 60 * 1000;
			// WebView にはメインスレッドから触る
			private String userAgent_ = webView_.getSettings().getUserAgentString();

			public void run() {
				// Each signed-in run sends one GET to the log URL using the WebView's cookie for
				// the root domain, then reschedules itself; a failed request only logs and keeps
				// the previous interval.
				if (webView_ != null && Gree.getInstance().hasAuthenticated()) {
					CookieManager cookieManager = CookieManager.getInstance();
					String session = cookieManager.getCookie(Domain.getRootDomain());

					DefaultHttpClient client = new DefaultHttpClient();
					HttpParams params = client.getParams();
					HttpConnectionParams.setConnectionTimeout(params, Gree.getTimeoutForInternalHTTPConnection());
					HttpConnectionParams.setSoTimeout(params, Gree.getTimeoutForInternalHTTPConnection());
					params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent_);
					HttpGet getRequest = new HttpGet(Domain.getLogPollingUrl());
					// The raw cookie string from CookieManager is sent as-is so the request
					// carries the browser session.
					getRequest.setHeader("Cookie", session);

					HttpResponse response = null;
					try {
						response = client.execute(getRequest);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					StatusLine status = null;
					if (response != null) {
						status = response.getStatusLine();
					}

					// Only a 200 response can change the interval, and only when the interval
					// header is present and numeric.
					if (status != null && status.getStatusCode() == HttpStatus.SC_OK) {
						Header header = response.getFirstHeader(getResources().getString(R.string.log_polling_interval_header_name));
						if (header != null) {
							try {
								// The header value is in seconds: "120" gives 120 * 1000 = 120000
								// ms. A non-numeric value is logged and the old interval stays.
								interval_ = Integer.parseInt(header.getValue()) * 1000;
							} catch (NumberFormatException e) {
								Log.d("MainBrowserActivityBase_initLogPolling", e.toString());
							}
						}
					}

					// The new interval stays in the runnable and is used for every later poll
					// until another header changes it.
					logPollingHandler_.postDelayed(this, interval_);
				} else {
					logPollingHandler_.postDelayed(this, waitingAuthenticationInterval_);
				}
			}
		};
	}

	/**
	 * The companion manager app itself goes straight to authentication; other apps check whether
	 * the manager is installed and its version code.
	 */
	private void initApplication() {
		if (getPackageName().equals("jp.talveren.android.app")) {
			// 自身がGreeマネージャの場合はSSOを使用しない
			doInitialAuthentication(null);
		} else {
			// GreeManagerの存在チェックを行う。
			PackageManager pm = getPackageManager();
			PackageInfo aGreeAppPackageInfo = null;

			try {
				aGreeAppPackageInfo = pm.getPackageInfo("jp.talveren.android.app", PackageManager.GET_SIGNATURES);
			} catch (PackageManager.NameNotFoundException e) {
				Log.d("MainBrowserActivityBase_initApplication()", "jp.talveren.android.app is not found.");
			}

			// With the manager at version code 10 or higher, or with a stored token, or with no
			// manager at all, authentication proceeds; only an older manager plus no token shows
			// the update recommendation page.
			if ((aGreeAppPackageInfo != null && (aGreeAppPackageInfo.versionCode >= 10))) {
				// GreeManagerのバージョンが条件を満たす場合
				doInitialAuthentication(null);
			} else {
				// GreeManagerのバージョンが条件を満たさない場合は認証されているかチェック
				if (!Gree.getInstance().hasToken()) {
					// 未認証の場合
					if (aGreeAppPackageInfo != null) {
						// GreeManagerがインストールされている（バージョンが低い場合）
						showRecommendGreeAppDialog(true);
					} else {
						// GreeManagerがインストールされていない
						doInitialAuthentication(null);
					}
				} else {
					// 認証済み
					doInitialAuthentication(null);
				}
			}
		}
	}

	/**
	 * Every call shown passes null for sharedSession.
	 */
	private void doInitialAuthentication(String sharedSession) {
		// With no token and no authentication, the SDK is initialised, cookies set, and
		// RequestTokenTask started; the OAuth page it loads leads to the callback that
		// AccessTokenTask handles.
		if (!Gree.getInstance().hasAuthenticated() && !Gree.getInstance().hasToken()) {
			Gree.getInstance().init(getString(R.string.app_id), getString(R.string.app_fullname), this);
			Gree.getInstance().setupCredentials(sharedSession, this);
			setUpCookie();

			requestTokenTask_ = new RequestTokenTask();
			requestTokenTask_.execute((Void[]) null);
		} else if (mIsSSOAuthActivity) {
			showSSOConfirmDialog();
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			webView_.loadUrl(Domain.getSnsUrl());
		}
	}

	/**
	 * Blocking network call, run from SSOConfirmDialogTask.doInBackground. Returns the 80x80
	 * avatar URL from the signed profile request, or null on a non-200 status or any caught error.
	 */
	private String getAvatarUrlForAuth() {
		String avatarUrl = null;
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), Gree.getTimeoutForInternalHTTPConnection());
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), Gree.getTimeoutForInternalHTTPConnection());
			httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, Gree.getHTTPUAString());

			// The request must be OAuth-signed before execute; signing errors end up in the catch
			// blocks below.
			HttpGet httpGet = new HttpGet(Domain.getApiEndpoint() + "/people/@me/@self?fields=thumbnailAvatar080080");
			Gree.getInstance().signHttpGet(httpGet);

			HttpResponse response = httpClient.execute(httpGet);
			// The whole body is joined line by line and parsed as JSON; a missing entry or field
			// throws JSONException and the result stays null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String line = "";
				String result = "";
				while (null != (line = br.readLine())) {
					result += line;
				}
				br.close();
				JSONObject json = new JSONObject(result);
				avatarUrl = json.getJSONObject("entry").getString("thumbnailAvatar080080");
			} else {
				Log.d("MainBrowserActivity_getAvatarUrlForAuth()", "request gets non 200 response: ["
						+ response.getStatusLine().getStatusCode() + "]");
			}
			httpClient.getConnectionManager().shutdown();
		} catch (OAuthMessageSignerException e) {
			Log.d("MainBrowserActivity_getAvatarUrlForAuth()", e.toString());
		} catch (OAuthExpectationFailedException e) {
			Log.d("MainBrowserActivity_getAvatarUrlForAuth()", e.toString());
		} catch (OAuthCommunicationException e) {
			Log.d("MainBrowserActivity_getAvatarUrlForAuth()", e.toString());
		} catch (ClientProtocolException e) {
			Log.d("MainBrowserActivity_getAvatarUrlForAuth()", e.toString());
		} catch (IOException e) {
			Log.d("MainBrowserActivity_getAvatarUrlForAuth()", e.toString());
		} catch (JSONException e) {
			Log.d("MainBrowserActivity_getAvatarUrlForAuth()", e.toString());
		}

		return avatarUrl;
	}

	/**
	 * Picks a bundled page by locale and by whether the manager is already installed; the shown
	 * caller passes true, so the update pages are used. Locale.equals needs an exact match with
	 * ja_JP, so other locales get the English page.
	 */
	private void showRecommendGreeAppDialog(boolean isAlreadyInstalled) {
		if (isAlreadyInstalled == false) {
			if (Locale.JAPAN.equals(getResources().getConfiguration().locale)) {
				// Japanese
				webView_.loadDataWithBaseURL("greeapp://sso", readHTMLFileFromResource(R.raw.greeapp_sso_new_jp),
						"text/html", "utf-8", null);
			} else {
				// Not Japanese
				webView_.loadDataWithBaseURL("greeapp://sso", readHTMLFileFromResource(R.raw.greeapp_sso_new_en),
						"text/html", "utf-8", null);
			}
		} else {
			if (Locale.JAPAN.equals(getResources().getConfiguration().locale)) {
				// Japanese
				webView_.loadDataWithBaseURL("greeapp://sso", readHTMLFileFromResource(R.raw.greeapp_sso_update_jp),
						"text/html", "utf-8", null);
			} else {
				// Not Japanese
				webView_.loadDataWithBaseURL("greeapp://sso", readHTMLFileFromResource(R.raw.greeapp_sso_update_en),
						"text/html", "utf-8", null);
			}
		}
	}

	private void openBrowserWithUrlInputDialog() {
		final String aTargetUrl = getSharedPreferences("Gree", MODE_PRIVATE).getString("lastopenurl", "http://");
		FrameLayout aFrameLayout = new FrameLayout(this);

		final EditText anEditTextUrlInput = new EditText(this);
		anEditTextUrlInput.setGravity(Gravity.LEFT);
		// Swallowing Enter keeps the entry on one line.
		anEditTextUrlInput.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode)
					return true;
				return false;
			}
		});

		aFrameLayout.addView(anEditTextUrlInput, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		anEditTextUrlInput.setText(aTargetUrl);

		new AlertDialog.Builder(this).setView(aFrameLayout).setTitle(getString(R.string.open_browser_dialog_title))
				.setPositiveButton(getString(R.string.open_browser_dialog_button_open), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String aTargetUrl = anEditTextUrlInput.getText().toString();
						if (aTargetUrl != null) {
							SharedPreferences aSharedPreferences = getSharedPreferences("Gree", MODE_PRIVATE);
							SharedPreferences.Editor anEditor = aSharedPreferences.edit();
							anEditor.putString("lastopenurl", aTargetUrl);
							anEditor.commit();
							// The entered URL is saved for next time and then passed through
							// loadUrl, so non-main URLs still go through the page-script check.
							loadUrl(aTargetUrl);
						}
					}
				}).setNegativeButton(getString(R.string.open_browser_dialog_button_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Must only run while the dialog exists, since it dismisses and then drops the reference.
	 */
	private void closeLegalDialog() {
		legalWebViewDialog_.dismiss();
		legalWebViewDialog_ = null;
	}

	/**
	 * Builds a dialog with a WebView above one button and shows the about page with the SDK
	 * version substituted. The button's action depends on legalNextPageId_, which the WebView
	 * client changes when the license link is followed.
	 */
	private void showLegalDialog() {
		legalWebViewDialog_ = new Dialog(this);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		legalWebViewDialog_.setContentView(layout,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		legalDialogWebView_ = new WebView(this);
		layout.addView(legalDialogWebView_,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

		WebSettings webSettings = legalDialogWebView_.getSettings();
		webSettings.setJavaScriptEnabled(true);
		legalDialogWebView_.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// Returning true for every URL means the dialog WebView never navigates on its own; only
		// the two prefixes below have any effect.
		legalDialogWebView_.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				// The license page replaces the about page and the button becomes "back", so the
				// next click reloads the about page.
				if (url.startsWith("legal_oauth_signpost")) {

					if (Locale.JAPAN.equals(getResources().getConfiguration().locale)) {
						// Japanese
						webView.loadData(readHTMLFileFromResource(R.raw.greesdk_legal_oauth_signpost_jp), "text/html", "utf-8");
					} else {
						// Not Japanese
						webView.loadData(readHTMLFileFromResource(R.raw.greesdk_legal_oauth_signpost_en), "text/html", "utf-8");
					}

					legalNextPageId_ = LEGAL_PAGE_ABOUT;
					legalDismissButton_.setText(getString(R.string.legal_back));
				}

				// Closes this dialog before opening the URL prompt, so only one of them is shown.
				if (url.startsWith("open_url")) {
					closeLegalDialog();
					openBrowserWithUrlInputDialog();
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				legalWebViewDialog_.setTitle(view.getTitle());
			}
		});

		if (Locale.JAPAN.equals(getResources().getConfiguration().locale)) {
			// Japanese
			legalDialogWebView_.loadData(createHTMLForLegalDialogTop(R.raw.greesdk_about_jp), "text/html", "utf-8");
		} else {
			// Not Japanese
			legalDialogWebView_.loadData(createHTMLForLegalDialogTop(R.raw.greesdk_about_en), "text/html", "utf-8");
		}

		legalDismissButton_ = new Button(this);
		legalDismissButton_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// From LEGAL_PAGE_ABOUT the click returns to the about page and switches to
				// closing; from LEGAL_PAGE_CLOSE it closes the dialog.
				switch (legalNextPageId_) {
				case LEGAL_PAGE_ABOUT:
					if (Locale.JAPAN.equals(getResources().getConfiguration().locale)) {
						// Japanese
						legalDialogWebView_.loadData(createHTMLForLegalDialogTop(R.raw.greesdk_about_jp), "text/html", "utf-8");
					} else {
						// Not Japanese
						legalDialogWebView_.loadData(createHTMLForLegalDialogTop(R.raw.greesdk_about_en), "text/html", "utf-8");
					}

					legalNextPageId_ = LEGAL_PAGE_CLOSE;
					legalDismissButton_.setText(getString(R.string.legal_close));

					break;
				case LEGAL_PAGE_CLOSE:
					closeLegalDialog();
					break;
				}
			}
		});
		legalDismissButton_.setText(getString(R.string.legal_close));
		LinearLayout.LayoutParams legalDismissButtonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
		legalDismissButtonLayout.setMargins(0, 5, 0, 0);
		layout.addView(legalDismissButton_, legalDismissButtonLayout);

		// The dialog window takes the activity window's width and height attributes so it covers
		// the same area.
		WindowManager.LayoutParams layoutParams_ = legalWebViewDialog_.getWindow().getAttributes();
		layoutParams_.width = getWindow().getAttributes().width;
		layoutParams_.height = getWindow().getAttributes().height;
		legalWebViewDialog_.getWindow().setAttributes(layoutParams_);

		legalWebViewDialog_.show();
	}

	/**
	 * Shared spinner with no title or message; FriendFinder's handler closes it when the search
	 * thread reports back.
	 */
	protected void showPreparingWebViewDialogMessage() {
		loadingProgressDialog_.init(null, null, true);
		loadingProgressDialog_.show();
	}

	protected void closePreparingWebViewDialogMessage() {
		loadingProgressDialog_.dismiss();
	}

	/**
	 * The chosen image comes back in onActivityResult under request_code_get_image and is uploaded
	 * with UriUploadTask.
	 */
	private void startImageGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, getResources().getInteger(R.integer.request_code_get_image));
	}

	/**
	 * Only with external storage mounted is the camera told to write a full image file, named from
	 * the current time as year-month-day_hour.minute.second.jpg; without it the camera returns
	 * only a bitmap in the result.
	 */
	private void startCamera() {
		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String fileName = DateFormat.format("yyyy-MM-dd_kk.mm.ss", System.currentTimeMillis()).toString() + ".jpg";
			takenPhotoUri_ = Uri.fromFile(new File(ImageProvider.getImageDirectory(), fileName));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, takenPhotoUri_);
		}
		startActivityForResult(intent, getResources().getInteger(R.integer.request_code_capture_image));
	}

	/**
	 * The page passes "1" when an image is already chosen, which adds an unselect item at index 2
	 * and pushes cancel to index 3.
	 */
	private void showImageUpdatorSelectionDialog(final String isAlreadyImageSelected) {
		String[] items;
		if (isAlreadyImageSelected.equals("1")) {
			items = new String[] { getString(R.string.uploader_camera), getString(R.string.uploader_gallery),
					getString(R.string.uploader_unselect), getString(android.R.string.cancel) };
		} else {
			items = new String[] { getString(R.string.uploader_camera), getString(R.string.uploader_gallery),
					getString(android.R.string.cancel) };
		}

		new AlertDialog.Builder(this).setTitle(R.string.uploader_selection_dialog_title)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel is index 2 in the short list and index 3 in the long one; both
						// fall through with no action because case 2 checks the flag first.
						switch (which) {
						case 0:
							startCamera();
							break;
						case 1:
							startImageGallery();
							break;
						case 2:
							if (isAlreadyImageSelected.equals("1")) {
								webView_.loadUrl("javascript:setMoodImage('')");
							}
							break;
						}
					}
				}).show();
	}

	/**
	 * Returns "" for a null bitmap; callers treat an empty string as "no image". A non-zero
	 * orientation, in degrees, rotates the bitmap first.
	 */
	private String getBase64String(final Bitmap bitmap, final int orientation) {
		String base64Data;

		if (bitmap == null) {
			base64Data = "";
		} else {
			Bitmap rotatedBitmap;

			if (orientation == 0) {
				rotatedBitmap = bitmap;
			} else {
				Matrix matrix = new Matrix();
				matrix.postRotate(orientation);
				rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}

			final ByteArrayOutputStream os = new ByteArrayOutputStream();
			// The JPEG bytes (quality 100) pass through the util Base64 output stream into os, and
			// the collected bytes become the returned text.
			rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, new Base64.OutputStream(os));

			base64Data = new String(os.toByteArray());
		}

		return base64Data;
	}

	/**
	 * Returns "" when the stream cannot be read. Decodes in two passes: first only the bounds, to
	 * pick a sample size, then the scaled bitmap.
	 */
	private String getBase64String(final Uri uri, final int orientation) {
		String base64Data = "";
		InputStream is = null;

		try {
			final ContentResolver resolver = getContentResolver();

			is = resolver.openInputStream(uri);

			// Upper limit in pixels for the longer edge, taken from resources.
			float maxPixels = getResources().getInteger(R.integer.max_image_edge);
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;

			// Images within the limit decode at full size (sample size 1).
			if (options.outWidth > maxPixels || options.outHeight > maxPixels) {
				float larger = Math.max(options.outWidth, options.outHeight);

				// The sample size is 2 to the power of log2(larger / limit), rounded to the
				// nearest whole number. Worked example with a limit of 1024: a 3000 px edge gives
				// log2(2.93) = 1.55, rounded to 2, so sample 4 and a 750 px edge; a 2500 px edge
				// gives 1.29, rounded to 1, so sample 2 and a 1250 px edge.
				options.inSampleSize = (int) Math.pow(2, (int) Math.round(Math.log((double) maxPixels / larger) / Math.log(0.5)));
			}

			// The bounds pass has consumed the stream, so it is closed and the URI opened again
			// for the real decode.
			is.close();
			is = resolver.openInputStream(uri);

			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
			base64Data = getBase64String(bitmap, orientation);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return base64Data;
	}

	// GREEアプリ推奨画面での選択結果を処理する
	private void handleGreeAppRecommendationResult(boolean isUseGreeAppFlag) {
		// Yes opens the store page for the manager package and ends the whole process with
		// System.exit; when no activity can open the store URL, an alert is shown and its OK
		// button continues with normal authentication.
		if (isUseGreeAppFlag) {
			// use greeapp.
			try {
				Uri uri = Uri.parse(getString(R.string.android_market_url_with_query) + "jp.talveren.android.app");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				setResult(RESULT_OK);
				System.exit(RESULT_OK);
			} catch (ActivityNotFoundException e1) {
				AlertDialog.Builder aDialog = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.greesso_androidmarket_notavailable_title))
						.setMessage(getString(R.string.greesso_androidmarket_notavailable_message))
						.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								setResult(RESULT_OK);
								doInitialAuthentication(null);
							}
						});
				aDialog.create();
				aDialog.show();
			}

		} else {
			// don't use greeapp.
			doInitialAuthentication(null);
		}
	}

	/**
	 * Reads the value of the first "u=" parameter after "//findfriends/?", URL-decodes it, and
	 * starts a friend search only when it starts with the secure site endpoint.
	 */
	private void requestForFriendFinderWithURL(final String url) {
		final String QUERY_STRING = "u=";

		// The marker must be present: if it is not, indexOf gives -1 and the query is read from
		// offset 14 (-1 + 15).
		int startPos = url.indexOf("//findfriends/?") + "//findfriends/?".length();
		int endPos = url.length();
		String aQueryString = url.substring(startPos, endPos);
		// Example: a query of "a=1&u=xyz" splits into "a=1" and "u=xyz", and the target becomes
		// "xyz".
		String[] aQueries = aQueryString.split("&");
		String aTargetUrl = null;
		for (int i = 0; i < aQueries.length; i++) {
			if (aQueries[i] != null && aQueries[i].startsWith(QUERY_STRING)) {
				aTargetUrl = aQueries[i].substring(QUERY_STRING.length());
				break;
			}
		}

		if (aTargetUrl != null && URLDecoder.decode(aTargetUrl).startsWith(Domain.getSnsSecureEndpoint())) {
			showPreparingWebViewDialogMessage();
			// FriendFinder runs on its own thread; the Handler is created here on the calling UI
			// thread, so its message closes the spinner on that thread.
			FriendFinder aFinder = new FriendFinder(webView_, this, URLDecoder.decode(aTargetUrl), new Handler() {
				public void handleMessage(Message msg) {
					closePreparingWebViewDialogMessage();
				}
			});
			Thread aPhoneSearchThread = new Thread(aFinder);
			aPhoneSearchThread.start();
		}
	}

	/**
	 * Reads a raw resource as UTF-8 text, adding "\n" after each line; returns "" if reading
	 * fails.
	 */
	private String readHTMLFileFromResource(int resourceId) {
		InputStream in = getResources().openRawResource(resourceId);
		BufferedReader reader = null;
		String html = "";
		try {
			reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

			StringBuffer builder = new StringBuffer();
			String line = "";
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");
			}
			reader.close();
			html = builder.toString();

		} catch (IOException e) {
			Log.e("MainBrowserBrowserActivity_readHTMLFileFromResource", e.toString());
		}
		return html;
	}

	/**
	 * With a Japanese locale and a known app id, the server-side authorize page loads directly;
	 * every other case fetches the avatar in the background and shows the bundled confirmation
	 * page.
	 */
	private void showSSOConfirmDialog() {
		if (Locale.JAPAN.equals(getResources().getConfiguration().locale)) {
			// Japanese
			if (mSSOAppId != null) {
				StringBuffer sb = new StringBuffer(Domain.getOauthRootPath());
				sb.append("?action=sso_authorize").append("&app_id=").append(mSSOAppId).append("&author_app_id=")
						.append(getString(R.string.app_id));
				String url = sb.toString();
				webView_.loadUrl(url);
			} else {
				Log.d("MainBrowserActivity_showSSOConfirmDialog()", "app_id is not exists.");
				new SSOConfirmDialogTask().execute(R.raw.greeapp_sso_confirm_jp);
			}
		} else {
			// Not Japanese
			new SSOConfirmDialogTask().execute(R.raw.greeapp_sso_confirm_en);
		}
	}

	/**
	 * Substitutes the SDK version into the about page. replaceAll treats its arguments as a regex
	 * and replacement, which this placeholder does not affect.
	 */
	private String createHTMLForLegalDialogTop(int resourceId) {
		String aTmpString = readHTMLFileFromResource(resourceId);
		aTmpString = aTmpString.replaceAll("%GREE_SDK_VERSION%", Gree.getVersion());
		return aTmpString;
	}

	/**
	 * Placeholders with null values stay in the page as written; user name and OAuth root are
	 * always replaced, and each replace covers every occurrence.
	 */
	private String createHTMLForSSOConfirmDialog(int resourceId, String requestAppName, String appIconString, String avatarUrl) {
		String aTmpString = readHTMLFileFromResource(resourceId);
		if (requestAppName != null) {
			aTmpString = aTmpString.replace("%APPLICATION_NAME%", requestAppName);
		}
		if (appIconString != null) {
			aTmpString = aTmpString.replace("%APPLICATION_ICON%", appIconString);
		}
		if (avatarUrl != null) {
			aTmpString = aTmpString.replace("%AVATAR_URL%", avatarUrl);
		}
		aTmpString = aTmpString.replace("%USERNAME%", Gree.getInstance().getNickname());
		aTmpString = aTmpString.replace("%OPENBASEURL%", Domain.getOauthRootPath());

		return aTmpString;
	}

	/**
	 * Exposed to page JavaScript under the js_interface_name string by setUpWebView.
	 */
	final class GreeAppJs {
		public void uploadImageFile(final String isAlreadyImageSelected) {
			// JavaScript からはブリッジのスレッドで呼ばれる
			runOnUiThread(new Runnable() {
				public void run() {
					showImageUpdatorSelectionDialog(isAlreadyImageSelected);
				}
			});
		}
	}

	/**
	 * アバターの取得は通信するので裏で行い、そのあとで SSO の確認ページを表示する。
	 */
	final class SSOConfirmDialogTask extends AsyncTask<Integer, Void, String> {
		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
		 * visible to the UI thread.
		 */
		private int resourceId_;

		@Override
		protected String doInBackground(Integer... resourceIds) {
			resourceId_ = resourceIds[0];
			return getAvatarUrlForAuth();
		}

		@Override
		protected void onPostExecute(String avatarUrl) {
			// The greeappssolocal base URL gives the local page a base in that scheme.
			webView_.loadDataWithBaseURL("greeappssolocal://sso",
					createHTMLForSSOConfirmDialog(resourceId_, mSSOAppName, mSSOAppIcon, avatarUrl),
					"text/html", "utf-8", null);
		}
	}

	/**
	 * Uploads a camera thumbnail unrotated; an empty encoding skips the page call, and the
	 * progress dialog closes either way.
	 */
	final class BitmapUploadTask extends AsyncTask<Bitmap, Void, String> {

		@Override
		protected void onPreExecute() {
			thumbnailProgressDialog_.init(getString(R.string.thumbnail_progress_message), null, true);
			thumbnailProgressDialog_.show();
		}

		@Override
		protected String doInBackground(Bitmap... bitmaps) {
			return getBase64String(bitmaps[0], 0);
		}

		@Override
		protected void onPostExecute(String result) {
			// The Base64 text only uses letters, digits, +, / and =, so wrapping it in single
			// quotes needs no escaping.
			if (result.length() > 0) {
				webView_.loadUrl("javascript:setMoodImage('" + result + "')");
			}
			thumbnailProgressDialog_.dismiss();
		}

		@Override
		protected void onCancelled() {
			thumbnailProgressDialog_.dismiss();
			super.onCancelled();
		}
	}

	/**
	 * Carries the encoded image, the URI reported to the page, and the rotation in degrees.
	 */
	final class UriUploadTaskResult {
		private String base64Data_;
		private String uri_;
		private int orientation_;

		public UriUploadTaskResult(String base64Data, String uri, int orientation) {
			base64Data_ = base64Data;
			uri_ = uri;
			orientation_ = orientation;
		}

		/**
		 * An empty encoding means the decode or read failed.
		 */
		public boolean isValid() {
			return (base64Data_.length() > 0);
		}

		@Override
		public String toString() {
			// Produces the three setMoodImage arguments; the URI has backslashes escaped before
			// single quotes, so it's becomes it\'s.
			return "'" + base64Data_ + "','" + uri_.replace("\\", "\\\\").replace("'", "\\'") + "'," + orientation_;
		}
	}

	/**
	 * Reads orientation for content URIs, encodes the image, and passes the data with a URI and
	 * rotation to the page.
	 */
	final class UriUploadTask extends AsyncTask<Uri, Void, UriUploadTaskResult> {

		@Override
		protected void onPreExecute() {
			thumbnailProgressDialog_.init(getString(R.string.thumbnail_progress_message), null, true);
			thumbnailProgressDialog_.show();
		}

		@Override
		protected UriUploadTaskResult doInBackground(Uri... uris) {
			int orientation = 0;
			String localUri = uris[0].toString();
			// Only content URIs are queried for MediaStore orientation; if the query returns no
			// cursor, the rotation stays 0.
			if (uris[0].getScheme().equals("content")) {
				final ContentResolver resolver = getContentResolver();
				Cursor cursor = resolver.query(uris[0], new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
				if (cursor != null) {
					cursor.moveToFirst();
					orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
					cursor.close();
				}
			} else {
				// Other schemes, such as the camera's file URI, are reported to the page as the
				// ImageProvider content URI plus the file's last path segment.
				localUri = ImageProvider.CONTENT_URI + "/" + uris[0].getLastPathSegment();
			}

			return new UriUploadTaskResult(getBase64String(uris[0], orientation), localUri, orientation);
		}

		@Override
		protected void onPostExecute(UriUploadTaskResult result) {
			if (result != null && result.isValid()) {
				webView_.loadUrl("javascript:setMoodImage(" + result + ")");
			}
			// cleanUp runs both after success and after cancellation, so the shared image is
			// uploaded at most once and the dialog closes.
			cleanUp();
		}

		@Override
		protected void onCancelled() {
			cleanUp();
			super.onCancelled();
		}

		private void cleanUp() {
			uploadedUri_ = null;
			if (thumbnailProgressDialog_.isShowing()) {
				thumbnailProgressDialog_.dismiss();
			}
		}
	}

	/**
	 * Fetches an OAuth request token and loads the authorization URL, or shows an error and exits
	 * the process.
	 */
	final class RequestTokenTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			if (loadingIndicator_ != null) {
				loadingIndicator_.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Returns either the authorization URL or the title string of the failure, so
		 * onPostExecute tells them apart by string comparison.
		 */
		@Override
		protected String doInBackground(Void... arg0) {
			String url = null;

			Gree aGreeInstance = Gree.getInstance();
			provider_ = aGreeInstance.getAuthProvider();
			consumer_ = aGreeInstance.getAuthConsumer();

			try {
				url = provider_.retrieveRequestToken(consumer_, getString(R.string.oauth_callback_url));
			} catch (OAuthMessageSignerException e) {
				e.printStackTrace();
				url = getString(R.string.error_oauth_sign_title);
			} catch (OAuthNotAuthorizedException e) {
				e.printStackTrace();
				url = getString(R.string.error_oauth_auth_title);
			} catch (OAuthExpectationFailedException e) {
				e.printStackTrace();
				url = getString(R.string.error_oauth_expect_title);
			} catch (OAuthCommunicationException e) {
				e.printStackTrace();
				url = getString(R.string.error_oauth_comm_title);
			}

			return url;
		}

		@Override
		protected void onPostExecute(String result) {
			String message = null;

			// Each error title maps to its message; anything that matches no title is treated as a
			// URL to load.
			if (result.equals(getString(R.string.error_oauth_sign_title))) {
				message = getString(R.string.error_oauth_sign_message);
			} else if (result.equals(getString(R.string.error_oauth_auth_title))) {
				message = getString(R.string.error_oauth_auth_message);
			} else if (result.equals(getString(R.string.error_oauth_expect_title))) {
				message = getString(R.string.error_oauth_expect_message);
			} else if (result.equals(getString(R.string.error_oauth_comm_title))) {
				message = getString(R.string.error_oauth_comm_message);
			}

			if (message == null) {
				webView_.loadUrl(result);
			} else {
				AlertDialog.Builder anAlert = new AlertDialog.Builder(MainBrowserActivityBase.this);
				anAlert.setTitle(result);
				anAlert.setMessage(message);
				anAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						setResult(RESULT_OK);
						// OK ends the whole process rather than only this activity.
						System.exit(RESULT_OK);
					}
				});
				anAlert.create();
				anAlert.show();
			}
		}
	}

	/**
	 * Trades the request token for an access token using the oauth_verifier of the callback URL;
	 * failures are only printed, and onPostExecute runs in either case.
	 */
	final class AccessTokenTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			Uri uri = Uri.parse(params[0]);
			String verifier = uri.getQueryParameter("oauth_verifier");

			try {
				provider_.retrieveAccessToken(consumer_, verifier);
			} catch (OAuthMessageSignerException e) {
				e.printStackTrace();
			} catch (OAuthNotAuthorizedException e) {
				e.printStackTrace();
			} catch (OAuthExpectationFailedException e) {
				e.printStackTrace();
			} catch (OAuthCommunicationException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A status of -2 shows a blocking-style alert, but the page load below still runs
			// because the alert does not return early.
			int status = Gree.getInstance().updateUserInfo(MainBrowserActivityBase.this);
			if (status == -2) {
				AlertDialog.Builder anAlert = new AlertDialog.Builder(MainBrowserActivityBase.this);
				anAlert.setTitle(getString(R.string.error_init_comm_title));
				anAlert.setMessage(getString(R.string.error_init_comm_message));
				anAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						setResult(RESULT_OK);
						System.exit(RESULT_OK);
					}
				});
				anAlert.create();
				anAlert.show();
			}

			if (mIsSSOAuthActivity) {
				showSSOConfirmDialog();
			} else {
				webView_.loadUrl(Domain.getSnsUrl());
			}
		}
	}

	/**
	 * After each page load, shows the top and app buttons only while signed in, and starts the
	 * pending shared-image upload once the home page is reached.
	 */
	protected class MainBrowserCustomWebViewClientBase extends CustomWebViewClientBase {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			int visibility;
			if (Gree.getInstance().hasAuthenticated()) {
				visibility = View.VISIBLE;
			} else {
				visibility = View.GONE;
			}

			topButton_.setVisibility(visibility);
			appButton_.setVisibility(visibility);

			// The home page is recognised by its query string or by the site URL with a trailing
			// slash.
			if ((url.contains(Domain.getHomePageQueryString()) || url.equals(Domain.getSnsUrl() + "/")) && uploadedUri_ != null) {
				uriUploadTask_ = new UriUploadTask();
				uriUploadTask_.execute(uploadedUri_);
			}
		}

		/**
		 * Always returns true, so the WebView never follows a link on its own; each URL is either
		 * handled here or passed to the base client, whose result is ignored.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// The OAuth callback ends the web sign-in and starts the access token exchange.
			if (url.startsWith(getString(R.string.oauth_callback_url))) {
				accessTokenTask_ = new AccessTokenTask();
				accessTokenTask_.execute(url);
			} else if (url.startsWith("greeapp")) {

				// Branch order matters: "://retry" is tested first, and the greeappsso prefixes
				// are only reachable because they also start with "greeapp".
				if (url.contains("://retry")) {
					if (requestTokenTask_ != null && !requestTokenTask_.isCancelled()) {
						requestTokenTask_.cancel(false);
					}

					if (accessTokenTask_ != null && !accessTokenTask_.isCancelled()) {
						accessTokenTask_.cancel(false);
					}

					if (poller_ != null) {
						logPollingHandler_.removeCallbacks(poller_);
					}

					// Retry restarts the request-token flow with fresh tasks; polling is removed
					// here and only restarts on the next onResume.
					requestTokenTask_ = null;
					requestTokenTask_ = new RequestTokenTask();
					accessTokenTask_ = null;
					accessTokenTask_ = new AccessTokenTask();

					requestTokenTask_.execute((Void[]) null);
				} else if (url.startsWith("greeapp://usegreeapp_yes")) {
					handleGreeAppRecommendationResult(true);
				} else if (url.startsWith("greeapp://usegreeapp_no")) {
					handleGreeAppRecommendationResult(false);
				} else if (url.startsWith("greeapp://usesso_yes")) {
					Intent in = new Intent();
					setResult(1, in);
					finish();
				} else if (url.startsWith("greeapp://usesso_no")) {
					Intent in = new Intent();
					setResult(2, in);
					finish();
				} else if (url.startsWith("greeappsso://yes")) {
					Intent in = new Intent();
					setResult(1, in);
					finish();
				} else if (url.startsWith("greeappsso://no")) {
					Intent in = new Intent();
					setResult(2, in);
					finish();
				} else if (url.contains("findfriends")) {
					requestForFriendFinderWithURL(url);
				} else if (url.contains("showabout")) {
					showLegalDialog();
				} else {
					// Any other greeapp URL is offered to the system as ACTION_VIEW; with no app
					// to handle it, the user may let the page script open the store.
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						AlertDialog.Builder anAlert = new AlertDialog.Builder(MainBrowserActivityBase.this);
						anAlert.setTitle(getString(R.string.confirm_androidmarket_open_title));
						anAlert.setMessage(getString(R.string.confirm_androidmarket_open_message));
						anAlert.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								webView_.loadUrl("javascript:openAndroidMarket();");
								dialog.dismiss();
							}
						});
						anAlert.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						anAlert.create();
						anAlert.show();
					}
				}
			} else {
				// Login URLs get flags inserted after the first "action=login": one in SSO mode,
				// one when the SDK recommends the manager app.
				if (url.contains(Domain.getLoginPageQueryString())) {
					if (mIsSSOAuthActivity) {
						url = url.replaceFirst("action=login", "action=login&gapp_ssologin=true");
					}

					if (Gree.getInstance().shouldRecommendGreeApp(MainBrowserActivityBase.this)) {
						url = url.replaceFirst("action=login", "action=login&gapplink_android=true");
					}
				}
				super.shouldOverrideUrlLoading(webView, url);
			}
			return true;
		}

	}

	/**
	 * Receives the page script's answer to a routing question from loadUrl; it only intercepts
	 * while a URL is pending.
	 */
	protected class MainBrowserCustomWebChromeClient extends CustomWebChromeClientBase {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			boolean intercepted = false;

			// With no pending URL, false is returned and the WebView shows the alert as usual.
			if (overridedUrl_ != null) {
				if (message.equals("0")) {
					// message == "0" is accepting to be shown in browser.
					webView_.loadUrl(overridedUrl_);
				} else {
					// any other message opens the url in the internal browser.
					Intent intent = new Intent(MainBrowserActivityBase.this, SubBrowserActivity.class)
							.setData(Uri.parse(overridedUrl_));
					// Every answer other than "0" opens the sub-browser; only "2" hides its
					// navigation bar.
					if (message.equals("2")) {
						// "2" is hiding navigation bar.
						intent.putExtra("isNavigationBarHidden", true);
					} else {
						// other values show the navigation bar.
						intent.putExtra("isNavigationBarHidden", false);
					}

					startActivity(intent);
				}

				// The pending URL is cleared so the next alert is not taken as a routing answer,
				// and confirm() releases the waiting script.
				overridedUrl_ = null;
				result.confirm();
				intercepted = true;
			}

			return intercepted;
		}
	}
}
