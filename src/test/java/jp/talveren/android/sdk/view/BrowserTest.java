/*
 * Tests MainBrowserActivity and SubBrowserActivity: the OAuth login, links to external pages, the
 * about dialog, finding friends, image upload, the app button, log polling, navigation and the
 * recommendation of an old app. open builds the activity and stores it and its WebView in fields
 * that the other helpers and the tests use. Page behaviour is simulated by calling the shadow's
 * WebViewClient and WebChromeClient directly and reading the last URL or HTML loaded.
 */
package jp.talveren.android.sdk.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Arrays;

import jp.talveren.android.sdk.Domain;
import jp.talveren.android.sdk.Gree;
import jp.talveren.android.sdk.PlatformTestBase;
import jp.talveren.android.sdk.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class BrowserTest extends PlatformTestBase {
	private MainBrowserActivity a_;
	private WebView w_;

	/**
	 * Each call replaces a_ and w_, so later calls act on the newest activity.
	 */
	private ShadowWebView open(Intent aIntent) {
		a_ = Robolectric.buildActivity(MainBrowserActivity.class, aIntent).setup().get();
		w_ = a_.webView_;
		return shadowOf(w_);
	}

	/**
	 * Runs both menu callbacks on a fresh RoboMenu, as the framework does before showing a menu,
	 * then reads the home item's enabled state.
	 */
	private boolean homeEnabled() {
		RoboMenu aMenu = new RoboMenu(a_);
		a_.onCreateOptionsMenu(aMenu);
		a_.onPrepareOptionsMenu(aMenu);
		return aMenu.findItem(R.id.menu_home).isEnabled();
	}

	@Test
	public void logInLoadsSnsTop() throws Exception {
		ShadowWebView aW = open(new Intent());
		// Without a token the browser loads the authorize page and home stays disabled; handing
		// back the approved callback URL completes login, loads the SNS top and enables home.
		idleUntil(() -> aW.getLastLoadedUrl() != null && aW.getLastLoadedUrl().contains("/oauth/authorize?"));
		assertFalse(homeEnabled());
		aW.getWebViewClient().shouldOverrideUrlLoading(w_, approve(aW.getLastLoadedUrl()));
		idleUntil(() -> Domain.getSnsUrl().equals(aW.getLastLoadedUrl()));
		assertEquals("user1000", Gree.getInstance().getNickname());
		assertTrue(Gree.getInstance().hasToken() && homeEnabled());
	}

	@Test
	public void oauthFailureShowsDialog() throws Exception {
		// With the server stopped before the browser opens, the OAuth request fails and the
		// communication error dialog appears.
		server_.stop();
		open(new Intent());
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(a_.getString(R.string.error_oauth_comm_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void externalUrlOpensSubBrowser() throws Exception {
		logIn();
		ShadowWebView aW = open(new Intent());
		// The external URL is first given to the page script; its alert answer decides how the sub
		// browser opens, and only "2" hides the navigation bar.
		for (String aAnswer : new String[] { "1", "2" }) {
			aW.getWebViewClient().shouldOverrideUrlLoading(w_, "http://example.com/");
			assertTrue(aW.getLastLoadedUrl().startsWith("javascript:") && aW.getLastLoadedUrl().contains("shouldOpenWithExternalView(\"http://example.com/\""));
			// The JsResult receiver does nothing because the answer is read from the alert
			// message.
			aW.getWebChromeClient().onJsAlert(w_, "", aAnswer, new JsResult(r -> {}));
			Intent aIntent = shadowOf(a_).getNextStartedActivity();
			assertEquals(SubBrowserActivity.class.getName(), aIntent.getComponent().getClassName());
			assertEquals("http://example.com/", aIntent.getDataString());
			assertEquals(aAnswer.equals("2"), aIntent.getBooleanExtra("isNavigationBarHidden", false));
			SubBrowserActivity aSub = Robolectric.buildActivity(SubBrowserActivity.class, aIntent).setup().get();
			assertEquals(aAnswer.equals("2"), aSub.findViewById(R.id.navigationBar).getVisibility() == View.GONE);
			assertEquals("http://example.com/", shadowOf(aSub.webView_).getLastLoadedUrl());
		}
	}

	@Test
	public void about() throws Exception {
		logIn();
		ShadowWebView aW = open(new Intent());
		aW.getWebViewClient().shouldOverrideUrlLoading(w_, "greeapp://showabout");
		Dialog aDialog = ShadowDialog.getLatestDialog();
		// In the about dialog the WebView is the first child and the Back button the second; the
		// legal link shows the license, Back returns to the version page and a second click closes
		// the dialog.
		ViewGroup aLayout = (ViewGroup) ((ViewGroup) aDialog.findViewById(android.R.id.content)).getChildAt(0);
		WebView aLegal = (WebView) aLayout.getChildAt(0);
		Button aButton = (Button) aLayout.getChildAt(1);
		assertTrue(shadowOf(aLegal).getLastLoadData().data.contains("GREE SDK " + Gree.getVersion()));
		shadowOf(aLegal).getWebViewClient().shouldOverrideUrlLoading(aLegal, "legal_oauth_signpost://");
		assertTrue(shadowOf(aLegal).getLastLoadData().data.contains("Apache License"));
		assertEquals("Back", aButton.getText());
		aButton.performClick();
		assertTrue(shadowOf(aLegal).getLastLoadData().data.contains(Gree.getVersion()));
		aButton.performClick();
		assertFalse(aDialog.isShowing());

		String aUrl = Domain.getSnsUrl() + "/?mode=invite";
		// The lastopenurl preference fills the open_url dialog's text field, and its positive
		// button loads that URL in the main WebView.
		a_.getSharedPreferences("Gree", Activity.MODE_PRIVATE).edit().putString("lastopenurl", aUrl).commit();
		aW.getWebViewClient().shouldOverrideUrlLoading(w_, "greeapp://showabout");
		aLegal = (WebView) ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		shadowOf(aLegal).getWebViewClient().shouldOverrideUrlLoading(aLegal, "open_url://");
		AlertDialog aUrlDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(aUrl, ((EditText) ((ViewGroup) shadowOf(aUrlDialog).getView()).getChildAt(0)).getText().toString());
		aUrlDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(aUrl, aW.getLastLoadedUrl());
	}

	@Test
	public void findFriends() throws Exception {
		logIn();
		ShadowWebView aW = open(new Intent());
		// One contact with a phone number; the find-friends link shows a progress dialog, and the
		// resulting page lists the number in an li element once the dialog has closed.
		RoboCursor aContacts = new RoboCursor();
		aContacts.setColumnNames(Arrays.asList(Phone.NUMBER));
		aContacts.setResults(new Object[][] { { "090-1234-5678" } });
		shadowOf(a_.getContentResolver()).setCursor(Phone.CONTENT_URI, aContacts);
		aW.getWebViewClient().shouldOverrideUrlLoading(w_,
				"greeapp://findfriends/?u=" + URLEncoder.encode(Domain.getSnsSecureEndpoint() + "/friends/find", "UTF-8"));
		Dialog aProgress = ShadowDialog.getLatestDialog();
		assertTrue(aProgress.isShowing());
		idleUntil(() -> aW.getLastLoadDataWithBaseURL() != null);
		assertTrue(aW.getLastLoadDataWithBaseURL().data.contains("<li>090-1234-5678</li>"));
		assertFalse(aProgress.isShowing());
	}

	@Test
	public void uploadImageFromGallery() throws Exception {
		logIn();
		ShadowWebView aW = open(new Intent());
		// ページのスクリプトはブリッジのスレッドから呼ぶ
		Thread aBridge = new Thread(() -> ((MainBrowserActivityBase.GreeAppJs) aW.getJavascriptInterface(a_.getString(R.string.js_interface_name))).uploadImageFile("0"));
		// join ensures the bridge call has returned before the looper idles to show the chooser,
		// whose second item starts ACTION_GET_CONTENT.
		aBridge.start();
		aBridge.join();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog aDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, shadowOf(aDialog).getItems().length);
		shadowOf(aDialog).clickOnItem(1);
		Intent aPick = shadowOf(a_).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, aPick.getAction());

		ByteArrayOutputStream aPng = new ByteArrayOutputStream();
		// An 8x8 PNG is served as the picked content; the app sends it as JPEG, base64-encoded in
		// the first quoted argument of setMoodImage, with the URI's apostrophe backslash-escaped
		// and the id 0 from uploadImageFile last.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, aPng);
		Uri aUri = Uri.parse("content://test.pictures/Ken's");
		shadowOf(a_.getContentResolver()).registerInputStreamSupplier(aUri, () -> new ByteArrayInputStream(aPng.toByteArray()));
		shadowOf(a_).receiveResult(aPick, Activity.RESULT_OK, new Intent().setData(aUri));
		idleUntil(() -> aW.getLastLoadedUrl().startsWith("javascript:setMoodImage("));
		byte[] aJpeg = java.util.Base64.getDecoder().decode(aW.getLastLoadedUrl().split("'")[1]);
		assertEquals((byte) 0xD8, aJpeg[1]); // JPEG
		assertEquals(8, BitmapFactory.decodeByteArray(aJpeg, 0, aJpeg.length).getWidth());
		assertTrue(aW.getLastLoadedUrl().endsWith("','content://test.pictures/Ken\\'s',0)"));
	}

	@Test
	public void appButtonStartsOrResumesGame() throws Exception {
		logIn();
		ShadowWebView aW = open(new Intent());
		aW.getWebViewClient().onPageFinished(w_, Domain.getSnsUrl());
		// Opened without isInsideApp the button reads Start and launches the game activity; with
		// isInsideApp it reads Resume and finishes the browser.
		assertEquals("Start", a_.appButton_.getText());
		a_.appButton_.performClick();
		assertEquals("jp.co.mirezo.taptap.title", shadowOf(a_).getNextStartedActivity().getComponent().getClassName());
		open(new Intent().putExtra("isInsideApp", true));
		assertEquals("Resume", a_.appButton_.getText());
		a_.appButton_.performClick();
		assertTrue(a_.isFinishing());
	}

	@Test
	public void logPollingFollowsInterval() throws Exception {
		logIn();
		open(new Intent());
		// 取得はメインスレッドの外で行い、次の取得はヘッダーの間隔 (120 秒) の後
		java.lang.reflect.Field aHandler = MainBrowserActivityBase.class.getDeclaredField("logPollingHandler_");
		aHandler.setAccessible(true);
		Looper aLooper = ((android.os.Handler) aHandler.get(a_)).getLooper();
		assertNotSame(Looper.getMainLooper(), aLooper);
		// Waiting for a task more than 60 s ahead skips shorter tasks, so the check sees the one
		// scheduled after a fetch: 120 s, within one second.
		idleUntil(() -> shadowOf(aLooper).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis() > 60 * 1000);
		assertEquals(120 * 1000, shadowOf(aLooper).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis(), 1000);
	}

	@Test
	public void navigationButtonsAndMenu() throws Exception {
		logIn();
		ShadowWebView aW = open(new Intent());
		// The top button runs an icon call in the page, the logo loads the SNS URL and the reload
		// menu item reloads exactly once.
		a_.findViewById(R.id.topButton).performClick();
		assertEquals("javascript:Gree.Api.icon('',[])", aW.getLastLoadedUrl());
		a_.findViewById(R.id.greeLogoButton).performClick();
		assertEquals(Domain.getSnsUrl(), aW.getLastLoadedUrl());
		shadowOf(a_).clickMenuItem(R.id.menu_reload);
		assertEquals(1, aW.getReloadInvocations());
	}

	@Test
	public void oldGreeAppIsRecommendedThenLogin() throws Exception {
		jp.talveren.android.sdk.LaunchTest.installApp("jp.talveren.android.app", 9);
		// Version 9 gets a recommendation page; with activity checking on, the market intent finds
		// no activity, so the not-available dialog appears and its OK leads on to the authorize
		// page.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
		ShadowWebView aW = open(new Intent());
		assertTrue(aW.getLastLoadDataWithBaseURL().data.contains("greeapp://usegreeapp_yes"));
		// マーケットがなければ、そのダイアログのあとでログイン
		aW.getWebViewClient().shouldOverrideUrlLoading(w_, "greeapp://usegreeapp_yes");
		assertEquals(a_.getString(R.string.greesso_androidmarket_notavailable_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> aW.getLastLoadedUrl() != null && aW.getLastLoadedUrl().contains("/oauth/authorize?"));
	}
}
