/*
 * Drives the game activity named title under Robolectric and checks its WebView wiring, the
 * JavaScript bridge, the dialog links and the button that opens the browser. Each test builds its
 * own activity through start(), while the base class supplies the server, logIn and idleUntil. The
 * page never renders, so tests call the shadow's WebViewClient directly and read back the last
 * loaded URL to see what the activity pushed to the page. Each assertion therefore sees only the
 * most recent load.
 */
package jp.co.mirezo.taptap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import jp.talveren.android.sdk.PlatformTestBase;

public class GameTest extends PlatformTestBase {
	/**
	 * Runs create, start and resume through setup(), so onCreate has already loaded the page when
	 * this returns.
	 */
	private static title start() {
		return Robolectric.buildActivity(title.class).setup().get();
	}

	/**
	 * Returns the URL most recently loaded on the shadow, javascript: URLs included, so a check
	 * sees only the latest call.
	 */
	private static String lastUrl(WebView aView) {
		return shadowOf(aView).getLastLoadedUrl();
	}

	@Test
	public void gameScreen() {
		title a = start();
		// Advances the main looper clock by six seconds so main-thread tasks scheduled within that
		// time run before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertSame(a.mWebView, a.findViewById(R.id.gameview));
		assertEquals("file:///android_asset/www/index.html", lastUrl(a.mWebView));
		assertNotNull(shadowOf(a.mWebView).getJavascriptInterface("android"));
		// Finishing the load by hand is what produces the pageReady call checked next; without it
		// the last URL would still be index.html.
		shadowOf(a.mWebView).getWebViewClient().onPageFinished(a.mWebView, lastUrl(a.mWebView));
		assertEquals("javascript:pageReady();", lastUrl(a.mWebView));
		a.onWindowFocusChanged(false);
		assertEquals("javascript:onJavascriptPause();", lastUrl(a.mWebView));
		a.onWindowFocusChanged(true);
		assertEquals("javascript:onJavascriptResume();", lastUrl(a.mWebView));
	}

	@Test
	public void bridge() throws Exception {
		title a = start();
		JavascriptInterface aJs = (JavascriptInterface) shadowOf(a.mWebView).getJavascriptInterface("android");
		aJs.saveSoundON();
		// A bridge taken from a newly built activity must see the setting saved through the first
		// one.
		aJs = (JavascriptInterface) shadowOf(start().mWebView).getJavascriptInterface("android");
		assertTrue(aJs.soundIsOn());

		// tap.wav: 開いた位置の音として登録する
		DataSource.setFileDescriptorTransform((aFd, aOffset) -> "www/tap.wav@" + aOffset);
		AssetFileDescriptor aFd = a.getAssets().openFd("www/tap.wav");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(aFd.getFileDescriptor(), aFd.getStartOffset(), aFd.getLength()),
				new ShadowMediaPlayer.MediaInfo(50, 0));
		// A one-element array lets the listener lambda store the player created inside the code
		// under test, because a lambda may only capture effectively final locals.
		MediaPlayer[] aPlayer = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((aMp, aShadow) -> {
			aPlayer[0] = aMp;
			aShadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // 端末と同じく、許されない呼び出しはエラー
		});
		aJs.initSound("tap.wav", false);
		aJs.playSound("tap.wav");
		assertTrue(aPlayer[0].isPlaying());
		// 止めた音も次の回で鳴る。音を切って戻すと、鳴っていた音だけが戻る
		aJs.stopSound("tap.wav");
		aJs.playSound("tap.wav");
		assertTrue(aPlayer[0].isPlaying());
		aJs.setSoundActive(false);
		assertFalse(aPlayer[0].isPlaying());
		aJs.setSoundActive(true);
		assertTrue(aPlayer[0].isPlaying());
		// Stopping before the off and on cycle is what makes the final isPlaying false; a sound
		// that was playing when muted comes back.
		aJs.stopSound("tap.wav");
		aJs.setSoundActive(false);
		aJs.setSoundActive(true);
		assertFalse(aPlayer[0].isPlaying());

		aJs.displayMessage("hi");
		assertEquals("hi", ShadowToast.getTextOfLatestToast());

		// Score posting needs the token from logIn, and the post completes off the test thread,
		// hence idleUntil.
		logIn();
		assertTrue(aJs.isHighestScore(100));
		aJs.setScore(100);
		idleUntil(() -> server_.getScores().size() == 1);
		assertTrue(server_.getScores().get(0).contains("\"score\":\"100\""));
		// Once 100 is recorded, 50 no longer counts as the highest score.
		assertFalse(aJs.isHighestScore(50));
	}

	@Test
	public void dialogs() {
		title a = start();
		// The SEL fragment value picks the dialog kind and message carries its text, which ends
		// the dialog URL.
		tapLink(a, "#SEL=testDialogRanking&message=hello");
		WebView aDialogWeb = ShadowDialog.getLatestDialog().findViewById(jp.talveren.android.sdk.R.id.dialog_web);
		String aUrl = lastUrl(aDialogWeb);
		assertTrue(aUrl, aUrl.startsWith(server_.getRoot() + "/?mode=mood&message=") && aUrl.contains("talveren.jp%2F2022") && aUrl.endsWith("hello"));
		// The static flag is true while a dialog is open and must be false again after either way
		// of closing it.
		assertTrue(title.dialogWindow);
		// Loading act=done inside the dialog closes it; the idle lets the dismissal run, after
		// which the game page is told to show its top page.
		shadowOf(aDialogWeb).getWebViewClient().onPageFinished(aDialogWeb, server_.getRoot() + "/?mode=mood&act=done");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(title.dialogWindow);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("javascript:displayTopPage();", lastUrl(a.mWebView));

		// An empty message still opens the invite dialog, whose URL then has no message parameter.
		tapLink(a, "#SEL=invite&message=");
		assertEquals(server_.getRoot() + "/?mode=invite", lastUrl(ShadowDialog.getLatestDialog().findViewById(jp.talveren.android.sdk.R.id.dialog_web)));
		assertTrue(title.dialogWindow);
		ShadowDialog.getLatestDialog().findViewById(jp.talveren.android.sdk.R.id.dismiss_dialog).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(title.dialogWindow);
	}

	// ページのリンクを押したことにする
	private static void tapLink(title a, String aFragment) {
		// Calls shouldOverrideUrlLoading as a tapped page link would, then idles the main looper
		// so any dialog work posted there runs.
		shadowOf(a.mWebView).getWebViewClient().shouldOverrideUrlLoading(a.mWebView, "file:///android_asset/www/index.html" + aFragment);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void greeButton() {
		title a = start();
		ArrayList<View> aViews = new ArrayList<View>();
		// Finds the button by its text; get(0) requires at least one match.
		a.getWindow().getDecorView().findViewsWithText(aViews, "GREE", View.FIND_VIEWS_WITH_TEXT);
		aViews.get(0).performClick();
		Intent aIntent = shadowOf(a).getNextStartedActivity();
		assertEquals("jp.talveren.android.sdk.view.MainBrowserActivity", aIntent.getComponent().getClassName());
		// The isInsideApp extra is what later makes the browser's app button read Resume rather
		// than Start.
		assertTrue(aIntent.getBooleanExtra("isInsideApp", false));
	}
}
