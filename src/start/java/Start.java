/*
 * Launches the app under Robolectric against a local PlatformStandIn server and prints each
 * screen, dialog and page until the app sits idle. The Robolectric WebView loads nothing, so
 * showPages notices new load calls and load fetches the page itself, hands redirects to the
 * WebViewClient and calls onPageFinished. open builds each started activity and remembers which
 * activity asked for its result; observe passes that result back once the started activity
 * finishes. Each start.taps entry runs after the app goes quiet and clicks a button, follows a
 * link or sends an SSO intent.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.talveren.android.sdk.view.SSOAuthActivity;
import jp.talveren.android.sdk.view.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import platform.PlatformStandIn;

/**
 * アプリの起動 (mvn -q -Pstart test)。テストではない。
 * プラットフォームのスタンドイン (stubs/) をこの機械に起こして Domain を向け、Robolectric の上でランチャーから
 * SplashActivity を開き、出た画面 (アクティビティ、ダイアログ、WebView のページ) を書き出しながら、利用者を待つまで動かす。
 * -Dstart.taps="URL|button:文字|send:パッケージ:action:result|..." で、待つたびに今の画面のリンクやボタンを一つずつ押す
 * (send: は他アプリとして SSO の依頼か答えを送る)。-Dstart.installed="パッケージ:versionCode,..." で他アプリを入れておく
 * (プラットフォームの SSO アプリ一覧にも載る)。
 * Robolectric の WebView は何も読まないので、ここが WebView の代わりにプラットフォームのページを取り、
 * 転送先を WebViewClient に渡す。
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private final List<Activity> activities_ = new ArrayList<Activity>();
	/**
	 * Maps an activity started for a result to the activity that started it; the entry is removed
	 * once the result has been delivered.
	 */
	private final Map<Activity, Activity> requesters_ = new HashMap<Activity, Activity>();
	private final List<Dialog> dialogs_ = new ArrayList<Dialog>();
	/**
	 * The last loadUrl, loadData and loadDataWithBaseURL values seen for each WebView, compared by
	 * reference to spot new loads.
	 */
	private final Map<WebView, Object[]> pages_ = new HashMap<WebView, Object[]>();
	/**
	 * Links from the most recently printed page, which tap searches.
	 */
	private final List<String> links_ = new ArrayList<String>();
	/**
	 * Finishing and showing flags of all activities and dialogs, joined into one string so observe
	 * can tell when anything changed.
	 */
	private String state_ = "";
	private Activity current_;
	private Toast toast_;

	@Test
	public void start() throws Exception {
		PlatformStandIn aServer = new PlatformStandIn();
		// Domain reads this property on every call, so setting it before the first activity opens
		// points all SDK URLs at the local server.
		System.setProperty("jp.talveren.root", aServer.start());
		System.out.println("platform stand-in: " + aServer.getRoot());
		// Each entry is package:versionCode. Entries without a colon, including the empty default,
		// are skipped, and a version that is not a number throws.
		for (String aApp : System.getProperty("start.installed", "").split(",")) {
			if (aApp.contains(":")) {
				PackageInfo aInfo = new PackageInfo();
				aInfo.packageName = aApp.split(":")[0];
				aInfo.versionCode = Integer.parseInt(aApp.split(":")[1]);
				aInfo.signatures = new Signature[] { new Signature("0123abcd") };
				shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(aInfo);
				aServer.addApp(aInfo.packageName, aInfo.versionCode);
			}
		}
		open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName()));
		// The empty default gives one empty tap, which only runs the app until it is idle.
		for (String aTap : System.getProperty("start.taps", "").split("\\|")) {
			runUntilWaiting();
			if (aTap.length() > 0) {
				tap(aTap);
			}
		}
		runUntilWaiting();
		System.out.println("== waiting for the user");
		aServer.stop();
	}

	private void open(Intent aIntent) throws Exception {
		Class<? extends Activity> aClass = Class.forName(aIntent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity aRequester = current();
		// This also removes the entry from the requester's queue; a plain startActivity is
		// recorded with requestCode -1.
		ShadowActivity.IntentForResult aRequest = (aRequester == null) ? null : shadowOf(aRequester).getNextStartedActivityForResult();
		boolean aForResult = aRequest != null && aRequest.requestCode >= 0;
		// setup drives create, start and resume, so the activity is on screen before observe looks
		// at it.
		Activity aActivity = Robolectric.buildActivity(aClass, aIntent).setup().get();
		if (aForResult) {
			requesters_.put(aActivity, aRequester);
		}
		activities_.add(aActivity);
		System.out.println("== screen: " + aClass.getSimpleName());
	}

	/** 何も変わらなくなるまで (4 秒) アプリを動かし、変わったものを書き出す。 */
	private void runUntilWaiting() throws Exception {
		long aQuietSince = System.currentTimeMillis();
		// Each change restarts the 4000 ms quiet window, so a screen that keeps changing keeps the
		// loop running.
		while (System.currentTimeMillis() - aQuietSince < 4000) {
			// Advancing the main looper by 50 ms lets posted and delayed messages run, and the
			// sleep gives background threads such as TokenRetriever's real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
			if (observe()) {
				aQuietSince = System.currentTimeMillis();
			}
		}
	}

	private boolean observe() throws Exception {
		// Only one started intent is handled per pass, and handling it counts as a change.
		Intent aStarted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (aStarted != null) {
			if (aStarted.getComponent() != null) {
				open(aStarted);
			} else {
				// Intents without a component, such as SSO replies to other apps, are only
				// printed.
				System.out.println("   intent to another app: " + aStarted + " " + aStarted.getExtras());
			}
			return true;
		}
		if (ShadowToast.getLatestToast() != toast_) {
			toast_ = ShadowToast.getLatestToast();
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		}
		StringBuilder aState = new StringBuilder();
		for (Activity aActivity : activities_) {
			aState.append(aActivity.isFinishing());
			// 結果を待つアクティビティへ、閉じたアクティビティの結果を渡す
			if (aActivity.isFinishing() && requesters_.containsKey(aActivity)) {
				// receiveResult calls the requester's onActivityResult with the request code
				// recorded for the finished activity's intent.
				shadowOf(requesters_.remove(aActivity)).receiveResult(aActivity.getIntent(),
						shadowOf(aActivity).getResultCode(), shadowOf(aActivity).getResultIntent());
			}
		}
		for (Dialog aDialog : ShadowDialog.getShownDialogs()) {
			aState.append(aDialog.isShowing());
			if (!dialogs_.contains(aDialog) && aDialog.isShowing()) {
				dialogs_.add(aDialog);
				describe(aDialog);
			}
			// Pages in every shown dialog are checked on each pass, including dialogs already
			// described.
			showPages(aDialog.getWindow().getDecorView());
		}
		Activity aCurrent = current();
		if (aCurrent != null) {
			showPages(aCurrent.getWindow().getDecorView());
		}
		// A change of current activity also counts, for example when a finish uncovers an earlier
		// screen.
		boolean aChanged = !aState.toString().equals(state_) || aCurrent != current_;
		state_ = aState.toString();
		// Printed only when the current activity is not the newest one opened, which means a later
		// screen has finished.
		if (aCurrent != current_ && aCurrent != null && aCurrent != activities_.get(activities_.size() - 1)) {
			System.out.println("== back to: " + aCurrent.getClass().getSimpleName());
		}
		current_ = aCurrent;
		return aChanged;
	}

	private Activity current() {
		// Searches from the newest activity so the top unfinished one wins; returns null once all
		// have finished.
		for (int i = activities_.size() - 1; i >= 0; i--) {
			if (!activities_.get(i).isFinishing()) {
				return activities_.get(i);
			}
		}
		return null;
	}

	private void describe(Dialog aDialog) {
		String aText = aDialog.getClass().getSimpleName();
		if (aDialog instanceof ProgressDialog) {
			aText += ": " + shadowOf((ProgressDialog) aDialog).getMessage();
		} else if (aDialog instanceof AlertDialog) {
			aText += ": " + shadowOf((AlertDialog) aDialog).getTitle() + " / " + shadowOf((AlertDialog) aDialog).getMessage();
		} else {
			aText += ": " + shadowOf(aDialog).getTitle();
		}
		System.out.println("   dialog " + aText);
	}

	private void showPages(View aView) throws Exception {
		if (aView instanceof WebView) {
			WebView aWebView = (WebView) aView;
			ShadowWebView aShadow = shadowOf(aWebView);
			Object[] aPage = { aShadow.getLastLoadedUrl(), aShadow.getLastLoadData(), aShadow.getLastLoadDataWithBaseURL() };
			Object[] aLast = pages_.containsKey(aWebView) ? pages_.get(aWebView) : new Object[3];
			pages_.put(aWebView, aPage);
			// Data loads are checked before URL loads, and only a new object counts as a new load.
			if (aPage[2] != aLast[2]) {
				printPage(aShadow.getLastLoadDataWithBaseURL().data);
			} else if (aPage[1] != aLast[1]) {
				printPage(aShadow.getLastLoadData().data);
			} else if (aPage[0] != aLast[0]) {
				load(aWebView, (String) aPage[0]);
			}
		} else if (aView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++) {
				showPages(((ViewGroup) aView).getChildAt(i));
			}
		}
	}

	/** WebView の代わりに、最後に渡されたページを読む。 */
	private void load(WebView aWebView, String aUrl) throws Exception {
		ShadowWebView aShadow = shadowOf(aWebView);
		if (aUrl.startsWith("http")) {
			System.out.println("   page " + aUrl);
			HttpURLConnection aConnection = (HttpURLConnection) new URL(aUrl).openConnection();
			// Not following redirects lets each Location go through shouldOverrideUrlLoading, as a
			// WebView navigation would.
			aConnection.setInstanceFollowRedirects(false);
			String aLocation = aConnection.getHeaderField("Location");
			if (aLocation != null) {
				System.out.println("   redirected to " + aLocation);
				// If the client does not take the redirect, loading it on the WebView makes the
				// next pass fetch it.
				if (!aShadow.getWebViewClient().shouldOverrideUrlLoading(aWebView, aLocation)) {
					aWebView.loadUrl(aLocation);
				}
			} else if (aConnection.getResponseCode() == 200) {
				printPage(new Scanner(aConnection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
				aShadow.getWebViewClient().onPageFinished(aWebView, aUrl);
			}
		} else if (aUrl.startsWith("file:///android_asset/")) {
			System.out.println("   page " + aUrl);
			printPage(new Scanner(aWebView.getContext().getAssets().open(aUrl.substring(22)), "UTF-8").useDelimiter("\\A").next());
			aShadow.getWebViewClient().onPageFinished(aWebView, aUrl);
		} else {
			System.out.println("   page " + aUrl);
		}
	}

	private void printPage(String aHtml) {
		Matcher aTitle = Pattern.compile("<title>(.*?)</title>").matcher(aHtml);
		Matcher aLink = Pattern.compile("href=\"([^\"]*)\"").matcher(aHtml);
		// Links are replaced with each printed page, so taps only see the latest page's links.
		links_.clear();
		while (aLink.find()) {
			links_.add(aLink.group(1));
		}
		System.out.println("   page \"" + (aTitle.find() ? aTitle.group(1) : "") + "\" links: " + links_);
	}

	/** 利用者として、今の画面のリンク (最後のページのリンクのうち aTap を含むもの、なければ aTap) かボタン (button:文字) を押す。 */
	private void tap(String aTap) throws Exception {
		// A tap that is not a button becomes the first link containing it; for example "invite"
		// matches "/?mode=invite".
		for (String aLink : links_) {
			if (aLink.contains(aTap) && !aTap.startsWith("button:")) {
				aTap = aLink;
				break;
			}
		}
		if (aTap.startsWith("send:")) {
			// A trailing colon is added and the split keeps empty parts, so "send:p:hasToken"
			// still gives an empty aParts[3] as the result.
			String[] aParts = (aTap + ":").split(":", -1);
			System.out.println(">> " + aParts[1] + " sends " + aParts[2] + " " + aParts[3]);
			open(new Intent(Intent.ACTION_SEND).setType("GREEApp/SSOAuthRequest")
					.setClassName(RuntimeEnvironment.getApplication(), SSOAuthActivity.class.getName())
					.putExtra("packagename", aParts[1]).putExtra("action", aParts[2]).putExtra("result", aParts[3]));
			return;
		}
		System.out.println(">> user taps " + aTap);
		List<Dialog> aShown = ShadowDialog.getShownDialogs();
		// The last shown dialog that is still showing replaces the activity as the search root.
		View aRoot = current().getWindow().getDecorView();
		for (Dialog aDialog : aShown) {
			if (aDialog.isShowing()) {
				aRoot = aDialog.getWindow().getDecorView();
			}
		}
		View aTarget = find(aRoot, aTap);
		// When the target is neither a button nor a WebView, or nothing was found, the tap has no
		// effect.
		if (aTarget instanceof Button) {
			aTarget.performClick();
		} else if (aTarget instanceof WebView && !shadowOf((WebView) aTarget).getWebViewClient()
				.shouldOverrideUrlLoading((WebView) aTarget, aTap)) {
			((WebView) aTarget).loadUrl(aTap);
		}
	}

	private View find(View aView, String aTap) {
		// Any WebView matches a non-button tap; a button must be shown and its text must equal the
		// part after "button:".
		if (aView instanceof WebView && !aTap.startsWith("button:")
				|| aView instanceof Button && aView.isShown() && aTap.equals("button:" + ((Button) aView).getText())) {
			return aView;
		}
		if (aView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++) {
				View aFound = find(((ViewGroup) aView).getChildAt(i), aTap);
				if (aFound != null) {
					return aFound;
				}
			}
		}
		return null;
	}
}
