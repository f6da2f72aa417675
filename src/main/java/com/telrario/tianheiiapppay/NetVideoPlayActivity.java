/*
 * Plays one network video at full width, using a preview image to size it. onCreate spins a
 * loading icon and decodes the image at AppConst.videoReviewPicUrl on a background task; when it
 * finishes, loadReviewPicComplete scales the video and preview to the screen width at the image's
 * aspect ratio, centres them vertically, sets AppConst.videoUrl and starts playback. The control
 * overlay is shown and hidden as one group by dealProcessSeekBar, which hides it again after three
 * seconds, while a message loop on handler keeps the seek bar and elapsed time current during
 * play.
 */
package com.telrario.tianheiiapppay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.tianheiqingbiyan.hualu.mi.R;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class NetVideoPlayActivity extends Activity implements View.OnClickListener {
	/**
	 * True while the control overlay is visible; only dealProcessSeekBar sets it, and video
	 * touches and preview taps toggle it.
	 */
	private boolean showProcessFlg;

	private ImageView mPlayImage;

	private VideoView videoView;

	private SeekBar mSeekBar;

	private TextView mTimeText, totalTimeText;

	private ImageView closeBtn;

	private ImageView videoPlayingBg;

	private Handler handler;

	private Handler hideProcessHandler;

	/**
	 * Hides the overlay; it is removed before each post, so at most one hide is pending.
	 */
	private Runnable runnable;

	private int heightPix;
	private int widthPix;

	private ImageView reviewPic;

	/**
	 * Written by the background task and read in onPostExecute on the main thread; stays null when
	 * the file can't be decoded.
	 */
	private Bitmap reviewBitmap;

	/**
	 * True from startPlay until completion or onResume clears it; onClick uses it to tell a paused
	 * video (resume) from a finished one (restart with the preview hidden).
	 */
	private boolean isPlayingFlg;

	private ImageView playBtn;

	private ImageView loadingPic;

	private Animation rotate;

	private DisplayMetrics displayMetrics;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.net_video_play_layout);

		playBtn = findViewById(R.id.playBtn);
		playBtn.setOnClickListener(this);
		playBtn.setVisibility(View.INVISIBLE);

		reviewPic = findViewById(R.id.reviewPic);
		reviewPic.setVisibility(View.INVISIBLE);
		reviewPic.setOnClickListener(this);

		loadingPic = findViewById(R.id.loadingPic);
		rotate = AnimationUtils.loadAnimation(this, R.anim.rotate);
		LinearInterpolator interpolator = new LinearInterpolator();
		rotate.setInterpolator(interpolator);
		loadingPic.startAnimation(rotate);

		Drawable drawable = getResources().getDrawable(R.drawable.bkcolor);
		getWindow().setBackgroundDrawable(drawable);

		initView();

		// This is the only route to loadReviewPicComplete, so with an empty preview address
		// videoView is never assigned and nothing plays.
		String url = AppConst.videoReviewPicUrl;
		if(url != null && !url.equals("")) {
			new DownloadImageTask().execute(url);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private void initView(){
		mPlayImage = findViewById(R.id.pauseBtn);
		mSeekBar = findViewById(R.id.sBar);
		mTimeText = findViewById(R.id.timeText);
		totalTimeText = findViewById(R.id.totalTimeText);
		closeBtn = findViewById(R.id.closeBtn);
		videoPlayingBg = findViewById(R.id.video_playing_bg);
		
		mPlayImage.setOnClickListener(this);
		closeBtn.setOnClickListener(this);

		hideProcessHandler = new Handler();
		runnable = new Runnable() {
			public void run() {
				dealProcessSeekBar(false);
			}
		};

		mPlayImage.setVisibility(View.INVISIBLE);
    	mSeekBar.setVisibility(View.INVISIBLE);
		mTimeText.setVisibility(View.INVISIBLE);
		totalTimeText.setVisibility(View.INVISIBLE);
		closeBtn.setVisibility(View.INVISIBLE);
    	videoPlayingBg.setVisibility(View.INVISIBLE);

		mTimeText.setText(changeTimeFormat(0));
		totalTimeText.setText(changeTimeFormat(0));

		// Each what == 1 message carries the duration in arg1 and the position in arg2; after
		// updating the views it queues a fresh one with no delay while the video plays, so the
		// refresh repeats continuously and stops by itself once playback pauses or ends. Example:
		// arg1 95000 and arg2 30000 give a seek bar max of 95000, progress 30000 and the text
		// "00:30".
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what==1){
					int totaltimeMillis = msg.arg1;
					int curtimeMillis = msg.arg2;
					mTimeText.setText(changeTimeFormat(curtimeMillis));
					mSeekBar.setMax(totaltimeMillis);
					// A changed value also fires onProgressChanged with fromUser false, which
					// posts its own refresh message.
					mSeekBar.setProgress(curtimeMillis);
					Message msg1 = Message.obtain();
					msg1.arg1 = videoView.getDuration();
					msg1.arg2 = videoView.getCurrentPosition();
					msg1.what = 1;
					if(videoView.isPlaying()) {
						handler.sendMessageDelayed(msg1, 0);
					}
				}
			}
		};

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The three-second hide timer restarts only while playing, so a paused video keeps
				// its controls after a drag.
				if(videoView.isPlaying()) {
					hideProcessHandler.removeCallbacks(runnable);
					hideProcessHandler.postDelayed(runnable, 3 * 1000);
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				hideProcessHandler.removeCallbacks(runnable);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Clears pending refreshes before posting one with the new position, so dragging
				// doesn't pile up messages.
				handler.removeMessages(1);
				if (fromUser) {
					videoView.seekTo(progress);
				}
				Message msg1 = Message.obtain();

				msg1.arg1 = videoView.getDuration();
				msg1.arg2 = videoView.getCurrentPosition();
				msg1.what = 1;
				handler.sendMessageDelayed(msg1, 0);
			}
		});
	}

	private void loadReviewPicComplete() {
		try {
			displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			int screenWidth = displayMetrics.widthPixels;
			int screenHeight = displayMetrics.heightPixels;

			String videoUrl = AppConst.videoUrl;
			// Both the video address and a decoded preview are required; otherwise nothing is laid
			// out and videoView stays null.
			if (videoUrl != null && !videoUrl.equals("") && reviewBitmap != null) {

				int width = reviewBitmap.getWidth() / 2;
				int height = reviewBitmap.getHeight() / 2;
				videoView = findViewById(R.id.netVideoView);
				videoView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// From Android O only the finger lift toggles the overlay; on older
						// versions every touch event toggles it. Returning false leaves the event
						// to VideoView's own handling.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							if(event.getAction() == MotionEvent.ACTION_UP) {
								if(showProcessFlg) {
									dealProcessSeekBar(false);
								} else {
									dealProcessSeekBar(true);
								}
							}
						} else {
							if (showProcessFlg) {
								dealProcessSeekBar(false);
							} else {
								dealProcessSeekBar(true);
							}
						}

						return false;
					}
				});

				widthPix = screenWidth;
				// 按预览图宽高比计算视频高度
				heightPix = screenWidth * height / width;
				// Centres vertically: on a 2340 px tall screen, (2340 - 1920) / 2 = 210.
				videoView.setY((screenHeight - heightPix) / 2);

				reviewPic.setY((screenHeight - heightPix) / 2);

				videoView.setMediaController(new MediaController(this));
				videoView.setOnCompletionListener(new MyPlayerOnCompletionListener());
				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Once prepared, the spinner stops, the total time is shown and the
						// refresh loop is started.
						loadingPic.clearAnimation();
						loadingPic.setVisibility(View.INVISIBLE);
						totalTimeText.setText(changeTimeFormat(videoView.getDuration()));

						Message msg1 = Message.obtain();
						msg1.arg1 = videoView.getDuration();
						msg1.arg2 = videoView.getCurrentPosition();
						msg1.what = 1;
						handler.sendMessageDelayed(msg1, 0);
					}
				});

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
						@Override
						public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
							switch (what) {
							case MediaPlayer.MEDIA_INFO_BUFFERING_START:
								break;
							case MediaPlayer.MEDIA_INFO_BUFFERING_END:
								mediaPlayer.isPlaying();
								break;
							}
							return true;
						}
					});
				}

				videoView.setLayoutParams(new RelativeLayout.LayoutParams(widthPix, heightPix));
				reviewPic.setLayoutParams(new RelativeLayout.LayoutParams(widthPix, heightPix));

				MediaController controller = new MediaController(this);
				controller.setVisibility(View.INVISIBLE);
				// Replaces the controller set earlier with one whose view is invisible.
				videoView.setMediaController(controller);
				videoView.setVideoPath(videoUrl);

				// VideoView keeps a start request made before preparation and plays once prepared,
				// so starting right after setVideoPath works.
				startPlay();
				videoView.requestFocus();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class MyPlayerOnCompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			isPlayingFlg = false;
			videoView.setVisibility(View.INVISIBLE);
			reviewPic.setVisibility(View.VISIBLE);
			playBtn.setVisibility(View.VISIBLE);
			mSeekBar.setProgress(0);
			mTimeText.setText(changeTimeFormat(0));
			dealProcessSeekBar(false);
			mPlayImage.setImageResource(R.drawable.start);
		}
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        	case R.id.closeBtn:
				finish();
            	break;

        	case R.id.pauseBtn:
            // Three cases: playing pauses and keeps the overlay up; paused resumes and restarts
            // the hide timer; finished behaves like the play button.
            if (videoView.isPlaying()) {
				videoView.pause();
				hideProcessHandler.removeCallbacks(runnable);
				mPlayImage.setImageResource(R.drawable.start);
            } else if(isPlayingFlg) {
				handler.removeMessages(1);
                videoView.start();
                hideProcessHandler.removeCallbacks(runnable);
                hideProcessHandler.postDelayed(runnable, 3 * 1000);
                mPlayImage.setImageResource(R.drawable.pause);

				Message msg1 = Message.obtain();
				msg1.arg1 = videoView.getDuration();
				msg1.arg2 = videoView.getCurrentPosition();
				msg1.what = 1;
				handler.sendMessageDelayed(msg1, 0);
            } else {
				loadingPic.setVisibility(View.VISIBLE);
				loadingPic.startAnimation(rotate);
				reviewPic.setVisibility(View.INVISIBLE);
				playBtn.setVisibility(View.INVISIBLE);
				videoView.setVisibility(View.VISIBLE);
				startPlay();
             }
            break;
		case R.id.reviewPic:
			if (showProcessFlg) {
				dealProcessSeekBar(false);
			} else {
				dealProcessSeekBar(true);
			}
			break;
		case R.id.playBtn:
			loadingPic.setVisibility(View.VISIBLE);
			loadingPic.startAnimation(rotate);
			reviewPic.setVisibility(View.INVISIBLE);
			playBtn.setVisibility(View.INVISIBLE);
			videoView.setVisibility(View.VISIBLE);
			startPlay();
			break;
		}
    }

	private String changeTimeFormat(int timeMillis) { 
		// Formatting in GMT turns milliseconds into elapsed time, and substring(3) drops the
		// hours: 125000 gives "00:02:05" then "02:05", and 3725000 gives "01:02:05" then also
		// "02:05".
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	    sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		String ti = sdf.format(timeMillis);
		return ti.substring(3, ti.length());

	}
	
	private void dealProcessSeekBar(boolean flag){
		showProcessFlg = flag;
		if(!flag){
			mPlayImage.setVisibility(View.INVISIBLE);
	    	mSeekBar.setVisibility(View.INVISIBLE);
			mTimeText.setVisibility(View.INVISIBLE);
			totalTimeText.setVisibility(View.INVISIBLE);
			closeBtn.setVisibility(View.INVISIBLE);
	    	videoPlayingBg.setVisibility(View.INVISIBLE);
		} else {
			mPlayImage.setVisibility(View.VISIBLE);
	    	mSeekBar.setVisibility(View.VISIBLE);
			mTimeText.setVisibility(View.VISIBLE);
			totalTimeText.setVisibility(View.VISIBLE);
			closeBtn.setVisibility(View.VISIBLE);
	    	videoPlayingBg.setVisibility(View.VISIBLE);
			// 开放状态下为了播放完成后也显示
			if(videoView.isPlaying() || !isPlayingFlg) {
				hideProcessHandler.removeCallbacks(runnable);
				hideProcessHandler.postDelayed(runnable, 3 * 1000);
			}
		}
	}
	
	private void startPlay() {
		videoView.start();
		isPlayingFlg = true;
        mPlayImage.setImageResource(R.drawable.pause);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(videoView != null) {
			if(videoView.isPlaying()) {
				videoView.pause();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// videoView is null on the first resume after onCreate because the preview decodes
		// asynchronously; on later resumes the screen is reset to the same stopped state the
		// completion listener sets, so playback waits for a tap.
		if(videoView != null) {
			isPlayingFlg = false;
			videoView.setVisibility(View.INVISIBLE);
			reviewPic.setVisibility(View.VISIBLE);
			playBtn.setVisibility(View.VISIBLE);
			mSeekBar.setProgress(0);
			mTimeText.setText(changeTimeFormat(0));
			dealProcessSeekBar(false);
			mPlayImage.setImageResource(R.drawable.start);
		}
	}

	// //////////////////////////JS调用方法///////////////////////////////////////////////
	public void callEgretExternalInterface(String data, String data2) {

	}

	private class DownloadImageTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			try {
				// decodeFile reads urls[0] as a local file path and returns null when it can't
				// decode it, which leaves nothing to play.
				reviewBitmap = BitmapFactory.decodeFile(urls[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			reviewPic.setImageBitmap(reviewBitmap);
			loadReviewPicComplete();
		}

	}
}
