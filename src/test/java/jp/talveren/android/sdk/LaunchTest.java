/*
 * Tests the launch paths of SplashActivity and provides helpers that SingleSignOnTest imports
 * statically and BrowserTest calls. nextStarted waits for and consumes the next started activity,
 * and installApp registers a signed package with the shadow PackageManager. tapInDialog and
 * findWebView reach the WebView inside the latest dialog and trigger a link there. The tests cover
 * a user with a token, the search prompt being declined and missing app metadata.
 */
package jp.talveren.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.talveren.android.sdk.view.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LaunchTest extends PlatformTestBase {

	/** 次に開かれるアクティビティを、開かれるまで待って返す。 */
	public static Intent nextStarted() throws Exception {
		// Each call consumes one started intent, so consecutive calls return successive activities
		// in the order they were started.
		final Intent[] aStarted = new Intent[1];
		idleUntil(() -> (aStarted[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return aStarted[0];
	}

	public static void installApp(String aPackageName, int aVersionCode) {
		PackageInfo aInfo = new PackageInfo();
		aInfo.packageName = aPackageName;
		aInfo.versionCode = aVersionCode;
		// Every installed package gets the same fixed signature; SingleSignOnTest clears it to
		// test the unsigned case.
		aInfo.signatures = new Signature[] { new Signature("0123abcd") };
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(aInfo);
	}

	/** 最後に開いたダイアログの WebView で、リンク aUrl を押す。 */
	public static void tapInDialog(String aUrl) {
		// Requires an open dialog that contains a WebView.
		WebView aWebView = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		shadowOf(aWebView).getWebViewClient().shouldOverrideUrlLoading(aWebView, aUrl);
	}

	public static WebView findWebView(View aView) {
		// Depth-first: children are searched in order before the view itself, and the first
		// WebView found is returned; a non-group view can match only itself, and null means none.
		for (int i = 0; aView instanceof ViewGroup && i < ((ViewGroup) aView).getChildCount(); i++) {
			WebView aFound = findWebView(((ViewGroup) aView).getChildAt(i));
			if (aFound != null) {
				return aFound;
			}
		}
		return aView instanceof WebView ? (WebView) aView : null;
	}

	@Test
	public void splashOpensBrowserForUserWithToken() throws Exception {
		// With a token from logIn, the splash goes straight to the browser class named in the
		// string resources.
		logIn();
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.browser_activity_class_name),
				nextStarted().getComponent().getClassName());
	}

	@Test
	public void splashShowsSearchPageThenBrowserWhenDeclined() throws Exception {
		// Without a token the splash shows a dialog whose HTML offers the yes link; the no link
		// closes it and opens the browser.
		Robolectric.buildActivity(SplashActivity.class).setup();
		Dialog aDialog = ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(findWebView(aDialog.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data
				.contains("greeapp://checksso_yes"));
		tapInDialog("greeapp://checksso_no");
		assertFalse(aDialog.isShowing());
		assertTrue(nextStarted().getComponent().getClassName().endsWith("MainBrowserActivity"));
	}

	@Test
	public void unsetAppShowsAppAuthError() throws Exception {
		// Clearing this app's manifest metadata makes the splash show the app authorization error
		// and start no activity.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("jp.co.mirezo.taptap").applicationInfo.metaData.clear();
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_init_appauth_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
