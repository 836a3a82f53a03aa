/*
 * Tests the Gree singleton's user info refresh, its queued score posting across a restart and
 * AESEnc encryption. The base class starts a server and clears singletons before each test. Here
 * the jp.talveren.root system property is pointed at other servers partway through, to change what
 * updateUserInfo sees.
 */
package jp.talveren.android.sdk;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import jp.talveren.android.sdk.util.AESEnc;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import platform.PlatformStandIn;

public class GreeTest extends PlatformTestBase {

	@Test
	public void userUpdateKeepsUserTokenAndSessionAndForgetsRefusedToken() throws Exception {
		logIn();
		Gree aGree = Gree.getInstance();
		assertTrue(aGree.hasToken() && aGree.hasAuthenticated());
		assertEquals("user1000", aGree.getNickname());
		assertTrue(CookieManager.getInstance().getCookie(Domain.getRootDomain()).contains("gssid="));

		// サーバーの一時的な失敗ではトークンを消さない
		HttpServer aFailing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		aFailing.createContext("/", aEx -> { aEx.sendResponseHeaders(503, -1); aEx.close(); });
		aFailing.start();
		System.setProperty("jp.talveren.root", "http://127.0.0.1:" + aFailing.getAddress().getPort());
		assertEquals(-2, aGree.updateUserInfo(RuntimeEnvironment.getApplication()));
		aFailing.stop(0);
		assertTrue(aGree.hasToken());

		// 別のサーバーはこのトークンを知らない
		server_.stop();
		server_ = new PlatformStandIn();
		System.setProperty("jp.talveren.root", server_.start());
		assertEquals(0, aGree.updateUserInfo(RuntimeEnvironment.getApplication()));
		assertFalse(aGree.hasToken() || aGree.hasAuthenticated());
		assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("Gree", 0).getString("token", null));
	}

	@Test
	public void scoreIsKeptWhileRefusedThenPostedAfterRestart() throws Exception {
		Gree aGree = Gree.getInstance();
		aGree.init("2022", "TapTap for GREE", RuntimeEnvironment.getApplication());
		// With null credentials and no prior login there is no token, so the post that follows is
		// refused.
		aGree.setupCredentials(null, RuntimeEnvironment.getApplication());
		assertTrue(aGree.isHighScore(5, null));
		aGree.postScoreAsync(5, null);
		// The high score is recorded locally even though the post fails: after 5, a score of 4 is
		// not a high score.
		assertFalse(aGree.isHighScore(4, null));

		// ログイン前の送信は断られ、キューに残る
		final SharedPreferences aPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("Gree", 0);
		// The fixed sleep gives the asynchronous post time to be refused and stored under the
		// score key.
		Thread.sleep(1000);
		assertTrue(aPreferences.getString("score", "").contains("\"score\":\"5\""));
		assertTrue(server_.getScores().isEmpty());

		// 次の起動で読み戻され、送られて消える
		logIn();
		// Dropping the singletons and running init and setupCredentials again acts as a new
		// launch, which reads the queued score back and sends it; the test waits for the key to
		// disappear.
		restartApp();
		Gree.getInstance().init("2022", "TapTap for GREE", RuntimeEnvironment.getApplication());
		Gree.getInstance().setupCredentials(null, RuntimeEnvironment.getApplication());
		idleUntil(() -> !aPreferences.contains("score"));
		assertEquals(1, server_.getScores().size());
		// The posted JSON must carry a hash of exactly 40 lowercase hex characters.
		assertTrue(server_.getScores().get(0).matches(".*\"hash\":\"[0-9a-f]{40}\".*"));
	}

	@Test
	public void aesRoundTripAndWrongKey() throws Exception {
		String aEncrypted = AESEnc.encrypt("key", "session");
		assertEquals("session", AESEnc.decrypt("key", aEncrypted));
		try {
			// Decrypting with a different key must throw; any exception type counts as the
			// expected failure.
			AESEnc.decrypt("other", aEncrypted);
			fail();
		} catch (Exception aE) {
		}
	}
}
