/*
 * Builds the activity's root view in code and can show a logo splash before the game content. A
 * subclass must set mainViewLayout and logo before calling onCreate here; if mainViewLayout is
 * null, nothing is added. Without the logo, the inflated main layout goes in at once, with
 * mainViewLayout inside its mainLayout child. With the logo, timerHandler runs a chain of delayed
 * messages, 10 to 13, that fades the logo in and out and then attaches the same content.
 * getClientView hands the root to the base class.
 */
package jp.co.mirezo.taptap;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import jp.talveren.android.sdk.view.AppActivity;

public class BaseActivity extends AppActivity {
	public void onDismiss(DialogInterface dialog) {

		
	}

	/**
	 * Read only inside onCreate, so setting it later has no effect; title sets it to true just
	 * before calling onCreate.
	 */
	public boolean logo = false;
	
	protected LinearLayout mainLayout;
	protected LinearLayout clientLayout;
	private LinearLayout splash_ll;
	private FrameLayout splash_fl;
	/**
	 * Game content supplied by a subclass; if it is still null when onCreate runs, the root stays
	 * an empty black layout.
	 */
	protected LinearLayout mainViewLayout;

	private LayoutInflater inflater;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//手動で作成
		clientLayout = new LinearLayout(this);
		clientLayout.setOrientation(LinearLayout.VERTICAL);
		clientLayout.setBackgroundColor(Color.BLACK);
		clientLayout.setGravity(Gravity.BOTTOM);
		clientLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		
		//inflaterの取得
		inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mainLayout = (LinearLayout)inflater.inflate(R.layout.main, null);
		
		if(mainViewLayout != null){
			Log.v("BASE",mainViewLayout+"");
			
			if(logo){
				splash_fl = new FrameLayout(this);
				splash_fl.setBackgroundColor(Color.BLACK);
				splash_ll = new LinearLayout(this);
				//LogoのViewを作る
				
				//中央に配置
				splash_ll.setGravity(Gravity.CENTER);
				ImageView kblogo = new ImageView(this);
				kblogo.setImageResource(R.drawable.kb_logo);
				splash_ll.addView(kblogo,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
				splash_fl.addView(splash_ll,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
				clientLayout.addView(splash_fl,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
				
				// タイマー開始
				Message message = timerHandler.obtainMessage(10);
				// Posts message 10 one millisecond ahead, so the splash runs from the main
				// thread's queue after onCreate has returned.
				nextTime = SystemClock.uptimeMillis() + 1;
				timerHandler.sendMessageAtTime(message, nextTime);
				
			}else{
				clientLayout.addView(mainLayout,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
				
				
				//親のViewを取得してゲーム画面を追加する
				LinearLayout parentLayout = (LinearLayout)clientLayout.findViewById(R.id.mainLayout);
				parentLayout.addView(mainViewLayout,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));	
			}
		}
		// Runs after clientLayout is built, so the root is ready if the base class asks
		// getClientView during its own onCreate.
		super.onCreate(savedInstanceState);
		
	}

	private long nextTime;
	/**
	 * Splash timeline, with message 10 at t=0: fade-in runs from 500 to 2000 ms, message 11
	 * arrives at 1500, message 12 at 2500 starts the 1500 ms fade-out, and message 13 at 4000
	 * swaps in the game. Each step schedules the next, so dropping a case stops the chain.
	 */
	private final Handler timerHandler=new Handler(){
		public void handleMessage(Message msg){
			if (msg.what==10){
				final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0F, 1.0F);
				alphaAnimation.setStartOffset(500);
				alphaAnimation.setDuration(1500);
				alphaAnimation.setFillAfter(true);
				splash_ll.startAnimation(alphaAnimation);
				
				Message message = timerHandler.obtainMessage(11);
		        nextTime = SystemClock.uptimeMillis() +1500;
				timerHandler.sendMessageAtTime(message, nextTime);
			}else if(msg.what == 11){
				// Only a wait: it holds the shown logo for one more second before the fade-out.
				Message message = timerHandler.obtainMessage(12);
				nextTime = SystemClock.uptimeMillis() +1000;
				timerHandler.sendMessageAtTime(message, nextTime);
			}
			else if(msg.what == 12){
				final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
				alphaAnimation.setDuration(1500);
				alphaAnimation.setFillAfter(true);
				splash_ll.startAnimation(alphaAnimation);
				
				Message message = timerHandler.obtainMessage(13);
				nextTime = SystemClock.uptimeMillis() +1500;
				timerHandler.sendMessageAtTime(message, nextTime);
			}else if(msg.what == 13){
				//スプラッシュのviewを非表示にする
				splash_fl.setVisibility(View.GONE);
				inflater = (LayoutInflater)BaseActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				BaseActivity.this.mainLayout = (LinearLayout)inflater.inflate(R.layout.main, null);
				clientLayout.addView(mainLayout,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
				
				
				//親のViewを取得してゲーム画面を追加する
				BaseActivity.this.mainLayout = (LinearLayout)clientLayout.findViewById(R.id.mainLayout);
				mainLayout.addView(mainViewLayout,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
				
				
			}
			
		}
	};
	@Override
	protected View getClientView() {
		return clientLayout;
	}

}
