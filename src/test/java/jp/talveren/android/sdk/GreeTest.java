package jp.talveren.android.sdk;

import static org.junit.Assert.*;

import org.junit.Test;

public class GreeTest extends PlatformTestBase {
	@Test
	public void logInKeepsUserAndToken() throws Exception {
		logIn();
		assertTrue(Gree.getInstance().hasToken());
		assertTrue(Gree.getInstance().hasAuthenticated());
		assertEquals("user1000", Gree.getInstance().getNickname());
	}
}
