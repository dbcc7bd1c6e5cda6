/*
 * Unity player activity that keeps a wired-headset flag, tells the Unity object SoundEnvInterface
 * about plug changes, volume-key presses and dialog choices, and offers audio focus, unmute and a
 * three-button dialog. onCreate gets the AudioManager, registers the headset receiver and reads
 * the starting state. onResume reads the state again, and onDestroy unregisters the receiver. The
 * receiver and onKeyDown share isHeadPhonePluggedOut and oldTime. Every method that touches
 * mAudioManager needs onCreate to have run first.
 */
package jp.co.cyroRia.FPTsukuren1416;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The activity's only state is the static instance, the AudioManager, the headset flag, the
 * receiver and the last event time.
 */
public class AndroidInterface1416 extends UnityPlayerActivity 
{
	// Unityとの互換用
	private static AndroidInterface1416 mInstans= null;
	
	//音量調整用のAudioManager
	private AudioManager mAudioManager ;
	// イヤホンが抜かれている状態かどうか
	private boolean isHeadPhonePluggedOut = false;

	// BroadcastReceiver宣言
	public BroadcastReceiver mReceiver;
	// 最後にイベントを受け取った時刻
	private long oldTime = System.currentTimeMillis();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate starts the Unity player, so the static field already points at
		// this instance; each new instance replaces it.
		mInstans = this;
		super.onCreate(savedInstanceState);
		
		//音量調整用のAudioManager
		mAudioManager = (AudioManager) super.getSystemService(AUDIO_SERVICE) ;
		// 穴あきレシーバーの初期化
		initializeBroadCastReceiver();
		// 初期のイヤホン抜き差し情報を保持
		this.isHeadPhonePluggedOut = !mAudioManager.isWiredHeadsetOn() ;

