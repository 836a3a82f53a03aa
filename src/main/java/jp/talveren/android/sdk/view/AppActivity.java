package jp.talveren.android.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

public abstract class AppActivity extends Activity {
	protected Handler dialogHandler_;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getClientView());
	}

	protected abstract View getClientView();

	public void setDialogHandler(Handler aHandler) {
		dialogHandler_ = aHandler;
	}

	public void showMoodDialog(String aText, boolean aFlag) {
	}

	public void showInviteDialog() {
	}
}
