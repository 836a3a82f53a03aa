/*
 * Activity that hosts the game: it inflates the game layout, wires its WebView to GreeWebView and
 * to a JavascriptInterface exposed to the page as android, and loads the bundled index page. Focus
 * changes call the page's pause and resume hooks unless dialogWindow is set, and the dialog
 * handler toggles that flag. The game layout and the logo flag must be set before super.onCreate,
 * where BaseActivity reads them.
 */
package jp.co.mirezo.taptap;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

public class title extends BaseActivity {
	/**
	 * Static, so every instance of this activity shares the flag.
	 */
	static boolean dialogWindow = false;
	public Toast toaster;
	public WebView mWebView;
	private LayoutInflater mainFlater;
	
	
	public void setupWebView(){
		FrameLayout gameLayout = (FrameLayout) mainViewLayout
				.findViewById(R.id.gameMainLayout);

		mWebView = (WebView) gameLayout.findViewById(R.id.gameview);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new GreeWebView());
		mWebView.addJavascriptInterface(
				new JavascriptInterface(title.this, title.this), "android");

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		mWebView.loadUrl("file:///android_asset/www/index.html");
		
	}
	
    public void onWindowFocusChanged(boolean hasFocus) {
    	//フォーカスを取得した場合
    	if(hasFocus && !dialogWindow){
    		mWebView.requestFocus();
    		resumeAll();
    	}else if(!dialogWindow){
    		pauseAll();
    	}
    }
	
	public void resumeAll(){
		mWebView.loadUrl("javascript:onJavascriptResume();");
	}
	
	public void pauseAll(){
		mWebView.loadUrl("javascript:onJavascriptPause();");		
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		//inflaterの取得
		mainFlater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		//メインレイアウトの作成
		mainViewLayout = (LinearLayout)mainFlater.inflate(R.layout.game, null);
		
		setupWebView();
		
		//Toaster
		toaster = Toast.makeText(this, "", Toast.LENGTH_LONG);
		toaster.setGravity(Gravity.CENTER, 0, 0);

		//ダイアログのハンドラ
		setDialogHandler(new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
		
				case 1:
					dialogWindow = true;
					break;
		
				case 2:
					dialogWindow = false;
					
					// Message 2 is the only case that also calls back into the page after clearing
					// the flag.
					mWebView.loadUrl("javascript:resumeSoundIfNessary();");
	                mWebView.loadUrl("javascript:displayTopPage();");
					break;
		
				case 3:
					dialogWindow = false;
					break;
		
				case 4:
					dialogWindow = false;
					break;
		
				default:
					break;
				}

			}
		});
		
		//ロゴを出すようにする
		logo = true;
		
		super.onCreate(savedInstanceState);
	}
	

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
        mWebView = null;
        toaster = null;
        // Ends the whole process after destruction, so a later launch starts in a new process.
        System.runFinalizersOnExit(true);
        System.exit(0);
		
	}
}