		// "first true" means no wired headset was detected.
		if(isHeadPhonePluggedOut) {
			Log.d("AndroidInterface", "first true");
		}
		else {
			Log.d("AndroidInterface", "first false");
		}
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Re-read the wired headset state on each resume.
		initHeadPhonePluggedOut();
	}

	@Override
	protected void onDestroy()
	{
		// Undoes the registration made in onCreate; it runs before the activity is torn down.
		super.unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	public void setAudioFocus()
	{
		// With a null listener this activity gets no focus-change callbacks; AUDIOFOCUS_GAIN asks
		// for focus with no set end.
		mAudioManager.requestAudioFocus(null,
		                                AudioManager.STREAM_MUSIC,
		                                AudioManager.AUDIOFOCUS_GAIN) ;
	}

	public void restoreAudioFocus(){
		// Passes the same null listener used in setAudioFocus, so the matching request is
		// released.
		mAudioManager.abandonAudioFocus(null);
	}
	
	public void initHeadPhonePluggedOut(){
		 // 初期のイヤホン抜き差し情報を保持
		this.isHeadPhonePluggedOut = !mAudioManager.isWiredHeadsetOn() ;
		// Logs the same text as onCreate, so the log does not show which of the two read the
		// state.
		if(isHeadPhonePluggedOut) {
			Log.d("AndroidInterface", "first true");
		}
		else {
			Log.d("AndroidInterface", "first false");
		}
	}

	private void initializeBroadCastReceiver() {
	 	//BroadCastReceiverの初期化（ヘッドフォン抜き差しのイベントを取得する為ダイナミックレシーバー化）
	    mReceiver = new BroadcastReceiver(){
	    @Override
	 	    public void onReceive(Context context, Intent intent) {
	 	    	//イベントが連続で来てしまうので最後のイベントのみ使う。
	 	    	long nowTime = System.currentTimeMillis();
	 	    	// Events less than 50 ms apart are dropped, and each drop still moves oldTime on.
	 	    	// Trace: events at 0, 30 and 60 ms keep only the first, because 60 - 30 = 30 is
	 	    	// still under 50.
	 	    	if((nowTime - oldTime)<50) {
	 	    		oldTime = nowTime;
	 	    		return ;
	 	    	}
	 	    	oldTime = nowTime;
				
	 	    	// The value is logged before it is set, so the log shows the state this event
	 	    	// starts from.
	 	    	if(isHeadPhonePluggedOut) { Log.d("AndroidInterface", "isHeadPhonePluggedOut true"); }
	 	    	else  {Log.d("AndroidInterface", "isHeadPhonePluggedOut false"); }
				
				// Each event that passes the debounce sets the flag from the intent's plug state
				// ("state" is 0 when unplugged). With window focus, Unity is told the new state.
				boolean pluggedOut = (intent.getIntExtra("state", 0) == 0);
				// Focus is checked on UnityPlayer.currentActivity, not on this instance.
				if (UnityPlayer.currentActivity.hasWindowFocus() && pluggedOut == true) {
					isHeadPhonePluggedOut = true;
					UnityPlayer.UnitySendMessage("SoundEnvInterface","OnHeadPhonePluggedOut","");
				}
				else if (UnityPlayer.currentActivity.hasWindowFocus() && pluggedOut == false) {
					isHeadPhonePluggedOut = false;
					UnityPlayer.UnitySendMessage("SoundEnvInterface","OnHeadPhonePluggedIn","");
				}
				else {
					// Without window focus the flag is still set, but Unity gets no message.
					isHeadPhonePluggedOut = pluggedOut;
				}
	 	    }
	    };
	 
	    // Listens only for wired-headset plug changes.
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(Intent.ACTION_HEADSET_PLUG);
	    // ACTION_HEADSET_PLUG is sticky, so the current state can be delivered soon after
	    // registering, and that delivery also sets the flag.
	    super.registerReceiver(mReceiver, filter);
	 	
	}

	//オーディオマネージャ:ミュートOFF
	public void SetMuteOFF()
	{
		// Clears only the mute on the music stream; the volume level stays as it is.
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
	}
	
	// ボタン押しイベント
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean result;
		// Shows the flag's value at each key press, whatever the key.
		if(isHeadPhonePluggedOut) { Log.d("AndroidInterface", "Button isHeadPhonePluggedOut true"); }
		else  { Log.d("AndroidInterface", "Button isHeadPhonePluggedOut false"); }
		switch(keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			{
				// 現在の音量インデックス値を取得
			    int nowVolIndex = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			    int maxVolIndex = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			    
				// 現在の音量値(nowVolIndex)を１つ増加(音量下げは１つ減少)させた音量に設定する
				int step = (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ? -1 : 1;
				// Only the upper limit is checked. Trace with max 15 and current 15 on volume up:
				// 16 > 15 sets current to 14, and 14 + 1 writes 15.
				if ( (nowVolIndex + step) > maxVolIndex ) {
					nowVolIndex = maxVolIndex - step;
				}
			    // Flag 0 sets the level without the system volume UI flag.
			    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nowVolIndex+step, 0) ;


			   // Unity側に通知
 			   UnityPlayer.UnitySendMessage("SoundEnvInterface","OnVolumeButtonPressed","");
				// The key is still passed on, and the result comes from the superclass.
				result = super.onKeyDown( keyCode, event );
			}
			break;
			
		default:
			result = super.onKeyDown( keyCode, event );
			break;
		}
		return result ;
	}
	
	// ダイアログを表示し、選択結果をUnity側に通知
	public void GeneratePop(final String title, final String mess, final String yes, final String no,final String nextNo)
	{
		// The dialog is built on Unity's current activity, which need not be this instance.
		final Activity activity = UnityPlayer.currentActivity;
	    // Posted to the UI thread, so callers on other threads can show the dialog.
	    activity.runOnUiThread(new Runnable(){
          @Override
          public void run() {
        	  	DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener() {
        	  		@Override
        	  		public void onClick(DialogInterface dialog, int which) {
        	  	 	   // Each button sends its own code to SetResult: 0 for the positive button, 1
        	  	 	   // for neutral, 2 for negative.
        	  	 	   UnityPlayer.UnitySendMessage("SoundEnvInterface","SetResult","0");
        	  		}
        	  	};

        	  	DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
        	  		@Override
        	  		public void onClick(DialogInterface dialog, int which) {
        	  	 	   UnityPlayer.UnitySendMessage("SoundEnvInterface","SetResult","1");
        	  		}
        	  	};

        	  	DialogInterface.OnClickListener nextListener = new DialogInterface.OnClickListener() {
        	  		@Override
        	  		public void onClick(DialogInterface dialog, int which) {
        	  	 	   UnityPlayer.UnitySendMessage("SoundEnvInterface","SetResult","2");
        	  		}
        	  	};

        	  	// yes goes to the positive button, no to the neutral one and nextNo to the
        	  	// negative one, which sets the order of the codes.
        	  	AlertDialog dialog = new AlertDialog.Builder(activity)
        	  	        .setTitle(title)
        	  	        .setMessage(mess)
        	  	        .setPositiveButton(yes, posListener)
        	  	        .setNeutralButton(no, noListener)
        	  	        .setNegativeButton(nextNo, nextListener)
        	  	        .show();
        	  	dialog.setCanceledOnTouchOutside(false); //どこをタッチしても閉じない
                dialog.setCancelable(false); //戻るキーを押しても閉じない
          }
       });
	}
}
