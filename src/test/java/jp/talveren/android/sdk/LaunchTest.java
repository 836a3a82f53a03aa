package jp.talveren.android.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import jp.talveren.android.sdk.view.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformStandIn;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	PlatformStandIn server_;

	@Before
	public void setUp() throws Exception {
		server_ = new PlatformStandIn();
		System.setProperty("jp.talveren.root", server_.start());
	}

	@After
	public void tearDown() {
		server_.stop();
	}

	@Test
	public void splashShowsSearchPage() throws Exception {
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d);
		System.out.println("dialog " + d);
	}
}
