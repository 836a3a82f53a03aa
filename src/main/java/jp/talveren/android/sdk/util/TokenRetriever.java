package jp.talveren.android.sdk.util;

import android.app.Activity;
import android.os.Handler;

public class TokenRetriever {
	public TokenRetriever(Activity aActivity, String aSharedSession, Handler aHandler) {
	}

	public void requestAccessTokenAndStartApplication() {
	}
}
