/*
 * Foreground service that loops a raw sound at near-zero volume and keeps a "running" notification
 * posted. onStartCommand creates the player once and calls startForeground; when the sound ends,
 * or fails, a handler starts it again five seconds later. Bound clients get a LocalBinder whose
 * play and pause act on that same player, so they do nothing until the service has been started.
 * onDestroy cancels any pending restart before releasing the player.
 */
package com.telrario.tianheiiapppay;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.telrario.tianheiiapppay.config.NotificationUtils;
import com.tianheiqingbiyan.hualu.mi.R;

public final class LocalService extends Service {

	/**
	 * Null until the first onStartCommand and again after onDestroy, so every use checks for null.
	 */
	private MediaPlayer mediaPlayer;
	private LocalBinder mBinder;

	private Handler mediaPlayerHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("LocalService", "*******************onCreate aaa");
		mBinder = new LocalBinder();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	class LocalBinder extends Binder {

		public void doTask() {

		}

		public void play() {
			Log.i("LocalService", "*******************play aaa");
			if(mediaPlayer != null && !mediaPlayer.isPlaying()) {
				Log.i("LocalService", "*******************play bbb");
				mediaPlayer.start();
				Log.i("LocalService", "*******************play ccc");
			}
		}

		public void pause() {
			Log.i("LocalService", "*******************pause aaa");
			if(mediaPlayer != null && mediaPlayer.isPlaying()) {
				Log.i("LocalService", "*******************pause bbb");
				mediaPlayer.pause();
				Log.i("LocalService", "*******************pause ccc");
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("LocalService", "*******************onStartCommand aaa");
		// onStartCommand runs for each start request and after a sticky restart, so this guard
		// keeps a single player.
		if(mediaPlayer == null) {
			Log.i("LocalService", "*******************onStartCommand bbb");
			// create returns null if the resource can't be prepared; the notification below is
			// still posted in that case.
			mediaPlayer = MediaPlayer.create(this, R.raw.bgsound);
			if(mediaPlayer != null) {
				Log.i("LocalService", "*******************onStartCommand ccc");
				mediaPlayer.setVolume(0.001f, 0.001f);
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if(mediaPlayerHandler == null) {
							mediaPlayerHandler = new Handler();
						}
						if(mediaPlayerHandler != null) {
							// The isPlaying check avoids starting a player that play() has already
							// resumed during the delay.
							mediaPlayerHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
										mediaPlayer.start();
									}
								}
							}, 5000);
						}
					}
				});

				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Returning false makes MediaPlayer also call the completion listener, so
						// an error takes the same five-second restart path.
						return false;
					}
				});
				Log.i("LocalService", "*******************onStartCommand ddd");
			}
		}

		//使用intent启动自身的activity
		Intent notificationIntent = new Intent(this.getApplicationContext(), MainActivity.class);
		String title = "天黑请闭眼";
		String content = "正在运行";
		startForeground(13691, NotificationUtils.createNotification(AppConst.MAIN_ACTIVITY,  title, content, R.drawable.icon, notificationIntent));
		Log.i("LocalService", "*******************onStartCommand eee");
		// The system recreates a killed service and calls this method again; nothing here reads
		// the intent, so a null intent on that restart changes nothing.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// A restart still waiting would start a released player.
		if(mediaPlayerHandler != null) {
			mediaPlayerHandler.removeCallbacksAndMessages(null);
		}
		if(mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		stopForeground(true);
		super.onDestroy();
	}
}
