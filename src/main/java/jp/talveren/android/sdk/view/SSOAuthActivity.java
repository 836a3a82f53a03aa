package jp.talveren.android.sdk.view;

import android.app.Activity;

public class SSOAuthActivity extends Activity {
}
