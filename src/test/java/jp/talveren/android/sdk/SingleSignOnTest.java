/*
 * Tests single sign-on between apps: asking an installed app for its session, searching listed
 * apps for one that holds a token, and answering other apps' hasToken and getPermission requests.
 * Other apps are played by SSOAuthActivity intents built in send. This app's outgoing requests
 * appear as started intents read through nextStarted. Each test follows a fixed order: the splash
 * sends a request, the test answers, and the next started activity is checked.
 */
package jp.talveren.android.sdk;

import static jp.talveren.android.sdk.LaunchTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import jp.talveren.android.sdk.util.TokenRetriever;
import jp.talveren.android.sdk.view.MainBrowserActivity;
import jp.talveren.android.sdk.view.SSOAuthActivity;
import jp.talveren.android.sdk.view.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SingleSignOnTest extends PlatformTestBase {

	/** 他アプリ aFrom として、この SDK のアプリへ依頼か答えを送る。getPermission の答えは、スプラッシュが待ち始めてから。 */
	static SSOAuthActivity send(String aFrom, String aAction, String aResult) throws Exception {
		// For a permission answer, the static waiting handler is polled by reflection until it is
		// set, within the base class's 15-second limit.
		if (aAction.equals("getPermissionResult")) {
			java.lang.reflect.Field aWaiting = SplashActivity.class.getDeclaredField("mGreeAppSSOWaitingHandler");
			aWaiting.setAccessible(true);
			idleUntil(() -> aWaiting.get(null) != null);
		}
		// The MIME type and the packagename, appid, action and result extras form the request that
		// SSOAuthActivity reads; every sender uses appid 3000.
		Intent aIntent = new Intent(Intent.ACTION_SEND).setType("GREEApp/SSOAuthRequest")
				.setClass(RuntimeEnvironment.getApplication(), SSOAuthActivity.class)
				.putExtra("packagename", aFrom).putExtra("appid", "3000").putExtra("action", aAction).putExtra("result", aResult);
		return Robolectric.buildActivity(SSOAuthActivity.class, aIntent).setup().get();
	}

	/** ログインしてセッションを暗号化して取り出し、このアプリのトークンは忘れる (他アプリのセッションとして使う)。 */
	static String otherAppSession() throws Exception {
		// The encrypted session is taken while logged in, and then all Gree preferences are
		// cleared, so this app starts without a token while the server still knows the session.
		logIn();
		String aSession = Gree.getInstance().getEncryptedSession(RuntimeEnvironment.getApplication());
		RuntimeEnvironment.getApplication().getSharedPreferences("Gree", 0).edit().clear().commit();
		return aSession;
	}

	@Test
	public void greeAppSessionGivesThisAppItsOwnToken() throws Exception {
		String aSession = otherAppSession();
		// An installed version 10 is asked directly for permission, whereas BrowserTest's version
		// 9 gets a recommendation page instead.
		installApp("jp.talveren.android.app", 10);
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent aRequest = nextStarted();
		assertEquals("jp.talveren.android.app", aRequest.getPackage());
		assertEquals("getPermission", aRequest.getStringExtra("action"));
		// Answering with the encrypted session lets this app obtain its own token, after which the
		// splash opens the browser as user1000.
		send("jp.talveren.android.app", "getPermissionResult", aSession);
		assertTrue(nextStarted().getComponent().getClassName().endsWith("MainBrowserActivity"));
		assertTrue(Gree.getInstance().hasAuthenticated());
		assertEquals("user1000", Gree.getInstance().getNickname());
	}

	@Test
	public void emptyGreeAppAnswerStartsWithoutToken() throws Exception {
		installApp("jp.talveren.android.app", 10);
		Robolectric.buildActivity(SplashActivity.class).setup();
		nextStarted();
		send("jp.talveren.android.app", "getPermissionResult", "");
		assertTrue(nextStarted().getComponent().getClassName().endsWith("MainBrowserActivity"));
		assertFalse(Gree.getInstance().hasToken());
	}

	@Test
	public void greeAppWithoutSignatureStartsWithoutToken() throws Exception {
		installApp("jp.talveren.android.app", 10);
		// With its signatures removed the installed app is not asked, and the splash opens the
		// browser without a token.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("jp.talveren.android.app").signatures = null;
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertTrue(nextStarted().getComponent().getClassName().endsWith("MainBrowserActivity"));
		assertFalse(Gree.getInstance().hasToken());
	}

	@Test
	public void searchAsksListedAppsAndBorrowsFromTheOneWithToken() throws Exception {
		// Only apps that are both listed by the server and installed are asked; the unlisted
		// package is installed but receives no request, and the higher installed version of the
		// second app is still asked.
		server_.addApp("jp.example.one", 10);
		server_.addApp("jp.example.two", 10);
		installApp("jp.example.one", 10);
		installApp("jp.example.two", 12);
		installApp("jp.example.unlisted", 10);
		Robolectric.buildActivity(SplashActivity.class).setup();
		tapInDialog("greeapp://checksso_yes");
		String aFirst = nextStarted().getPackage();
		String aSecond = nextStarted().getPackage();
		// The two requests may be sent in either order, so the package names are sorted before
		// comparison.
		assertEquals("jp.example.one jp.example.two", aFirst.compareTo(aSecond) < 0 ? aFirst + " " + aSecond : aSecond + " " + aFirst);
		// An empty hasToken answer means no token; answering with its own package name marks the
		// second app as the one to ask for permission.
		send(aFirst, "hasTokenResult", "");
		send(aSecond, "hasTokenResult", aSecond);
		Intent aRequest = nextStarted();
		assertEquals(aSecond, aRequest.getPackage());
		assertEquals("getPermission", aRequest.getStringExtra("action"));
		send(aSecond, "getPermissionResult", "");
		assertTrue(nextStarted().getComponent().getClassName().endsWith("MainBrowserActivity"));
	}

	@Test
	public void searchFindingNoTokenToastsThenBrowser() throws Exception {
		server_.addApp("jp.example.one", 10);
		installApp("jp.example.one", 10);
		Robolectric.buildActivity(SplashActivity.class).setup();
		tapInDialog("greeapp://checksso_yes");
		assertEquals("hasToken", nextStarted().getStringExtra("action"));
		send("jp.example.one", "hasTokenResult", "");
		assertTrue(nextStarted().getComponent().getClassName().endsWith("MainBrowserActivity"));
		// When no asked app has a token, this toast appears before the browser opens.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.greesso_allapp_notavailable_message),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void answersOtherAppsHasTokenAndPermission() throws Exception {
		// Before logIn the hasToken reply carries an empty result; after it, the reply carries
		// this app's package name.
		send("jp.example.asker", "hasToken", null);
		assertEquals("", nextStarted().getStringExtra("result"));
		logIn();
		send("jp.example.asker", "hasToken", null);
		Intent aAnswer = nextStarted();
		assertEquals("jp.example.asker", aAnswer.getPackage());
		assertEquals("jp.co.mirezo.taptap", aAnswer.getStringExtra("result"));

		// For each choice: the permission request opens MainBrowserActivity for a result with
		// isSSOAuthActivity set, its page shows the nickname, and the chosen link sets the
		// browser's result code. That code is fed back by hand, and the answer decrypts to a
		// non-empty session only for the yes link.
		for (String aChoice : new String[] { "greeapp://usesso_yes", "greeappsso://no" }) {
			SSOAuthActivity aSSO = send("jp.example.asker", "getPermission", null);
			Intent aBrowserIntent = shadowOf(aSSO).getNextStartedActivityForResult().intent;
			assertTrue(aBrowserIntent.getBooleanExtra("isSSOAuthActivity", false));
			Activity aBrowser = Robolectric.buildActivity(MainBrowserActivity.class, aBrowserIntent).setup().get();
			android.webkit.WebView aWebView = findWebView(aBrowser.getWindow().getDecorView());
			idleUntil(() -> shadowOf(aWebView).getLastLoadDataWithBaseURL() != null);
			assertTrue(shadowOf(aWebView).getLastLoadDataWithBaseURL().data.contains("user1000"));
			shadowOf(aWebView).getWebViewClient().shouldOverrideUrlLoading(aWebView, aChoice);
			// Robolectric does not pass results between activities on its own, so the browser's
			// result code is delivered through receiveResult.
			shadowOf(aSSO).receiveResult(aBrowserIntent, shadowOf(aBrowser).getResultCode(), null);
			aAnswer = nextStarted();
			assertEquals("getPermissionResult", aAnswer.getStringExtra("action"));
			String aSession = UserInfo.decryptSession(Gree.SSO_SESSION_KEY, aAnswer.getStringExtra("result"), aSSO);
			assertEquals(aChoice.endsWith("yes"), aSession != null && aSession.length() > 0);
		}
	}

	@Test
	public void tokenRetrieverFailsForUnknownSession() throws Exception {
		Gree aGree = Gree.getInstance();
		aGree.init("2022", "TapTap for GREE", RuntimeEnvironment.getApplication());
		// A session unknown to the server is encrypted with the SSO key; TokenRetriever must
		// report what 0 through the handler and leave no token.
		aGree.setupCredentials(UserInfo.encryptSession(Gree.SSO_SESSION_KEY, "nosuchsession", RuntimeEnvironment.getApplication()),
				RuntimeEnvironment.getApplication());
		// -1 marks that no message has arrived yet, since 0 is the expected result.
		final int[] aResult = { -1 };
		new TokenRetriever(Robolectric.buildActivity(Activity.class).get(), "x", new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message aMessage) {
				aResult[0] = aMessage.what;
			}
		}).requestAccessTokenAndStartApplication();
		idleUntil(() -> aResult[0] != -1);
		assertEquals(0, aResult[0]);
		assertFalse(aGree.hasToken());
	}
}
