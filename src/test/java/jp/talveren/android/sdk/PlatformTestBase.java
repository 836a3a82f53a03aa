/*
 * Before each test a new PlatformStandIn is started and its root URL is published in the
 * jp.talveren.root system property, and only then are the SDK singletons cleared. SDK objects
 * created during the test therefore talk to that server, and @After stops it. The static helpers
 * wait on the main looper, approve an authorization URL and run the full OAuth login.
 */
package jp.talveren.android.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformStandIn;

/**
 * プラットフォームのスタンドインを起こし、SDK の単一インスタンスを毎回作り直すテストの基底。
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlatformTestBase {
	/**
	 * Subclasses may replace this server partway through a test; stopPlatform stops whichever one
	 * is current.
	 */
	protected PlatformStandIn server_;

	@Before
	public void startPlatform() throws Exception {
		server_ = new PlatformStandIn();
		System.setProperty("jp.talveren.root", server_.start());
		restartApp();
	}

	/** アプリを起動し直したときのように、SDK の単一インスタンスを捨てる。 */
	public static void restartApp() throws Exception {
		// The private static mInstance is cleared through reflection, while ScoreRequestQueue's
		// field is written directly; clearing both keeps state from leaking between tests.
		Field aInstance = Gree.class.getDeclaredField("mInstance");
		aInstance.setAccessible(true);
		aInstance.set(null, null);
		ScoreRequestQueue.mInstance = null;
	}

	@After
	public void stopPlatform() {
		server_.stop();
	}

	/** 条件が満たされるまでメインルーパーを回して待つ。 */
	public static void idleUntil(Callable<Boolean> aCondition) throws Exception {
		// The condition is checked before each idle, so one that already holds returns at once;
		// otherwise the loop fails after 15 seconds.
		long aLimit = System.currentTimeMillis() + 15000;
		while (!aCondition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < aLimit);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** 利用者として認可ページで「許可」を押し、コールバック URL を返す。 */
	public static String approve(String aAuthorizeUrl) throws Exception {
		// Redirects are switched off so the Location header, the callback URL carrying
		// oauth_verifier, is returned instead of followed.
		HttpURLConnection aConnection = (HttpURLConnection) new URL(aAuthorizeUrl + "&approve=1").openConnection();
		aConnection.setInstanceFollowRedirects(false);
		return aConnection.getHeaderField("Location");
	}

	/** このアプリでログインし、トークンとセッションクッキーを得る。 */
	public static void logIn() throws Exception {
		Gree aGree = Gree.getInstance();
		aGree.init("2022", "TapTap for GREE", RuntimeEnvironment.getApplication());
		aGree.setupCredentials(null, RuntimeEnvironment.getApplication());
		// The order matters: credentials are set up before the request token, the verifier from
		// the callback is traded for the access token, and updateUserInfo then fetches the
		// nickname and session cookie.
		String aCallback = approve(aGree.getAuthProvider().retrieveRequestToken(aGree.getAuthConsumer(), "greeapp2022://oauth_callback"));
		aGree.getAuthProvider().retrieveAccessToken(aGree.getAuthConsumer(), android.net.Uri.parse(aCallback).getQueryParameter("oauth_verifier"));
		aGree.updateUserInfo(RuntimeEnvironment.getApplication());
	}
}
