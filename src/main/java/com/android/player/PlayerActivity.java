/*
 * Plays a local video file through a native decoder library and shows its progress. onCreate opens
 * the file with decodeinit4 and adds a SurfaceView; when its surface is created, a worker thread
 * steps one frame about every 33 ms and posts the current second to the seek bar and time label.
 * The static callbacks take packets: video is buffered in a blocking queue, and once more than 15
 * are waiting an RTSPPlayer is built on the surface with a timer that feeds it, while audio is
 * written straight to an AudioTrack. The isRunning flag and receiveDataThread are shared by play,
 * pause, seek and lifecycle code, and stopVideoThread must run before seekTime4 or decodeClose4.
 * onStop closes the decoder, and onRestart reopens it at the last shown second.
 */
package com.android.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldevik.Public.Public;
import com.beldevik.zhupaidvr.R;
import com.bravador.RTSPPlayer;
import com.ui.CamAlertDialog;
import com.ui.LoadingActivity;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class PlayerActivity extends Activity implements SurfaceHolder.Callback{
	/**
	 * Called from onCreate and onRestart with the file path and gl_fps; on -1, onCreate shows the
	 * damaged-file dialog and onRestart skips its seek.
	 */
	public native static int decodeinit4(String Path,int Fps);	//初始化,失败返回-1
	public native static int getWidth4();						//初始化完成后可获得宽度
	public native static int getHeigth4();						//初始化完成后可获得高度
	public native static int getData(byte[] bufArray,byte[] bitmap_hd_Array);	//取得解码数据
	/**
	 * The worker thread calls this once per loop; the result is kept in gl_getFrameresult, where 0
	 * ends the loop and lets the play button rewind.
	 */
	public native static int stepFrame4();						/**
																 * 一次播放一帧
																 * @return 最后一帧的时候返回0
																 */
	public native static void stopStepFrame4();					//立即停止本次解码
	/**
	 * Truncated to whole seconds for the seek bar maximum and the total-time label.
	 */
	public native static double duration4();					//获得影片的总时间
	public native static int currentTime4();					/**
																 * 获取当前显示时间
																 * @return 当前显示时间，单位秒
																 */
	public native static void seekTime4(int sec);				//定入时间点，单位秒
	/**
	 * Called only from onStop, after stopVideoThread has waited for the worker thread.
	 */
	public native static int decodeClose4();					//关闭影片进行的释放动作
	
	static{
		try{
			// A missing library is only printed, so class loading still completes.
			System.loadLibrary("Player");
		}catch(UnsatisfiedLinkError ule){
			System.out.println("loadLibrary(Player),"+ule.getMessage());
		}
	}

	private static Bitmap bmp = null;
	/**
	 * Sized at two bytes per pixel: 1280*720*2 = 1,843,200 bytes, and below 1920*1080*2 =
	 * 4,147,200 bytes.
	 */
	private static byte[] decodeBuf_hd = new byte[1280*720*2];
	private static byte[] decodeBuf_fhd = new byte[1920*1080*2];
	//解码标志
	private static volatile boolean isRunning = false;
	//Seek标志
	private static boolean gl_isSeek = false;
	/**
	 * Created when the class is first loaded, so it posts to that thread's looper; setFps,
	 * setResolution and the AudioTrack play call all go through it.
	 */
	static Handler gl_handler = new Handler();
	static boolean isFirst = true;
	static boolean isFirstAudio = true;
	static Timer t_video = null;
	static Timer t_audio = null;
	private Timer t;
	static boolean bVideoQueueFirst = true;
	static boolean bAudioQueueFirst = true;
	private static ImageView mImageView;
	private static RTSPPlayer mPlayer = null;	
	private static SurfaceHolder gl_holder;

	/**
	 * Feed state for the video timer task: set when the queue drops to 2 or fewer, cleared only
	 * when it climbs above 15, so feeding stalls until the buffer refills.
	 */
	private static boolean isVideoNeedSleep = false;
	private static boolean isAudioNeedSleep = false;

	private RelativeLayout mMainLayout;
	private static SurfaceView sv;//视频播放画面显示

	private static AudioTrack gl_audioTrack;
	/**
	 * Buffers one video packet and, the first time more than 15 are queued after a reset, creates
	 * the player and starts the 33 ms feeding task.
	 */
	public static  void onReceiveVideoData(byte[] data){
		// When byte 4 is 103, the packet's first 15 bytes are compared to a fixed prefix to pick
		// the resolution code passed to RTSPPlayer.
		if(data[4]==103){
			//check if SPS
			if(data[0]==0x00 &&
				data[1]==0x00 &&
				data[2]==0x00 &&
				data[3]==0x01 &&
				data[4]==0x67 &&
				data[5]==0x64 &&
				data[6]==0x40 &&
				data[7]==0x29 &&
				data[8]==(byte)0xAC &&
				data[9]==0x2C &&
				data[10]==(byte)0xA8 &&
				data[11]==0x05 &&
				data[12]==0x00 &&
				data[13]==0x5B &&
				data[14]==(byte)0x90){
				// Code 4 is later shown as "1280 x 720"; every other prefix gives code 1, shown as
				// "1920 x 1080".
				gl_int_resolution=4; //720p
			}else{
				gl_int_resolution=1; //1080p
			}
	
		}
		try {
			// The queue holds up to 10000 packets; put waits only when it is full.
			video_Queue.put(data);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(video_Queue.size()>15)
		{
			// bVideoQueueFirst makes this a one-time start; surfaceDestroyed and onDestroy set it
			// back to true.
			if(bVideoQueueFirst)
			{
				if(mPlayer==null)
				{
					// gl_holder must already hold the surface from surfaceChanged, since the
					// player is created on it.
					setResolution(gl_int_resolution==4 ? "1280 x 720" :"1920 x 1080");
					mPlayer = new RTSPPlayer(gl_holder.getSurface(),gl_int_resolution,false);	
					setFps("30");
				}
				bVideoQueueFirst = false;
				if(t_video==null)
					t_video = new Timer();
				TimerTask tTask = new TimerTask(){
					@Override
					public void run(){
						if(!video_Queue.isEmpty() && mPlayer != null) 
						{

							//Queue too small (<=2), pause feeding
							if(video_Queue.size() <=2)
								isVideoNeedSleep = true;
							//Queue enough (>15), resume feeding
							else if(video_Queue.size() > 15)
								isVideoNeedSleep = false;

							if(!isVideoNeedSleep){
								try {
									mPlayer.setVideoData(video_Queue.take());
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}
				};
				// A 33 ms period hands over about 30 packets per second, matching the "30" shown
				// by setFps.
				t_video.scheduleAtFixedRate(tTask,0,33);
			}
		}
	}
	/**
	 * Returns a new array without the first n bytes: a 10-byte input with n = 4 yields the 6 bytes
	 * from index 4; n larger than the length gives a negative array size.
	 */
	private static byte[] RemoveByteBefore(byte[] text, int n) {
	    byte[] remove = new byte[text.length - n];
	    System.arraycopy(text, n, remove, 0, text.length - n);
	    return remove;
	}

	private ImageView play_btn;
	public static  void onReceiveAudioData(final byte[] audioData){
		// Runs on the caller's thread and needs the AudioTrack that setAudioTrack builds in
		// onCreate.
		gl_audioTrack.write(audioData,0,audioData.length);
	}
	static BlockingQueue<byte[]> video_Queue = new ArrayBlockingQueue<byte[]>(10000);
	static BlockingQueue<byte[]> audio_Queue = new ArrayBlockingQueue<byte[]>(10000);
	static int gl_int_resolution = -1;

	private void releaseAudioTrack(){
		gl_audioTrack.stop();
		gl_audioTrack.release();
	}
	/**
	 * Builds an 11025 Hz mono 16-bit streaming track with the smallest buffer the platform allows;
	 * play is posted through gl_handler.
	 */
	private void setAudioTrack(){
		int sampleRate = 11025;
		int minbuffsize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
   	 	gl_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minbuffsize, AudioTrack.MODE_STREAM);
   	 	gl_handler.post(new Runnable(){
			public void run() {
				gl_audioTrack.play();
			}
		});
	}
	static int count = 0;
	private PowerManager.WakeLock mWakeLock;
	private int mDisplayWidth;
	private int mDisplayHeight;
	
	private static Activity gl_activity;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.e("PlayerActivity","onCreate();+++++++TTTTTTTTTT");
		Public.initState(this);
		acquireWakeLock();
		// Registered once, unregistered in onDestroy.
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		// These flags are static and outlive a previous activity instance, so each onCreate resets
		// them.
		isFirst = true;
		isFirstAudio = true;
		gl_isSeek = false;
		gl_int_resolution = 0;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;
		setContentView(R.layout.activity_player1);
		// setFps and setResolution are static and read strings through this reference.
		gl_activity = this;
		setAudioTrack();
		tv_resolution = (TextView)findViewById(R.id.tv_resolution);
		tv_fps = (TextView)findViewById(R.id.tv_fps);
		findViewById(R.id.title_refresh).setVisibility(View.GONE);
		TextView title_text = (TextView)findViewById(R.id.title_text);
		title_text.setText(getString(R.string.playback_file));
		ImageView title_icon = (ImageView)findViewById(R.id.title_icon);
		
		preview_common_title = findViewById(R.id.preview_common_title);
		tv_resolution.setVisibility(View.INVISIBLE);
		tv_fps.setVisibility(View.INVISIBLE);
		title_icon .setVisibility(View.VISIBLE);
		title_icon.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				closeVideoTimer();
				finish();
			}
		});
		bot_layout = (RelativeLayout)findViewById(R.id.bot_layout);
		total_time = (TextView)findViewById(R.id.total_time);
		now_time = (TextView)findViewById(R.id.now_time);
		play_btn = (ImageView)findViewById(R.id.play_btn);
		play_btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				if(isplay)
				{
					closeVideoTimer();
				}
				else
				{
					// If the last step reported the final frame and the clock sits at the
					// duration, the file is rewound to 0 before playback restarts.
					if(gl_getFrameresult==0 && gl_currTime==gl_videoSizeInSecond)
						seekTime4(0);
					getVideoTimer();
				}
			}
		});
		try{
			// If the extra is missing the exception is swallowed, path stays "" and the title
			// keeps the default text; "/a/b/clip.avi" shows "clip".
			path = getIntent().getStringExtra("playFile");	
			String[] name = path.split("/");
			title_text.setText(name[name.length-1].replace(".avi",""));
		}catch(Exception e){}
		 
		File localFile = new File(path);
		// A missing file also reports length 0, so it takes the damaged-file path and no decoder
		// is opened.
		if(localFile.length()<=0)
		{
			gl_isFileError = true;
			openFileFailDialog(getString(R.string.play_file_fail),getString(R.string.file_damage));
		}
		else
		{
			gl_isFileError = false;
			// gl_fps is passed as the frame rate; -1 means the native decoder could not open the
			// file.
			if(decodeinit4(path,gl_fps)==-1)
				openFileFailDialog(getString(R.string.play_file_fail),getString(R.string.file_damage));
			else
			{
				mMainLayout = (RelativeLayout) findViewById(R.id.layout);
				sv = new SurfaceView(this);
				sv.getHolder().addCallback(this);

				// Keeps a 16:9 frame across the width: 1080 pixels wide gives 1080*9/16 = 607
				// pixels high.
				RelativeLayout.LayoutParams para2 = new RelativeLayout.LayoutParams(mDisplayWidth,mDisplayWidth*9/16);
				para2.addRule(RelativeLayout.CENTER_IN_PARENT);
				sv.setLayoutParams(para2);
				// The id lets the resolution label be placed below the video with the BELOW rule.
				sv.setId(1111);

				mMainLayout.addView(sv);

				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				p.addRule(RelativeLayout.BELOW, 1111);
				tv_resolution.setLayoutParams(p);
				setFps("");
				setResolution("");
				//Video time
				seekBar = (SeekBar)findViewById(R.id.seek);
				gl_videoSizeInSecond = (int)duration4();
				total_time.setText(intToDate(gl_videoSizeInSecond));
				// For example a duration of 125.8 seconds gives 125 seconds and 125*30 = 3750
				// frames.
				gl_videoSizeInFrame = gl_videoSizeInSecond*gl_fps;
				seekBar.setMax(gl_videoSizeInSecond);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	    
	    
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) 
					{
						// The decode thread has left the decoder before the seek; playback goes on
						// from the new point if it was playing.
						stopVideoThread();
						seekTime4(sbProgress);
						System.gc();
						if(isplay)
							getVideoTimer();
						// Set after the seek and the restart.
						gl_isSeek = true;
					}
	    
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) 
					{
					}
	    
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) 
					{
						// Only stored here; the decoder seeks to it when the finger is lifted.
						sbProgress = progress;
					}
				});
	    
			}
		}
	}
	
	private void openFileFailDialog(String title,String message)
	{
		//Alert
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(title);
		View choose_view = getLayoutInflater().inflate(R.layout.layout_dialog, null);		
		TextView text_message = (TextView)choose_view.findViewById(R.id.text_message);
		text_message.setText(message);
		builder.setView(choose_view);
		builder.setPositiveButton(android.R.string.ok, 
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							int whichButton) {
						dialog.dismiss();
						finish();
						return;
					}
				});
		builder.show();
		// The OK button dismisses the dialog and finishes the activity.
		builder.setCancelable(false);
	}
	//保持屏幕常亮
	private void acquireWakeLock()
	{
		// Acquires at most once; releaseWakeLock clears the field so the next call makes a new
		// lock.
		if(mWakeLock==null)
		{
			PowerManager mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}
	private void releaseWakeLock()
	{
		// Released only while held, then dropped so onRestart can acquire again.
		if(mWakeLock!=null && mWakeLock.isHeld())
		{
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	public void openOrClose(View v)
    {
    }
	
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// What onStop released comes back: the wake lock, and the decoder at the second last shown.
		acquireWakeLock();
		// Reopens the file closed in onStop and seeks to gl_currTime; playback itself restarts
		// when the surface is created again.
		if(!gl_isFileError && decodeinit4(path,gl_fps)!=-1)
			seekTime4(gl_currTime);
	}
	@Override
	protected void onPause() 
		{
			super.onPause();
			// With a damaged file no decoder or thread exists, so there is nothing to stop.
			if(!gl_isFileError)
			{
				
				isFirst = true;
				isFirstAudio = true;
				isRunning = false;
				closeVideoTimer();
			}
		}
		@Override
		public void onBackPressed() {
			super.onBackPressed();
			closeVideoTimer();
			finish();
		}
		@Override
	    public synchronized void onResume() {
	    	super.onResume();
			
		}
		@Override
		protected void onDestroy() 
		{
			// The audio track and receiver are always released; the timers exist only when the
			// file opened.
			releaseAudioTrack();
			unregisterReceiver(receiver);
			if(!gl_isFileError)
			{
				if(t_video!=null)
				{
					t_video.cancel();
					t_video = null;
				}
				if(t_audio!=null)
				{
					t_audio.cancel();
					t_audio =null;
				}
				System.gc();
		
				// Static, so reset for the next instance to start the feeding task again.
				bVideoQueueFirst = true;
				bAudioQueueFirst = true;
			}
			super.onDestroy();
		}
		@Override
		protected void onStop()
		{
			super.onStop();
			// The screen may sleep again once the activity is hidden.
			releaseWakeLock();	
			if(!gl_isFileError)
			{
				// The decode thread stopped in onPause leaves the decoder before it is closed.
				stopVideoThread();
				decodeClose4();
			}
		}
		
		
		@Override
		public void onConfigurationChanged(Configuration newConfig) 
		{
			super.onConfigurationChanged(newConfig);
			
			// Checks the orientation of the screen
		    RelativeLayout.LayoutParams para;

			// Portrait gets a 16:9 box at the current width and shows the title bar; other
			// orientations fill the parent and hide it.
			if  (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ){
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				mDisplayWidth = dm.widthPixels;
				mDisplayHeight = dm.heightPixels;
				para = new RelativeLayout.LayoutParams(mDisplayWidth,mDisplayWidth*9/16);
				preview_common_title.setVisibility(View.VISIBLE);
				
			}  else{
				para = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
				preview_common_title.setVisibility(View.GONE);
			}
			para.addRule(RelativeLayout.CENTER_IN_PARENT);
			// sv stays null when the file failed to open.
			if(sv!=null)
				sv.setLayoutParams(para);
		}
		private TextView total_time;
		private SeekBar seekBar;
		private int gl_currTime;

		private TextView now_time;
		private RelativeLayout bot_layout;
		private View preview_common_title;
		static TextView tv_resolution;
		static TextView tv_fps;
		private boolean isplay = false;
		private int sbProgress = 0;
		/**
		 * Written by the worker thread, read by the play button.
		 */
		private int gl_getFrameresult = 0;	//如果已经播到最后一帧，就返回0
		private int gl_videoSizeInSecond = 0;
		private int gl_videoSizeInFrame = 0;	


		private String path = "";
		
		/**
		 * Passed to decodeinit4 and used to turn seconds into frames.
		 */
		private int gl_fps = 30;
		//如果Player出错就无法显示视频画面
		boolean gl_isFileError = false;
		//监听Home键
	    BroadcastReceiver receiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
					String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
					// Only the home key reason hands the current file to LoadingActivity and
					// finishes this screen.
					if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)){
						Intent i =new Intent(PlayerActivity.this,LoadingActivity.class);
						i.putExtra("from", "Player");
						i.putExtra("playFile", path);
						
						
						
						startActivity(i);
						finish();
					}
	            }
	         }
	    };

	    Thread receiveDataThread = null;
	    Thread receiveDataThread1 = null;
	    long start_t ,stop_t,diff_t;
	    long start_t1 ,stop_t1,diff_t1;
		private static final String SYSTEM_DIALOG_REASON_HOME_KEY ="homekey";
		private static final String SYSTEM_DIALOG_REASON_KEY ="reason";

		//等待线程结束,超时则强制停止
		private boolean WaitForThreadStop(Thread mThread)
		{
			// Polls every 50 ms; WaitCount runs 0 to 200, so about 201 polls or roughly 10 seconds
			// pass before the thread is forced to stop.
			int WaitCount = 0;
			while(true)
			{
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(!mThread.isAlive())
					return true;
				if(WaitCount++ >= 200)
					break;
			}
			mThread.stop();
			return false;
		}
		
		//Stops the decode thread and waits until it has left the decoder
		private void stopVideoThread()
		{
			// Clearing the flag lets the loop exit; join then waits without a time limit.
			isRunning = false;
			if(receiveDataThread!=null)
			{
				try {
					receiveDataThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		//获取Frame
		private void getVideoTimer()
		{
				// Each call starts a new thread once the previous one has left the decoder.
				stopVideoThread();
				isRunning  = true;
			
				// Each pass steps one frame, reads the current second and posts it to the UI.
				receiveDataThread = new Thread(new Runnable(){
					@Override
					public void run() {
						while(isRunning)
						{
							start_t = System.currentTimeMillis();
							gl_getFrameresult = stepFrame4();
							gl_currTime = currentTime4();
							renewCurrentTime(gl_currTime);
							// Returning 0 marks the last frame: closeVideoTimer resets the button
							// and the loop ends.
							if(gl_getFrameresult==0)
							{
								closeVideoTimer();
								break;
							}
							
							stop_t = System.currentTimeMillis();
							diff_t = stop_t- start_t;
							// Pads each pass to 33 ms: a 12 ms step sleeps 21 ms; a step of 33 ms
							// or longer does not sleep.
							if(diff_t<33){
								try {
									Thread.sleep(33-diff_t);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
						
							}
						}
					}
				});
				receiveDataThread.start();
				// Read by the play button and the seek handler to decide whether to resume.
				isplay = true;
				// While playing the button shows stop; closeVideoTimer puts play back.
				setStopPic();
		}
		//设置播放图标
		private void setPlayPic(){
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					if(play_btn!=null)
						play_btn.setBackgroundResource(R.drawable.play);
				}
			});
		}
		//设置停止图标
		private void setStopPic(){
			runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					if(play_btn!=null)
						play_btn.setBackgroundResource(R.drawable.stop);
				}
			});
		}
		private void closeVideoTimer()
		{
			// Does not wait for the thread; stopStepFrame4 stops the running decode step, and
			// callers that need the decoder idle use stopVideoThread.
			isRunning  = false;
			isplay = false;
			stopStepFrame4();
			setFps("");
			setPlayPic();
		}

		/**
		 * Static so the packet callbacks can call it; the text is set on gl_handler's thread.
		 */
		private static void setFps(final String fps)
		{
			gl_handler.post(new Runnable(){
				@Override
				public void run() {
					tv_fps.setText(gl_activity.getString(R.string.fps)+" "+fps);
				}
			});
		}

		private static void setResolution(final String resolution)
		{
			gl_handler.post(new Runnable(){
				@Override
				public void run() {
					tv_resolution.setText(gl_activity.getString(R.string.resolution)+" "+resolution);
				}
			});
		}

		//跟新Frame时间
		private void renewCurrentTime(final int currTime)
		{
			// Called from the worker thread, so the views are updated on the UI thread.
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					if(seekBar != null)
						seekBar.setProgress(currTime);
					if(now_time != null )
						now_time.setText(intToDate(currTime)+"/");
	         	   }
			});
		}
		//将时间转成00:00:00
		private String intToDate(int second)
		{
			// Splits seconds into fields: 3725 gives "01:02:05"; 100 hours or more prints three
			// hour digits.
			String hours ="00",minute = "00";
			if(second>=3600)
			{
				hours = String.format("%02d",second/3600);
				second = second%3600;
			}
			if(second>=60)
			{
				minute = String.format("%02d",second/60);
				second = second%60;
			}
			return hours+":"+minute+":"+String.format("%02d",second);
		}

		//Surface创建后开始播放
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Starting here ensures the surface exists before frames are stepped.
			getVideoTimer();
		}
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) 
		{
			// Kept for onReceiveVideoData, which builds the player on this holder's surface.
			gl_holder = holder;
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Drops the player tied to the old surface and clears both queues so old packets are
			// not fed to the next one.
			if(mPlayer!=null){
				mPlayer.stopRunning();
				mPlayer=null;
			}
			// The next surface gets a new player and feeding task, as the first one did.
			if(t_video!=null)
			{
				t_video.cancel();
				t_video = null;
			}
			bVideoQueueFirst = true;
			gl_holder = null;
			if(video_Queue !=null)
				video_Queue.clear();
			if(audio_Queue !=null)
				audio_Queue.clear();
		}
		
	}
