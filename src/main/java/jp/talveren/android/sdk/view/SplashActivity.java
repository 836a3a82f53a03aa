/*
 * Runs the launch splash screen: it initializes the SDK singleton, works out how to get an access
 * token, and opens the next activity after a minimum display time. When a token is stored or the
 * companion package jp.talveren.android.app is installed, FinishSplashTask runs doProcessInSplash
 * off the main thread. That path may send an SSO intent whose answer comes back through the static
 * unlockSSOWait into mSSOHandler. Otherwise a WebView dialog asks the user, and on consent
 * SSOSearchTask sends hasToken intents to matching installed packages, whose answers arrive
 * through handleSSOToken. FinishSplashTask then polls mActivityNextID and hasSSODialogClosed,
 * which those handlers set, before openNextActivity runs.
 */
package jp.talveren.android.sdk.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import jp.talveren.android.sdk.Domain;
import jp.talveren.android.sdk.Gree;
import jp.talveren.android.sdk.R;
import jp.talveren.android.sdk.util.TokenRetriever;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

  /**
   * Minimum time in milliseconds the splash stays up, counted from the start of doProcessInSplash
   * in FinishSplashTask.
   */
  private static final long SPLASHWINDOW_PLAY_TIME = 2000;
  private final int ACTIVITY_BROWSER = 1;
  private final int ACTIVITY_APPLICATION = 2;
  /**
   * -1 means no next screen has been chosen yet; FinishSplashTask keeps polling until this is at
   * least ACTIVITY_BROWSER (1).
   */
  private int mActivityNextID = -1;
  /**
   * True between onStart and onStop; guarded by this activity's monitor so FinishSplashTask can
   * wait on it.
   */
  private boolean isActive_ = false;
  /**
   * Receives the SSO result string as message.obj, either from unlockSSOWait or directly from
   * sendSSORequest when the request cannot be sent.
   */
  private Handler mSSOHandler = null;
  /**
   * One-shot target for unlockSSOWait; static so code outside this instance can deliver the SSO
   * answer.
   */
  private static Handler mGreeAppSSOWaitingHandler = null;
  /**
   * Second gate polled by FinishSplashTask; it is false only while the companion app is present
   * and no SSO answer or direct decision has been recorded.
   */
  private static boolean hasSSODialogClosed = false;
  /**
   * Package found by SSOSearchTask to hold a token; the empty string means none, and
   * startApplication then skips SSO.
   */
  private String mPackageName = "";
  /**
   * Set only while SSOSearchTask runs and cleared once a package answers or all targets have
   * replied, so late calls to handleSSOToken are dropped.
   */
  private static Handler mSSOHasTokenHandler = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // スプラッシュ画面の背景設定
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.splash_layout);
    // The gate starts closed only if an SSO round trip with the companion app may follow;
    // otherwise FinishSplashTask need not wait on it.
    if ( isGreeAppSSOAvailable() ) {
      hasSSODialogClosed = false;
    } else {
      hasSSODialogClosed = true;
    }
    verifyAndInitApplication();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // notifyAll wakes FinishSplashTask, which waits on this same monitor until the activity is
    // visible before opening the next screen.
    synchronized(this) {
      isActive_ = true;
      notifyAll();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Clearing the flag under the lock makes a FinishSplashTask that finishes while the activity
    // is stopped wait for the next onStart.
    synchronized(this) {
      isActive_= false;
      notifyAll();
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Consumes every Back key event so the splash cannot be left before the flow decides the next
    // screen; other keys go through normally.
    return event.getKeyCode() == KeyEvent.KEYCODE_BACK ? true : super
        .dispatchKeyEvent(event);
  }

  /**
   * SDKを初期化し、その結果に応じて次の処理へ進む。
   */
  private void verifyAndInitApplication() {
    // Result code 0 means success and -1 an app authentication error; any other value is shown as
    // an unknown error.
    int aGreeSDKInitResultCode = Gree.getInstance().init(
        getResources().getString(R.string.app_id),
        getResources().getString(R.string.app_fullname), this);
    Log.d("SplashActivity_Gree_Init()", "AppInfoInit Status: "
        + aGreeSDKInitResultCode);
    switch (aGreeSDKInitResultCode) {
      case 0: {
        // 初期化成功
        mSSOHandler = new Handler() {
          @Override
          public void handleMessage(Message message) {
            if (Gree.getInstance().hasToken()) {
              // start application
              Gree.getInstance().setupCredentials((String)message.obj,
                  SplashActivity.this);
              if (isNetworkConnectedBySystemFlag()) {
                Gree.getInstance().updateUserInfo(SplashActivity.this);
                setNextActivityID(ACTIVITY_BROWSER);
              } else {
                setNextActivityID(ACTIVITY_BROWSER);
              }
            } else {
              // An empty string is the "no token" answer, including the one sendSSORequest posts
              // itself when the intent cannot be started.
              if ( ((String)message.obj).length() < 1 ) {
                // 当該アプリでのアクセストークンが取得できない場合。
                Gree.getInstance().setupCredentials(null, SplashActivity.this);
                setNextActivityID(ACTIVITY_BROWSER);
              } else {
                Gree.getInstance().setupCredentials((String)message.obj, SplashActivity.this);
                TokenRetriever aTokenRetriever = new TokenRetriever(
                    SplashActivity.this,
                    (String)message.obj,
                    new Handler() {
                      @Override
                      public void handleMessage(Message msg) {
                        // Whatever what-code TokenRetriever reports, the browser screen is chosen,
                        // so the splash always moves on once the retriever answers.
                        switch (msg.what) {
                          case 1: 
                            setNextActivityID(ACTIVITY_BROWSER);
                            break;
                          default:
                            setNextActivityID(ACTIVITY_BROWSER);
                            break;
                        }
                      }
                    });
                  aTokenRetriever.requestAccessTokenAndStartApplication();
              }
            }
          }
        };
        // 1. プリファレンスに依存アプリの署名情報が保存されているかどうかを確認
        Gree.getInstance().setupCredentials(null, this);
        if (!Gree.getInstance().hasToken()) {
          if (isGreeAppSSOAvailable()) {
            // 2. GREEアプリに権限対象アプリのアクセストークン依頼
            new FinishSplashTask().execute(this);
          } else {
            // 3. 依存アプリリストを参照し、トークンを所持しているアプリを検索
            SSOSearchDialog aSSODialog = new SSOSearchDialog(this);
            aSSODialog.show();
          }
        } else {
          // 2. トークンがすでに取得済みの場合 -> そのまま起動できるはず。
          new FinishSplashTask().execute(this);
        }
        break;
      }
      case -1: {
        AlertDialog.Builder anAlert = new AlertDialog.Builder(this);
        anAlert.setTitle(getString(R.string.error_init_appauth_title));
        anAlert.setMessage(getString(R.string.error_init_appauth_message));
        anAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            setResult(RESULT_OK);
            finish();
            // The process is terminated after finishing, so the app does not continue with an
            // uninitialized SDK.
            System.exit(-1);
          }
        });
        anAlert.create();
        anAlert.show();
        break;
      }
      default: {
        AlertDialog.Builder anAlert = new AlertDialog.Builder(this);
        anAlert.setTitle(getString(R.string.error_init_unknown_title));
        anAlert.setMessage(getString(R.string.error_init_unknown_message));
        anAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            setResult(RESULT_OK);
            finish();
            // Same exit path as the authentication error, for any result code other than 0 and -1.
            System.exit(-1);
          }
        });
        anAlert.create();
        anAlert.show();
        break;
      }
    }
  }

  /**
   * splash画面を表示している間に行う処理。
   */
  private void doProcessInSplash() {
    // Runs on the FinishSplashTask background thread, not the UI thread.
    try {
      // When the running app is the companion package itself, no SSO is needed: user info is
      // refreshed and the browser screen is chosen immediately.
      if (getPackageName().equals("jp.talveren.android.app")) {
        // for jp.talveren.android.app
        Gree.getInstance().updateUserInfo(this);
        setNextActivityID(ACTIVITY_BROWSER);
      } else {
        // for 3rd party application
        startApplication();
      }
    } catch (ActivityNotFoundException e) {
      e.printStackTrace();
    }
  }

  private boolean isNetworkConnectedBySystemFlag() {
    ConnectivityManager cm
     = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    // With no active network, getActiveNetworkInfo returns null and the method reports false
    // instead of throwing.
    return cm.getActiveNetworkInfo() != null ? cm.getActiveNetworkInfo().isConnected() : false;
  }

  // Application Activation用のメソッドがここから下に定義されているメソッド群。

  public static void setSSOWaitingHandler(Handler greeAppHandler) {
    // Replaces any earlier handler; only the most recent registration receives the next
    // unlockSSOWait result.
    mGreeAppSSOWaitingHandler = greeAppHandler;
  }

  /**
   * Delivers the SSO answer as message.obj to the registered handler, then clears the registration
   * and opens the gate so a second call reaches no handler.
   */
  public static void unlockSSOWait(String resultData) {
    if (mGreeAppSSOWaitingHandler != null) {
      mGreeAppSSOWaitingHandler.sendMessage(Message.obtain(
          mGreeAppSSOWaitingHandler, 0, resultData));
    }
    // 毎回nullを注入する
    mGreeAppSSOWaitingHandler = null;
    hasSSODialogClosed = true;
  }
  
  /**
   * Forwards a hasToken reply to the running SSOSearchTask; when no search is active the reply is
   * ignored.
   */
  public static void handleSSOToken(String packageName) {
    if (mSSOHasTokenHandler != null) {
      mSSOHasTokenHandler.sendMessage(Message.obtain(mSSOHasTokenHandler, 0, packageName));
    }
  }

  /**
   * 次のアクティビティのIDを設定します。
   * 
   * @param activityKind ID番号
   */
  private void setNextActivityID(int activityKind) {
    mActivityNextID = activityKind;
  }

  /**
   * アプリ別、「次に起動すべきアクティビティ」を実体化して処理を渡します。
   */
  private void openNextActivity() {
    // Only ACTIVITY_APPLICATION opens a URI intent; every other value, including ACTIVITY_BROWSER,
    // starts the browser activity.
    switch (mActivityNextID) {
      case ACTIVITY_APPLICATION:
        // The URI comes from the app_intent_url_format resource filled with app_id through
        // String.format, so the format must hold one placeholder.
        startActivity(new Intent().setData(Uri.parse(String.format(
            getString(R.string.app_intent_url_format),
            getString(R.string.app_id)))));
        finish();
        break;

      default:
        // 直接ブラウザアクティビティを呼び出す
        startActivity(new Intent().setComponent(
            ComponentName.unflattenFromString(getPackageName()
                + "/"
                + getString(R.string.browser_activity_class_name))));
        finish();
        break;
    }

  }

  // SSO認証用に書き加えられた処理を記述していくメソッド群が此処から下に記述されています。

  /**
   * 連携処理を行うように指定パッケージに依頼します。
   */
  private void sendSSORequest(String packageName) {
    try {
      // 認証用情報としてAppSignatureを付けて発行依頼を投げる
      String anAppSignature = getAppSignatures(packageName)[0].toCharsString();

      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_SEND);
      intent.setType("GREEApp/SSOAuthRequest");
      intent.setPackage(packageName);
      intent.putExtra("packagename", getPackageName());
      intent.putExtra("appid", getString(R.string.app_id));
      intent.putExtra("signature", anAppSignature);
      intent.putExtra("action", "getPermission");
      startActivity(intent);
    } catch (Exception e) {
      Log.d("SplashActivity_sendSSORequest()", e.toString());
      // 依頼を送れなければ答えは来ないので、トークンなしの答えとして扱う
      mSSOHandler.sendMessage(Message.obtain(mSSOHandler, 0, ""));
    }
    // Registered after the send, so a reply arriving through unlockSSOWait reaches mSSOHandler; it
    // is registered even when the send failed.
    setSSOWaitingHandler(mSSOHandler);
  }

  /**
   * GREEアプリが存在するかどうかを確認する。 Android標準のバージョンチェックを使って確認する。
   */
  private boolean isGreeAppSSOAvailable() {
    PackageManager manager = getPackageManager();
    PackageInfo aGreeAppPackageInfo = null;
    try {
      aGreeAppPackageInfo = manager.getPackageInfo("jp.talveren.android.app",
          PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException e) {
      Log.d("SplashActivity_isGreeAppSSOAvailable()",
          "jp.talveren.android.app is not found.");
    }
    // SSO through the companion app needs it installed with versionCode 10 or higher; an older
    // version counts as absent.
    return (aGreeAppPackageInfo != null)
        && (aGreeAppPackageInfo.versionCode >= 10);
  }

  /**
   * 指定パッケージの署名を取得する。バージョンが対応していなければnullを返す。
   */
  private Signature[] getAppSignatures(String packageName) {
    PackageManager manager = getPackageManager();
    PackageInfo pInfo = null;
    try {
      pInfo = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException e) {
      Log.d("SplashActivity_isGreeAppSSOAvailable()",
          packageName + " is not found.");
    }
    // Uses the same version floor of 10 as isGreeAppSSOAvailable, so sendSSORequest fails for a
    // target that fails that check.
    return (pInfo != null)
        && (pInfo.versionCode >= 10) ? pInfo.signatures : null;
  }

  /**
   * SSOの可否に応じて起動処理を振り分ける。
   */
  private void startApplication() {
    // Order matters: the companion app wins when no token is stored, then a package found by
    // SSOSearchTask, and otherwise the app starts without SSO.
    if (isGreeAppSSOAvailable() && !Gree.getInstance().hasToken()) {
      // GREEアプリに権限対象アプリのアクセストークン依頼
      sendSSORequest("jp.talveren.android.app");
      // Opening the gate here leaves FinishSplashTask waiting only on mActivityNextID, which
      // mSSOHandler sets when the answer arrives.
      hasSSODialogClosed = true;
    } else if (!mPackageName.equals("")) {
      //   依存アプリリストを参照し、トークンを所持しているアプリを検索で、
      //   ホワイトリスト相当のTRUE返却が認められた場合
      sendSSORequest(mPackageName);
      hasSSODialogClosed = true;
    } else {
      if (isNetworkConnectedBySystemFlag()) {
        Gree.getInstance().updateUserInfo(this);
      }
      // With no SSO partner both gates are released at once, so the splash ends after its minimum
      // time.
      setNextActivityID(ACTIVITY_BROWSER);
      hasSSODialogClosed = true;
    }
  }

  /**
   * スプラッシュ画面を表示しつつdoProcessInSplashを実行し、
   * 最低表示時間の経過とアクティビティの表示を待って次のアクティビティを開く。
   */
  private final class FinishSplashTask extends AsyncTask<Activity, Void, Void> {
    @Override
    protected Void doInBackground(Activity... parent) {
      long aStartTime;
      long aSleepTime;

      try {
        aStartTime = System.currentTimeMillis();
        doProcessInSplash();
        // The remainder is measured right after doProcessInSplash, so time spent in the polling
        // loops below is not subtracted: if doProcessInSplash took 300 ms, 1700 ms are still slept
        // after the loops.
        aSleepTime = SPLASHWINDOW_PLAY_TIME
            - (System.currentTimeMillis() - aStartTime);

        // The companion package itself has already chosen the browser screen in doProcessInSplash,
        // so it skips both gates.
        if (!getPackageName().equals("jp.talveren.android.app")) {
          while (mActivityNextID < ACTIVITY_BROWSER) {
            Thread.sleep(100);
          }
          while (!hasSSODialogClosed) {
            Thread.sleep(100);
          }
        }
        if (aSleepTime > 0) {
          Thread.sleep(aSleepTime);
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      // Waits on the activity's monitor, released by notifyAll in onStart, so the next activity is
      // started only while the splash is visible.
      synchronized(SplashActivity.this) {
        while(!isActive_) {
          try {
            SplashActivity.this.wait();
          } catch (InterruptedException e) {
            e.printStackTrace();        	  
          }
        }
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void placeHolder) {
      // Runs on the main thread after doInBackground returns, as startActivity and finish require.
      openNextActivity();
    }
  }

  // SSO用処理は以下です
  private class SSOSearchDialog extends Dialog {

    private Activity mCaller = null;
    private LinearLayout mLayout = null;

    public SSOSearchDialog(Context context) {
      super(context);
      // The context must be an Activity; its window size is copied onto the dialog below.
      mCaller = (Activity) context;
      initLayout(mCaller);
      // Not cancelable, so the dialog ends only through the checksso_yes or checksso_no links
      // handled in prepareWebview.
      setCancelable(false);
      setContentView(mLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
          ViewGroup.LayoutParams.FILL_PARENT));
      setTitle(getString(R.string.greesso_easylogin_title));

      // 本体アプリからdialogの幅を取得し、持ってくる
      WindowManager.LayoutParams layoutParams_ = getWindow()
          .getAttributes();
      layoutParams_.width = mCaller.getWindow().getAttributes().width;
      layoutParams_.height = mCaller.getWindow().getAttributes().height;
      getWindow().setAttributes(layoutParams_);

      prepareWebview();
    }

    private void initLayout(Activity activity) {
      mLayout = new LinearLayout(activity);
      mLayout.setOrientation(LinearLayout.VERTICAL);
    }

    private void prepareWebview() {
      WebView webview = new WebView(mCaller);
      mLayout.addView(webview, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.FILL_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

      webview.getSettings().setJavaScriptEnabled(true);
      webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
      webview.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
          boolean result = false;
          // The page signals the user's choice by navigating to these custom URLs; they are caught
          // here and never loaded.
          if (url.startsWith("greeapp://checksso_yes")) {
            close(true);
            result = true;
          } else if (url.startsWith("greeapp://checksso_no")) {
            close(false);
            result = true;
          } else {
            result = super.shouldOverrideUrlLoading(webView, url);
          }
          return result;
        }
      });

      // Only an exact match with Locale.JAPAN gets the Japanese page; every other locale,
      // including other Japanese variants, gets the English one.
      if (Locale.JAPAN.equals(getResources().getConfiguration().locale)) {
        webview
            .loadDataWithBaseURL(
                "greeappssolocal://sso",
                readHTMLFileFromResource(R.raw.greeapp_sso_search_jp, null,
                    null), "text/html", "utf-8", null);
      } else {
        webview
            .loadDataWithBaseURL(
                "greeappssolocal://sso",
                readHTMLFileFromResource(R.raw.greeapp_sso_search_en, null,
                    null), "text/html", "utf-8", null);
      }
    }

    /**
     * Both placeholders are replaced through replaceAll, so a name or icon string with $ or a
     * backslash is read as a regex replacement string; the callers here pass null and skip both
     * replacements.
     */
    private String readHTMLFileFromResource(int resourceId,
        String requestAppName, String appIconString) {
      String html = "";
      InputStream in = getResources().openRawResource(resourceId);
      try {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in,
            "UTF-8"));
        StringBuffer builder = new StringBuffer();
        String s;
        while ((s = reader.readLine()) != null) {
          builder.append(s);
          builder.append("\n");
        }
        reader.close();
        // html is assigned only after the whole stream is read, so an IOException returns the
        // empty string, not a partial page.
        html = builder.toString();
        if (requestAppName != null)
          html = html.replaceAll("%APPLICATION_NAME%", requestAppName);
        if (appIconString != null)
          html = html.replaceAll("%APPLICATION_ICON%", appIconString);
      } catch (IOException e) {
        Log.e("SSOAuthActivity_readHTMLFileFromResource", e.toString());
      }
      return html;
    }

    public void close(boolean canSearch) {
      hide();
      dismiss();
      // True runs the package search before the splash finishes; false goes straight to
      // FinishSplashTask, where startApplication finds mPackageName empty.
      if (canSearch) {
        new SSOSearchTask().execute(new Activity[0]);
      } else {
        new FinishSplashTask().execute(new Activity[0]);
      }
    }
    
  }

  private final class SSOSearchTask extends AsyncTask<Activity, Void, Void> {
    /**
     * Number of hasToken replies still expected; accessed through synchronized methods because the
     * handler on the main thread and doInBackground both use it.
     */
    private int mSSOTargetCount = 0;
    private boolean mFinishedSearching = false;
    private ProgressDialog mProgressDialog = null;
    
    private synchronized int getSSOTargetCount() {
      return mSSOTargetCount;
    }
    private synchronized void setSSOTargetCount(int count) {
      mSSOTargetCount = count;
    }
    private synchronized boolean isFinishedSearching() {
      return mFinishedSearching;
    }
    private synchronized void finishSearching() {
      mFinishedSearching = true;
    }
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Each call counts one reply. A non-empty package name ends the search. Once the count
      // reaches zero or below with no name, the not-found toast is shown and mPackageName is reset
      // to the empty string.
      mSSOHasTokenHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
          setSSOTargetCount(getSSOTargetCount() - 1);
          mPackageName = (String)message.obj;
          if ( mPackageName != null && (mPackageName.length() > 0) ) {
            mSSOHasTokenHandler = null;
            finishSearching();
          } else if ( getSSOTargetCount() <= 0 ) {
            Log.d("SSOSearchDialog_close()", "SSO enabled package is not found");
            Toast.makeText(getApplicationContext(),
                getString(R.string.greesso_allapp_notavailable_message),
                Toast.LENGTH_SHORT).show();
            mSSOHasTokenHandler = null;
            finishSearching();
            mPackageName = "";
          }
        }
      };
      mProgressDialog = new ProgressDialog(SplashActivity.this);
      mProgressDialog.setMessage(getString(R.string.greesso_searching));
      mProgressDialog.setIndeterminate(true);
      mProgressDialog.show();
    }
    @Override
    protected Void doInBackground(Activity... params) {
      search();
      // Polls until a package with a token answers or every target has replied; with zero targets
      // the loop ends at once.
      while ( !isFinishedSearching() && (getSSOTargetCount() > 0) ) {
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          e.printStackTrace();
          finishSearching();
          mSSOHasTokenHandler = null;
        }
      }
      // Read into a local because the main-thread handler may clear the field at any time.
      Handler aHasTokenHandler = mSSOHasTokenHandler;
      if (aHasTokenHandler != null) {
        // The empty message has a null obj, so when no reply won, the handler counts it and
        // reaches the not-found branch. Example: applist is null, so the count is 0, it drops to
        // -1, the toast shows and mPackageName becomes the empty string.
        aHasTokenHandler.sendMessage(Message.obtain());
      }
      return null;
    }
    /**
     * Unlike sendSSORequest, no signature is attached; the target answers whether it holds a
     * token, and the answer is expected back through handleSSOToken.
     */
    private void sendHasToken(String target) {
      Intent in = new Intent();
      in.setAction(Intent.ACTION_SEND);
      in.setType("GREEApp/SSOAuthRequest");
      in.setPackage(target);
      in.putExtra("packagename", getPackageName());
      in.putExtra("appid", getString(R.string.app_id));
      in.putExtra("action", "hasToken");
      startActivity(in);
    }

    /**
     * 依存するパッケージを走査して、ユーザートークンを保持しているかどうかを調べる。
     */
    private void search() {
      // A set, so a package listed more than once in the app list receives one query and is
      // counted once.
      HashSet<String> packageNameSet = new HashSet<String>();
      try {
        JSONArray applist = getApplist();
        if (applist == null) {
          return;
        }
        int applistSize = applist.length();
        List<PackageInfo> plist = getPackageManager()
            .getInstalledPackages(PackageManager.GET_SIGNATURES);
        for (PackageInfo pInfo : plist) {
          for (int i = 0; i < applistSize; i++) {
            JSONObject app = applist.getJSONObject(i);
            // An installed package qualifies when it matches entry "p", is not this app, and its
            // versionCode is at least entry "v".
            if (!getPackageName().equals(app.getString("p"))
                && pInfo.packageName.equals(app.getString("p"))
                && pInfo.versionCode >= app.getInt("v")) {
              packageNameSet.add(pInfo.packageName);
              Log.d("SplashActivity_pickupPackageNameList()", pInfo.packageName);
            }
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      // Set after the catch, so packages collected before a JSON error are still queried and
      // counted.
      setSSOTargetCount(packageNameSet.size());
      for ( String pName : packageNameSet ){
        sendHasToken(pName);
       }
    }
    
    private JSONArray getApplist() {
      try {
        HttpClient httpClient = new DefaultHttpClient();
        // The same SDK timeout is used for both connecting and reading.
        HttpConnectionParams.setConnectionTimeout(
            httpClient.getParams(),
            Gree.getTimeoutForInternalHTTPConnection());
        HttpConnectionParams.setSoTimeout(
            httpClient.getParams(),
            Gree.getTimeoutForInternalHTTPConnection());
        httpClient.getParams().setParameter("http.useragent",
            Gree.getHTTPUAString());
        HttpGet httpGet = new HttpGet(new StringBuffer(Domain
            .getOauthRootPath()).append("/?").append(
                Domain.getSsoApplistAction()).toString());
        // The app id is sent as a cookie whose name comes from the url_scheme_cookie_format
        // resource.
        httpGet.setHeader("Cookie", new StringBuffer(getString(
            R.string.url_scheme_cookie_format)).append("=").append(
            getString(R.string.app_id)).toString());
        HttpResponse response = httpClient.execute(httpGet);

        if (response.getStatusLine().getStatusCode() == 200) {
          // レスポンスを読む
          BufferedReader br = new BufferedReader(new InputStreamReader(
              response.getEntity().getContent()));
          String result = "";
          String line = "";
          while ((line = br.readLine()) != null) {
            // Lines are joined without separators, which is harmless for JSON, and the "entry"
            // array is returned.
            result += line;
          }
          httpClient.getConnectionManager().shutdown();
          JSONObject json = new JSONObject(result);
          JSONArray applist = json.getJSONArray("entry");
          return applist;
        } else {
          Log.d(
              "SSOSearchActivity_getApplist()",
              "request gets non 200 response: ["
                  + response.getStatusLine().getStatusCode() + "]");
          httpClient.getConnectionManager().shutdown();
        }
      } catch (JSONException JSone) {
        Log.d("SSOSearchActivity_getApplist()", JSone.toString());
      } catch (ClientProtocolException pe) {
        Log.d("SSOSearchActivity_getApplist()", pe.toString());
      } catch (IOException ex) {
        Log.d("SSOSearchActivity_getApplicat()", ex.toString());
      }
      // Non-200 responses and every caught exception give null, which search treats as an empty
      // list.
      return null;
    }
    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      // Runs on the main thread once doInBackground returns; FinishSplashTask's startApplication
      // then sees mPackageName as set by the search.
      mProgressDialog.dismiss();
      new FinishSplashTask().execute(new Activity[0]);
    }
  }
}
