/*
 * Bridge whose public methods the game page calls from JavaScript: it stores the sound preference,
 * pauses WebView timers, shows toasts, posts scores through the Gree singleton and plays asset
 * sounds. Players are cached by file name in soundManager. One-shot players remove themselves when
 * they finish, so the next play loads the file again. isSoundActive gates playback and starts from
 * the stored preference. Saving the preference does not change that flag; only setSoundActive
 * does.
 */
package jp.co.mirezo.taptap;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.talveren.android.sdk.Gree;

public class JavascriptInterface {

	private title _con;
	private int score;
	/**
	 * Keyed by the file name exactly as the page passes it, relative to the assets www folder.
	 */
	private HashMap<String, MediaPlayer> soundManager;
	// 音を切ったときに止めた音。戻したときにこれだけを鳴らす
	private ArrayList<MediaPlayer> pausedSounds = new ArrayList<MediaPlayer>();
    private Context context;
    private SharedPreferences sharedPreferences;
    private boolean isSoundActive;
    private static final String KEY_SOUND = "sound";

	public JavascriptInterface(title con, Context context){
		_con = con;
		soundManager = new HashMap<String, MediaPlayer>();
		this.context = context;
        sharedPreferences=PreferenceManager.getDefaultSharedPreferences(_con);
        // Defaults to off when nothing has been saved.
        isSoundActive = sharedPreferences.getBoolean(KEY_SOUND, false);
	}
	
	public boolean soundIsOn(){
		return isSoundActive;
	}
	
	public void saveSoundON(){

        PreferenceManager.getDefaultSharedPreferences(context)
          .edit()
          .putBoolean(KEY_SOUND, true)
          .commit();
	}
	
	public void saveSoundOFF(){

        PreferenceManager.getDefaultSharedPreferences(context)
          .edit()
          .putBoolean(KEY_SOUND, false)
          .commit();		
	}
	
	public void pauseTimers(){
		_con.mWebView.pauseTimers();
	}
	
	public void resumeTimers(){
		_con.mWebView.resumeTimers();
	}
	
	/**
	 * Reuses title's single toast, replacing its long duration with a short one.
	 */
	public void displayMessage(String message){
		_con.toaster.setText(message);
		_con.toaster.setDuration(Toast.LENGTH_SHORT);
		_con.toaster.show();
	}
	
	public void setScore(int _score){
		score = _score;
		Gree.getInstance().postScoreAsync(_score,null);
	}
	
	public boolean isHighestScore(int score){
		return Gree.getInstance().isHighScore(score,null);
	}

	
	public void setSoundActive(boolean on){
		isSoundActive = on;
		// Turning sound off records only the players that were playing, so turning it back on
		// restarts just those; players paused through pauseSound are not in that list.
		if(!isSoundActive){
			for(MediaPlayer value: soundManager.values()){
				if(value.isPlaying()){
					value.pause();
					pausedSounds.add(value);
				}
			}
		}else{
			for(MediaPlayer value: pausedSounds){
				value.start();
			}
			pausedSounds.clear();
		}
	}
	
	public void initSound(final String fileName,boolean isLooping){
		
		MediaPlayer sound = new MediaPlayer();
		try {
			AssetFileDescriptor afd = _con.getAssets().openFd("www/"+fileName);
			sound.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(),
					afd.getLength());
			afd.close();
			sound.prepare();
			sound.setLooping(isLooping);
			
			if(!isLooping){
				// Only one-shot players free themselves; looping players stay in the cache.
				sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer player) {
				    	player.stop();
				    	player.release();
						soundManager.remove(fileName);
				    }
				});
			}
			
			soundManager.put(fileName, sound);
		} catch (IOException e) {
			// If the asset cannot be opened, the player is freed and not cached, so callers get
			// null and skip playback.
			sound.release();
		}	

	}
	
	private MediaPlayer getSoundMedia(String fileName){
		if(soundManager.get(fileName) == null){
			// Loads a one-shot player on first use, so calling stopSound or pauseSound with a name
			// not yet loaded also loads it.
			initSound(fileName,false);
		}
		
		return soundManager.get(fileName);
	}
	
	public void playSound(String fileName){
		MediaPlayer sound = getSoundMedia(fileName);
		if(sound!=null && isSoundActive){
			sound.start();
		}
	}
	
	public void stopSound(String fileName){
		MediaPlayer sound = getSoundMedia(fileName);
		if(sound!=null){
			sound.stop();
			pausedSounds.remove(sound);
			try {
				// 止めた音は準備し直さないと鳴らせない
				sound.prepare();
			} catch (IOException e) {
			}
		}
	}
	
	public void pauseSound(String fileName){
		MediaPlayer sound = getSoundMedia(fileName);
		if(sound!=null && sound.isPlaying()){
			sound.pause();
		}
	}
}
