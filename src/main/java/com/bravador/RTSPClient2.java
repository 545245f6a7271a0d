/*
 * Plays a video stream from a camera device reached over Wi-Fi, either as a live view or as
 * playback of one recorded file chosen by the caller's intent. The activity starts and binds
 * MessageService, and sends it stream commands from worker threads; the service's answers come
 * back as broadcasts to one receiver, which on a good stream status opens the RTSP path through
 * the native methods and starts receiving. The static entry points show and onAudioData get the
 * video and audio buffers. Live frames go through PreviewThread to one or two RTSPPlayer decoders
 * on the DualView surfaces; playback frames wait in video_Queue until a 33 ms timer feeds mPlayer.
 * Audio packets get an ADTS header in AudioThread, are decoded by AacDecode and written to an
 * AudioTrack. Most state is static, so onStop and onDestroy must reset it for the next session.
 */
package com.bravador;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.VideoCodec.AacDecode;
import com.component.DualView;
import com.device.DeviceCommand;
import com.beldevik.Public.Public;
import com.beldevik.zhupaidvr.R;
import com.network.WifiAdmin;
import com.service.MessageService;
import com.ui.CamAlertDialog;
import com.ui.MessageToast;
import com.dash.Const;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Activity that also serves as the SurfaceHolder callback for sf_preview, whose holder becomes
 * gl_surfaceHolder, the target of the playback player and of the bitmap drawing in MessageHandler.
 */
public class RTSPClient2 extends Activity implements SurfaceHolder.Callback {

	static {
		// Runs once, when the class is initialized, so the library behind the native methods
		// declared near the end of the class is loaded before onCreate can reach any of them.
		System.loadLibrary("QuatetecLive2");
	}

	/**
	 * Period in milliseconds of the no-data check in openCheckReceiveTimer, which runs after a
	 * fixed 15 s first delay.
	 */
	private static final int CHECK_RECEIVE_TIME = 10000;
	public static final int MSG_TYPE_RESULT = 1;
	private static final String URL = "192.168.99.1";

	private PowerManager.WakeLock mWakeLock;
	/**
	 * Result codes read by ProcessResult when mHandler gets a MSG_TYPE_RESULT message; -1 is the
	 * failed-connection case.
	 */
	final int MSG_PROGRAM_EXIT = -1;
	final int MSG_SHOW_CONNECT_DIALOG = 101;
	final int MSG_DISMISS_CONNECT_DIALOG = 102;
	/**
	 * Overwritten when a stream broadcast arrives, with the device IP from preferences and the
	 * filename sent by the device.
	 */
	private String strVideoPath = "rtsp://192.168.99.1/media/stream2";
	private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
	/**
	 * Built in CreateMessageHandler during onCreate and handed to ConnectThread, which posts its
	 * results through it.
	 */
	private static Handler mHandler = null;
	private static RTSPPlayer mPlayer = null;
	private static RTSPPlayer mPlayer_l = null;
	private static RTSPPlayer mPlayer_r = null;
	private static final int MESSAGE_RENDER_VIDEO = 100;
	private static final int MESSAGE_START_FPS_THREAD = 103;
	private static boolean isFirst = true;
	/**
	 * Static, so it outlives an instance: onStart reads it from the intent and onDestroy sets it
	 * back to false.
	 */
	private static boolean isPlayback = false;
	private static int gl_playbackType = 0;
	private static boolean isShowResolution = true;
	/**
	 * Hysteresis flag for the video feed timer: set when the queue is empty, cleared only after
	 * the queue holds more than 10 frames again.
	 */
	private static boolean isVideoNeedSleep = false;
	private static boolean isAudioNeedSleep = false;
	/**
	 * Counts frames drawn by MESSAGE_UPDATE_BITMAP; getFpsInfo shows it and resets it to zero once
	 * a second.
	 */
	private static int frameCount = 0;
	private LinearLayout bot_layout;
	private static byte[] decodeBuf_hd = new byte[1280 * 720 * 2];
	private static byte[] decodeBuf_vga = new byte[640 * 360 * 2];
	/**
	 * Direct buffer replaced for each MESSAGE_RENDER_VIDEO message, sized at two bytes per RGB_565
	 * pixel: 640*360*2 = 460,800 bytes or 1280*720*2 = 1,843,200 bytes.
	 */
	private static ByteBuffer drawBuf = null;
	/**
	 * Created when the class is initialized; a Handler built with no Looper argument uses the
	 * Looper of the thread that builds it, so its messages run on that thread.
	 */
	private static MessageHandler messageHandler = new MessageHandler();
	/**
	 * Codes for messageHandler only; 101 and 102 equal MSG_SHOW_CONNECT_DIALOG and
	 * MSG_DISMISS_CONNECT_DIALOG, but those go to mHandler, so they never meet.
	 */
	private static final int MESSAGE_UPDATE_BITMAP = 101;
	private static final int MESSAGE_UPDATE_UI = 102;
	/**
	 * Guarded by onscreenLock: render fills onscreenBitmap, and a bitmap it replaces waits in
	 * discardedBitmap until MESSAGE_UPDATE_BITMAP has drawn and then recycles it.
	 */
	private static Bitmap onscreenBitmap;
	private static Bitmap discardedBitmap;
	/**
	 * gl_surfaceHolder comes from sf_preview's callbacks in this class; the _l, _r and _single
	 * holders come from the three DualView surfaces set up in init. Each goes back to null when
	 * its surface is destroyed.
	 */
	private static SurfaceHolder gl_surfaceHolder;
	private static SurfaceHolder gl_surfaceHolder_l;
	private static SurfaceHolder gl_surfaceHolder_r;
	private static SurfaceHolder gl_surfaceHolder_single;
	private static final Lock onscreenLock = new ReentrantLock();
	private static SurfaceView sf_preview;
	private static TextView fps_text;
	private static TextView resolution_text;
	/**
	 * Width of the current stream: MessageHandler sets 640 or 1280 from each live render message,
	 * and the playback path sets 1280 or 1920 when it builds mPlayer. The resolution and FPS texts
	 * branch on it.
	 */
	private static int gl_width = 0;
	private static PreviewThread mPreviewThread;
	private static Canvas gl_canvas;
	private static Canvas gl_canvas_l;
	private static Canvas gl_canvas_r;
	private static String gl_fileName;
	/**
	 * Static handler used by worker threads (show, onAudioData, the check timer) to post UI work
	 * onto the looper it was created on.
	 */
	private static Handler uiHandler = new Handler(); // UI繪制
	/**
	 * True until show has built the live decoders for the current view mode; onStop, init and the
	 * dual toggle set it back so the next frame builds new ones.
	 */
	private static boolean gl_isfirstSetResolution = true;
	private static boolean gl_isFirstStartStream = true;
	private SeekBar seekBar;
	private RelativeLayout top_layout;
	private ImageView battery_status;
	private ImageView camera_settings;
	private ImageView device_snapshot;
	private ImageView device_record_file;
	private ImageView phone_record_file;
	private TextView title_text;
	static ImageView img_retry_btn;
	static ProgressBar pb_loading;
	private static DualView dual;
	private ImageView title_icon;
	private View preview_title;
	private RelativeLayout mMainLayout;
	/**
	 * Set by onConfigurationChanged; barDisplay toggles the control bars only while it is true.
	 */
	public boolean b_landscape;
	/**
	 * Live decoders: vgaDecoder draws to the single surface, vgaDecoder_l and vgaDecoder_r to the
	 * two halves of the dual view. PreviewThread feeds whichever set matches the current mode.
	 */
	private static RTSPPlayer vgaDecoder;
	private static RTSPPlayer vgaDecoder_l;
	private static RTSPPlayer vgaDecoder_r;
	private static int CURR_RESOLUTION = 0;
	/**
	 * Static so closeCheckReceiveTimer, which is static, can cancel it from inside its own task.
	 */
	static Timer checkReceiveDataTimer;
	static Timer gl_FpsTimer;
	/**
	 * Built by setAudioTrack on every onStart and stopped and released by releaseAudioTrack on
	 * onStop; AudioThread writes decoded PCM into it.
	 */
	private static AudioTrack gl_audioTrack;
	/**
	 * Set by show when a buffer arrives and cleared by the check timer's task; both sides read and
	 * write it under lock.
	 */
	private static boolean isGetData = false;

	static Lock lock = new ReentrantLock();
	static Lock Vgalock = new ReentrantLock();
	/**
	 * Set in onStop so that show drops any buffers that still arrive; onStart clears it.
	 */
	private static boolean gl_isStopGetVideo = false;
	/**
	 * Label prefixes loaded from resources; static so the static MessageHandler can build the FPS
	 * and resolution texts.
	 */
	private static String strFPS = "";
	private static String strResolution = "";
	private int mDisplayWidth;
	private int mDisplayHeight;
	ProgressDialog pDialog;
	/**
	 * True from a successful setup and startReceive until stopJniLive; it also keeps a second
	 * stream broadcast from opening the path again.
	 */
	private static boolean gl_isStartRtsp = false;

	static FileOutputStream output = null;
	static int testCount = 0;

	/**
	 * Playback frame queue with room for 10000 entries; put in show blocks once it is full, and
	 * the 33 ms timer task is its only consumer.
	 */
	static BlockingQueue<byte[]> video_Queue = new ArrayBlockingQueue<byte[]>(10000);
	static BlockingQueue<byte[]> audio_Queue = new ArrayBlockingQueue<byte[]>(10000);

	/**
	 * After release the track cannot be used again, so setAudioTrack must build a new one before
	 * AudioThread writes to it.
	 */
	private void releaseAudioTrack() {
		gl_audioTrack.stop();
		gl_audioTrack.release();
	}

	/**
	 * Mono 16-bit PCM at 11025 Hz, streamed; play() is posted to uiHandler, so it runs on that
	 * looper after the current task, not inside this call.
	 */
	private void setAudioTrack() {
		int playSampleRate = 11025;

		// Smallest buffer in bytes the platform accepts for this rate and format; the track is
		// built with exactly that size.
		int buffsize = AudioTrack.getMinBufferSize(playSampleRate,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		gl_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, playSampleRate,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, buffsize, AudioTrack.MODE_STREAM);

		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				gl_audioTrack.play();
			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Creates and acquires the lock only when none is held, so repeated onStart calls hold at most
	 * one; FULL_WAKE_LOCK keeps the screen fully on while the stream plays.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager mPowerManager = (PowerManager) this
					.getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(
					PowerManager.FULL_WAKE_LOCK,
					this.getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	/**
	 * Clears the field after releasing it, so the next acquireWakeLock creates a fresh lock.
	 */
	private void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	/**
	 * A cancelled Timer cannot schedule again, so the field is cleared and openCheckReceiveTimer
	 * must build a new Timer.
	 */
	private static void closeCheckReceiveTimer() {
		if (checkReceiveDataTimer != null)
			checkReceiveDataTimer.cancel();

		checkReceiveDataTimer = null;
	}

	/**
	 * Watches for a stall: if no buffer reached show between two checks, it stops the native
	 * stream and reconnects; after the first check that finds data, the timer is closed.
	 */
	private void openCheckReceiveTimer() {
		if (checkReceiveDataTimer == null)
			checkReceiveDataTimer = new Timer();

		TimerTask tTask = new TimerTask() {
			public void run() {
				lock.lock();
				// The flag is read and cleared under lock because show sets it from another
				// thread; the lock is dropped before the timer is cancelled or any UI work is
				// posted.
				if (isGetData) {
					isGetData = false;
					lock.unlock();
					closeCheckReceiveTimer();
				} else {
					lock.unlock();
					// no data arrived in time: restart the live stream
					uiHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							stopJniLive();

							try {
								// Gives the native receiver 200 ms after stopJniLive before
								// connect starts a new stream; this sleep runs on the uiHandler
								// looper.
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							final ProgressDialog progressDialog = new ProgressDialog(
									RTSPClient2.this);
							progressDialog.setMessage(getString(R.string.initializing));
							progressDialog.setIndeterminate(false);
							progressDialog.setCancelable(false);
							progressDialog.setProgressNumberFormat(null);
							progressDialog.setCanceledOnTouchOutside(false);

							progressDialog.show();

							// With the flag false, connect sends the live stream command itself on
							// a worker thread, instead of waiting for the next socket-connect
							// broadcast.
							gl_isFirstStartActivity = false;
							connect();

							progressDialog.dismiss();
						}
					}, 20);
				}
			}

		};// end of tTask

		// The first check comes 15 s after opening, then every CHECK_RECEIVE_TIME.
		checkReceiveDataTimer.schedule(tTask, 15000, CHECK_RECEIVE_TIME);
	}// openCheckReceiveTimer

	/**
	 * Cancels and clears the FPS timer; onDestroy calls it.
	 */
	private void closeFpsTimer() {
		if (gl_FpsTimer != null)
			gl_FpsTimer.cancel();
		gl_FpsTimer = null;
	}

	/**
	 * Idempotent: while a timer exists, another call does nothing, so show and startPlaybackPlayer may
	 * both call it safely.
	 */
	private static void openFpsTimer() {
		if (gl_FpsTimer == null) {
			gl_FpsTimer = new Timer();
			TimerTask tTask = new TimerTask() {
				public void run() {
					// Posts only once mPlayer exists, that is after playback has built its player;
					// MESSAGE_UPDATE_UI itself acts only in playback.
					if (mPlayer != null) {
						Message msg = messageHandler
								.obtainMessage(MESSAGE_UPDATE_UI);
						messageHandler.sendMessage(msg);

						Log.d("Preview", "renew fps");

					}
				}
			};
			// First update 200 ms after opening, then one each second, so each mPlayer.fps read
			// covers about one second.
			gl_FpsTimer.schedule(tTask, 200, 1000);
		}
	}// openFpsTimer

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.e("RTSPClient2", "onCreate();+++++++TTTTTTTTTT");
		// The layout must be set before init looks up views, and init must run before onStart,
		// which uses pb_loading, title_icon and the layouts.
		setContentView(R.layout.activity_preview1);

		Public.initState(this);

		// Set by the receiver on a home-key dialog close or on screen off; in playback, connect
		// resends the file request only when it is true.
		gl_isHomekeyPress = false;
		gl_isfirstSetResolution = true;

		// Display size must be known before init, which sizes sf_preview to the display width at
		// 16:9.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDisplayWidth = dm.widthPixels;
		mDisplayHeight = dm.heightPixels;
		// onDestroy clears the static isPlayback, so on a normal creation it is false here and the
		// service is started; onStart reads the real value from the intent later.
		if (!isPlayback) {
			serviceIntent = new Intent(this, MessageService.class);
			startService(serviceIntent);
		}
		// Must come before doBind and before ConnectThread, so mHandler is not null when results
		// are posted.
		CreateMessageHandler();

		strFPS = getString(R.string.fps);
		strResolution = getString(R.string.resolution);

		init(1);

		// Binding is asynchronous: service stays null until onServiceConnected runs, and the
		// stream requests for live or playback start from there.
		doBind();

		// In either landscape rotation the title bar is hidden at start, matching what
		// onConfigurationChanged does on later rotations.
		if (this.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90
				|| this.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270)
			preview_title.setVisibility(View.GONE);
		else
			preview_title.setVisibility(View.VISIBLE);

		wifiManager = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);

		wifiAdmin = new WifiAdmin(this);

		// True means the next socket-connect broadcast sends the live stream command; the receiver
		// then sets it to false.
		gl_isFirstStartActivity = true;
		// Every action goes to the same receiver, and onReceive dispatches on the action string;
		// onDestroy unregisters it once.
		registerAppReceiver(new IntentFilter(
				"BROADCAST_STREAM_VIDEO"));
		registerAppReceiver(new IntentFilter(
				"BROADCAST_SET_RECORD_STATUS"));
		registerAppReceiver(new IntentFilter(
				"BROADCAST_GET_BATTERY_STATUS"));
		registerAppReceiver(new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		registerAppReceiver(new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		registerAppReceiver(new IntentFilter(
				Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		registerAppReceiver(new IntentFilter(
				"BROADCAST_GET_RECORD_STATUS"));
		registerAppReceiver(new IntentFilter(
				"BROADCAST_TAKE_PICTURE"));
		registerAppReceiver(new IntentFilter(
				"broadcast_socket_connect"));
		registerAppReceiver(new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}//

	/**
	 * From API 33 (TIRAMISU) a receiver registered at run time must say whether it is exported;
	 * RECEIVER_NOT_EXPORTED keeps other apps from sending to it.
	 */
	private void registerAppReceiver(IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}// end of onResume

	@Override
	protected void onStart() {
		super.onStart();

		// The native AAC decoder is set up before any audio can arrive; onStop frees it only after
		// AudioThread has ended.
		AacDecode.audioDecodeInit();

		pb_loading.setVisibility(ProgressBar.INVISIBLE);

		// A Java Thread can be started only once, so each onStart builds a new, not-yet-started
		// AudioThread; onAudioData starts it on the first audio packet.
		gl_audioThread = new AudioThread(30);

		// Resets the frame-order state used by show in playback, so a new session starts dropping
		// frames until the first SPS.
		_pic = 0;
		_poc = 0;
		_drop = true;
		isGetData = false;
		setAudioTrack();

		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.initializing));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setProgressNumberFormat(null);
		progressDialog.setCanceledOnTouchOutside(false);

		progressDialog.show();

		// Clearing the players and decoders makes show build new ones for this session's surfaces.
		gl_width = 0;
		mPlayer = null;
		vgaDecoder = null;
		vgaDecoder_l = null;
		vgaDecoder_r = null;

		strFPS = getString(R.string.fps);
		strResolution = getString(R.string.resolution);

		title_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RTSPClient2.this.setResult(RESULT_CANCELED);
				RTSPClient2.this.finish();
			}// onClick
		});// setOnClickListener

		acquireWakeLock();

		try {

			// The playback extras must be read before connect, which branches on isPlayback; a
			// missing extra leaves the defaults false, null and 0.
			isPlayback = getIntent().getBooleanExtra(
					"isPlayback", false);
			playbackFile = getIntent().getStringExtra(
					"playbackFile");
			gl_playbackType = getIntent().getIntExtra("type", 0);
		} catch (Exception e) {

		}

		// Playback hides both control bars and the seek bar and shows only the back icon; live
		// shows the bars and shows the seek bar only in dual view.
		if (isPlayback) {
			top_layout.setVisibility(View.GONE);		
			bot_layout.setVisibility(View.GONE);
			title_icon.setVisibility(View.VISIBLE);
			seekBar.setVisibility(View.GONE);

		} else {
			if (dual.getDualView())
				seekBar.setVisibility(View.VISIBLE);
			else
				seekBar.setVisibility(View.GONE);

			title_icon.setVisibility(View.GONE);
			top_layout.setVisibility(View.VISIBLE);
			bot_layout.setVisibility(View.VISIBLE);
		}// end of if (isPlayback)

		// Drops frames left from a previous session so playback does not start on stale data.
		if (video_Queue != null)
			video_Queue.clear();// 清空

		gl_isStopGetVideo = false;
		isShowResolution = true;

		fps_text = (TextView) findViewById(R.id.fps_text);
		resolution_text = (TextView) findViewById(R.id.resolution_text);

		img_retry_btn.setVisibility(View.GONE);
		isPause = false;

		// SSIDs are compared without quotes; WifiInfo.getSSID wraps a UTF-8 name in double quotes.
		// connect reads both values again itself.
		gl_deviceSsid = prefs.getString("DEVICE_SSID", "");
		gl_deviceSsid = gl_deviceSsid.replace("\"", "");

		gl_connectedSsid = wifiManager.getConnectionInfo().getSSID();
		gl_connectedSsid = gl_connectedSsid.replace("\"", "");

		connect();

		resolution_text.setVisibility(View.INVISIBLE);
		fps_text.setVisibility(View.INVISIBLE);

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		progressDialog.dismiss();

	}

	/**
	 * The send is network I/O, so it runs on its own thread; on failure it asks the service to
	 * reconnect and shows the error on the UI thread.
	 */
	private void sendCmdToDevice() {
		Thread deviceCmdThread = new Thread() {
			public void run() {
				boolean ret = ((MessageService) service).send(cmd.StreamVideo(
						playbackFile, 0, gl_playbackType).toString());

				if (ret == false) {
					((MessageService) service).reconnect();
					runOnUiThread(new Runnable() {
						public void run() {
							closeProgressDialog();
							Toast.makeText(RTSPClient2.this,
									getString(R.string.send_command_fail),
									Toast.LENGTH_SHORT).show();
						}
					});
				}

			}// run
		};// deviceCmdThread

		deviceCmdThread.start();

	}

	int rtspCount = 0;

	/**
	 * Flow: native decode init, then a check that Wi-Fi is connected to a network whose SSID holds
	 * one of the two device prefixes; on such a network, live mode asks for the stream and
	 * playback resends its request only after a home key or screen off. Any other network starts a
	 * Wi-Fi scan.
	 */
	private void connect() {

		initialDecode(false, 2, 0);

		gl_deviceSsid = prefs.getString("DEVICE_SSID", "");
		gl_deviceSsid = gl_deviceSsid.replace("\"", "");

		gl_connectedSsid = wifiManager.getConnectionInfo().getSSID();
		gl_connectedSsid = gl_connectedSsid.replace("\"", "");

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (mWifi.isConnected()
				&& (gl_connectedSsid.contains("SMARP_") || gl_connectedSsid
						.contains("HDcam_"))) {

			if (!isPlayback) {
				// On the first start the socket-connect broadcast sends the request, so here only
				// later starts do; if the socket is down, reconnecting and setting the flag hands
				// the request back to that broadcast.
				if (!gl_isFirstStartActivity) {

					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							if (((MessageService) service).isSocketAlive()) {
								((MessageService) service).send(cmd.StreamVideo(
										"", 1, -1).toString());
							} else {
								((MessageService) service).reconnect();
								gl_isFirstStartActivity = true;
							}
						}// run
					});// Thread

					t.start();
				}

			} else {
				if (gl_isHomekeyPress) {
					sendCmdToDevice();
				}
			}
		} else {
			scan();
		}

	}

	/**
	 * Tries at most 30 times, 50 ms apart, about 1.5 s in all, and stops after the first send on a
	 * live socket; a null service also uses up a try.
	 */
	private void sendRTSPCMD() {

		rtspCount = 0;

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				while (rtspCount < 30) {

					if (service == null) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						rtspCount++;
						continue;
					}

					if (((MessageService) service).isSocketAlive()) {
						((MessageService) service).send(cmd.StreamVideo("", 1,
								-1).toString());
						break;
					}

					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					rtspCount++;
				}// while rtspCount

			}
		});// Thread

		t.start();

	}

	/**
	 * Order matters: the device is told to stop and the native stream is torn down first, then
	 * audio is stopped and freed, then the video consumers, so no stage writes into a released
	 * one.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		releaseWakeLock();
		// With the flag false, the next onStart's connect sends the live request directly, since
		// the socket is likely still up.
		gl_isFirstStartActivity = false;
		// show returns early from here on, so buffers that still arrive are not queued.
		gl_isStopGetVideo = true;

		closeCheckReceiveTimer();

		// Makes show build new live decoders on the first frame after the next start.
		gl_isfirstSetResolution = true;
		gl_isFirstStartStream = true;

		gl_canvas = null;

		// While paused, scan and connectivity broadcasts are ignored and openProgressDialog shows
		// nothing.
		isPause = true;

		if (service != null) {
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					// filename is the one the device gave in the last stream broadcast; the send
					// runs on a thread because it does network I/O.
					final boolean ret = ((MessageService) service)
							.send(cmd.StreamVideoFinish(filename).toString());

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (ret == false) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(
												RTSPClient2.this,
												getString(R.string.send_command_fail),
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					});// runOnUiThread

				}
			});// Thread
			t.start();
		}// service != null

		stopJniLive();

		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// The audio decoder is freed only after the audio thread has ended: it ends at the top of
		// its next pass, after the packet it may be decoding.
		if (gl_audioThread.isAudioThreadRun()) {
			gl_audioThread.stopPlay();
			try {
				gl_audioThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		AacDecode.audioDecodeDeAlloc();
		releaseAudioTrack();

		// The preview thread, decoders and player are stopped and cleared; the static 33 ms video
		// timer keeps running until onDestroy, but its task returns while mPlayer is null.
		if (mPreviewThread != null) {
			mPreviewThread.Stop();
			mPreviewThread = null;
		}

		if (vgaDecoder != null) {
			vgaDecoder.stopRunning();
			vgaDecoder = null;
		}

		if (vgaDecoder_l != null) {
			vgaDecoder_l.stopRunning();
			vgaDecoder_l = null;
		}

		if (vgaDecoder_r != null) {
			vgaDecoder_r.stopRunning();
			vgaDecoder_r = null;
		}

		if (mPlayer != null) {
			mPlayer.stopRunning();
			mPlayer = null;
		}

		StopConnectThread();
		System.gc();

		// Lets the next playback session build a player and timer again in show or
		// startPlaybackPlayer.
		bVideoQueueFirst = true;

	}

	@Override
	public void onPause() {
		super.onPause();
	}// end of onPause

	/**
	 * Clears the flag before the native calls, so stopRecv and tearDown run once per started
	 * stream, however many callers reach here.
	 */
	private void stopJniLive() {
		if (gl_isStartRtsp) {
			gl_isStartRtsp = false;
			stopRecv();
			tearDown();
		}// gl_isStartRtsp
	}

	///////////////////////////////////////////////////

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The timers are static and would outlive the activity if not cancelled here.
		closeFpsTimer();

		if (mPlayer != null) {
			mPlayer.stopRunning();
			mPlayer = null;

		}

		gl_isHomekeyPress = false;

		if (sf_preview != null) {
			sf_preview.setVisibility(View.GONE);
		}

		// Cancels the playback feed timer; a new one is created by the next playback start.
		if (t_video != null) {
			t_video.cancel();
			t_video = null;
		}

		if (t_audio != null) {
			t_audio.cancel();
			t_audio = null;
		}

		closeProgressDialog();

		isPlayback = false;
		// doUnbind clears isBinded, which ends the heartbeat and battery loops; this must come
		// before waiting for t_connect, whose loop runs while isBinded is true.
		doUnbind();

		if (t_connect != null) {
			WaitForThreadStop(t_connect);
			t_connect = null;
		}

		// Pairs with the registrations in onCreate; a second unregister of the same receiver would
		// throw.
		unregisterReceiver(receiver);

		if (serviceIntent != null) {

			stopService(serviceIntent);
		}

	}// end of onDestroy

	/**
	 * Only a back-key press is handled and consumed; in playback it also sets RESULT_CANCELED for
	 * the caller. Other keys return false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bDone = false;

		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {

			closeProgressDialog();
			if (!isPlayback) {
				finish();
			} else {
				this.setResult(RESULT_CANCELED);
				finish();
			}

			bDone = true;
		}
		return bDone;
	}

	///////////////////////////////////////////////////
	private boolean isShowClick = true;
	private Handler h = new Handler();

	/**
	 * Works only in landscape and flips isShowClick on each call: showing makes the bars visible
	 * and fades top_layout in over 700 ms; hiding fades it out and hides the views after the same
	 * 700 ms, so the fade can finish first.
	 */
	private void barDisplay() {
		if (b_landscape) {

			isShowClick = !isShowClick;
			if (isShowClick) {
				this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// playback has no control bars (onStart)
						top_layout.setVisibility(isPlayback ? View.GONE : View.VISIBLE);
						bot_layout.setVisibility(isPlayback ? View.GONE : View.VISIBLE);
						preview_title.setVisibility(View.VISIBLE);
					}
				});

				AlphaAnimation am = new AlphaAnimation(0.0f, 1.0f);
				am.setDuration(700);
				top_layout.startAnimation(am);
			} else {
				AlphaAnimation am = new AlphaAnimation(1.0f, 0.0f);
				am.setDuration(700);
				top_layout.startAnimation(am);

				h.postDelayed(new Runnable() {

					@Override
					public void run() {
						top_layout.setVisibility(View.INVISIBLE);
						bot_layout.setVisibility(View.INVISIBLE);
						preview_title.setVisibility(View.INVISIBLE);
					}
				}, 700);
			}
		}// landscape ==true
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// barDisplay runs before b_landscape is updated, so it acts on the old orientation:
		// leaving landscape, it flips isShowClick to true and shows the bars.
		isShowClick = false;
		barDisplay();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		final RelativeLayout.LayoutParams para;

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			b_landscape = false;
			mDisplayWidth = dm.widthPixels;
			mDisplayHeight = dm.heightPixels;
			// Portrait keeps a 16:9 preview at full width; for a width of 1080 the height is
			// 1080*9/16 = 607 after integer division.
			para = new RelativeLayout.LayoutParams(mDisplayWidth, mDisplayWidth
					* 9 / 16);
			preview_title.setVisibility(View.VISIBLE);	
			// Each dual image is half the width minus half the seek range; for a width of 1080:
			// 540 - 125 = 415, height 415/16 = 25, then 25*9 = 225, because the division comes
			// first.
			dual.setImageSize(mDisplayWidth/2-SEEKBAR_MAX_VALUE/2, (mDisplayWidth/2-SEEKBAR_MAX_VALUE/2)/16*9);

		} else {
			b_landscape = true;
			preview_title.setVisibility(View.GONE);
			mDisplayWidth = dm.widthPixels;
			mDisplayHeight = dm.heightPixels;
			// Landscape gives the preview the whole display; the dual size uses the same formula,
			// so a width of 1920 gives 835 by 468.
			para = new RelativeLayout.LayoutParams(mDisplayWidth,
					mDisplayHeight);
			dual.setImageSize(dm.widthPixels/2-SEEKBAR_MAX_VALUE/2, (dm.widthPixels/2-SEEKBAR_MAX_VALUE/2)/16*9);
		}// end of if (newConfig.orientation ==
			// Configuration.ORIENTATION_PORTRAIT)

		para.addRule(RelativeLayout.CENTER_IN_PARENT);

		if (sf_preview != null) {
			sf_preview.setLayoutParams(para);
		}
	}// end of onConfigurationChanged

	////////////////////////////////////////////////////////////
	private boolean gl_isHomekeyPress = false;
	private Intent serviceIntent;
	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any broadcast closes the progress dialog, whichever action it carries.
			closeProgressDialog();
			if (action.equals("BROADCAST_STREAM_VIDEO")) {
				int status = intent.getIntExtra("status", 1);
				// Only status 70144 opens the stream; the checks run left to right, so
				// openWithPath is called even when a stream is already running, and setup only
				// when the other two pass.
				if (status == 70144) {

					filename = intent.getStringExtra("filename");

					strVideoPath = "rtsp://" + prefs.getString(Const.DEVICE_IP, Const.DEFAULT_DEVICE_IP) + "/" + filename;

					if (openWithPath(strVideoPath) == 0 && !gl_isStartRtsp
							&& setup() == 0) {

						gl_isStartRtsp = true;

						int UDP_MTU = 6;
						setNetworkOption(0x03, UDP_MTU);

						// Starts the native receive loop; from now on, buffers are handed to show
						// and onAudioData.
						startReceive(0, 0);

					}

				} else if (status == 70148) {
					closeCheckReceiveTimer();
					openRTSPFailDialog(getString(R.string.play_file_fail),
							getString(R.string.file_damage));
				} else {
					closeCheckReceiveTimer();
					openRTSPFailDialog(getString(R.string.play_file_fail),
							getString(R.string.device_error));
				}
			} else if (action.equals("BROADCAST_GET_BATTERY_STATUS")) {
				int battery = intent.getIntExtra("battery", 0);
				// Thresholds are strict: 95 gives battery5, exactly 90 gives battery4, and 10 or
				// less gives battery0.
				if (battery > 90) {
					battery_status.setImageResource(R.drawable.battery5);
				} else if (battery > 70) {
					battery_status.setImageResource(R.drawable.battery4);
				} else if (battery > 50) {
					battery_status.setImageResource(R.drawable.battery3);
				} else if (battery > 30) {
					battery_status.setImageResource(R.drawable.battery2);
				} else if (battery > 10) {
					battery_status.setImageResource(R.drawable.battery1);
				} else {
					battery_status.setImageResource(R.drawable.battery0);
				}
			} else if (intent.getAction().equals(
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				// isScan is cleared at once, so each scan() call handles only the first result
				// broadcast after it.
				if (!isPause && isScan) {
					isScan = false;
					List<ScanResult> scanResults = wifiManager.getScanResults();
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(RTSPClient2.this);
					String device_ssid = prefs.getString("DEVICE_SSID", "");
					boolean isFind = false;
					// Matches the stored SSID either bare or wrapped in quotes, since either form
					// may be stored or reported.
					for (ScanResult scanResult : scanResults) {
						if (scanResult.SSID.equals(device_ssid)) {
							isFind = true;
							break;
						}
						if (scanResult.SSID.equals("\"" + device_ssid + "\"")) {
							isFind = true;
							break;
						}
					}// for
					// Already on the device network: live mode asks for the stream (or
					// reconnects). On another network it adds the device network and sets
					// isConnectDevice, so the connectivity broadcast finishes the job.
					if (isFind) {
						WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
						if (mWifiInfo.getSSID() != null
								&& mWifiInfo.getSSID().equals(device_ssid)) {
							Log.d("Quatetec", "WiFi Connected(Scan): "
									+ device_ssid);
							if (!mIsConnection && strVideoPath != null) {
								if (!isPlayback) {
									Thread t = new Thread(new Runnable() {
										@Override
										public void run() {
											if (((MessageService) service)
													.isSocketAlive()) {
												if (isPlayback) {													
													((MessageService) service).send(cmd.StreamVideo(playbackFile, 0, gl_playbackType).toString());
												} else {
													((MessageService) service)
															.send(cmd.StreamVideo(
																	"", 1, -1)
																	.toString());
												}
											} else {
												((MessageService) service)
														.reconnect();
												gl_isFirstStartActivity = true;
											}
										}// run
									});

									t.start();
								}
							}
						} else if (mWifiInfo.getSSID() != null
								&& mWifiInfo.getSSID().equals(
										"\"" + device_ssid + "\"")) {
							Log.d("Quatetec", "WiFi Connected(Scan): "
									+ device_ssid);
							if (!mIsConnection && strVideoPath != null) {
								if (!isPlayback) {
									Thread t = new Thread(new Runnable() {
										@Override
										public void run() {
											if (((MessageService) service)
													.isSocketAlive()) {
												if (isPlayback) {
													((MessageService) service).send(cmd.StreamVideo(playbackFile, 0, gl_playbackType).toString());
												} else {
													((MessageService) service)
															.send(cmd.StreamVideo(
																	"", 1, -1)
																	.toString());
												}
											} else {
												((MessageService) service)
														.reconnect();
												gl_isFirstStartActivity = true;
											}
										}// run
									});

									t.start();
								}
							}
						} else {
							isConnectDevice = true;
							openProgressDialog(
									getString(R.string.connecting),
									getString(R.string.please_wait));
							// Adds the device network with the stored password and auth type,
							// falling back to built-in defaults when none are stored.
							wifiAdmin
									.addNetwork(wifiAdmin.CreateWifiInfo(
											device_ssid,
											prefs.getString("DEVICE_PWD",
													"12345"),
											prefs.getInt("DEVICE_AUTHTYPE",
													1)));

							Log.d("Rtsp client", "rtsp  add network....");
						}
					} else {
						if (!isAlreadyAlert) {
							isAlreadyAlert = true;
						}
					}

				}// if
			} else if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				// Acts only after this activity added the device network; once the SSID matches,
				// the service reconnects and the flag hands the stream request to the
				// socket-connect broadcast.
				if (!isPause) {
					WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
					String device_ssid = PreferenceManager
							.getDefaultSharedPreferences(RTSPClient2.this)
							.getString("DEVICE_SSID", "");

					if (isConnectDevice) {
						if (mWifiInfo.getSSID() != null
								&& mWifiInfo.getSSID().equals(device_ssid)) {
							Log.d("Quatetec", "WiFi Connected: "
									+ device_ssid);

							closeProgressDialog();
							isConnectDevice = false;
							if (service != null) {
								((MessageService) service).reconnect();
							}
							gl_isFirstStartActivity = true;

						} else if (mWifiInfo.getSSID() != null
								&& mWifiInfo.getSSID().equals(
										"\"" + device_ssid + "\"")) {
							Log.d("Quatetec", "WiFi Connected: "
									+ device_ssid);
							closeProgressDialog();
							isConnectDevice = false;

							if (service != null)
								((MessageService) service).reconnect();

							gl_isFirstStartActivity = true;
						}
					}// isConnectDevice is set when the network is added
				}
			} else if (intent.getAction().equals(
					Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				// Home-key dialog closes are recorded, so connect in playback resends the file
				// request on return.
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
					gl_isHomekeyPress = true;
				}// if
			}
			else if (action.equals("BROADCAST_GET_RECORD_STATUS")) {
				// Record status 1 shows the on icon with the blinking alpha animation; anything
				// else shows it off and still.
				if (intent.getExtras().getInt("recstatus") == 1) {
					record_status.setImageResource(R.drawable.ic_record_on);
					record_status.setAnimation(alphaAnimation);
					isRecordOn = true;
				} else {
					record_status.setImageResource(R.drawable.ic_record_off);
					record_status.setAnimation(null);
					isRecordOn = false;
				}

			} else if (action.equals("BROADCAST_TAKE_PICTURE")) {
				int status = intent.getIntExtra("status", 1);
				MessageToast.show(RTSPClient2.this, status);
			}// end of if(action.equals(BROADCAST_TAKE_PICTURE))
			else if (action.equals("broadcast_socket_connect")) {
				// Starts the heartbeat thread if none runs; live mode then asks for record status
				// and, on a first start only, sends the stream command once.
				getConnectStatus();
				if (!isPlayback) {
					getRecordStatus();
					if (gl_isFirstStartActivity) {

						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									((MessageService) service).send(cmd
											.StreamVideo("", 1, -1).toString());
								} catch (Exception e) {

									if (service == null)
										return;

									if (cmd == null)
										return;
								}
							}// run
						});

						t.start();

						// Cleared on the UI thread right after the thread starts, so a later
						// socket-connect broadcast does not ask for the stream again.
						gl_isFirstStartActivity = false;
					}
				} else {
					// Playback sends its file request on every socket connect.
					sendCmdToDevice();
				}
			} else if (action.equals("BROADCAST_SET_RECORD_STATUS")) {
				// On status 67072 the local record state flips rather than being read back; the
				// icon and animation follow the new value.
				if (intent.getExtras().getInt("status") == 67072) {
					isRecordOn = !isRecordOn;
					if (isRecordOn) {
						record_status
								.setImageResource(R.drawable.ic_record_on);
						record_status.setAnimation(alphaAnimation);
					} else {
						record_status
								.setImageResource(R.drawable.ic_record_off);
						record_status.setAnimation(null);
					}
				}
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				// Screen off is treated like a home press, so playback resends its request on
				// return.
				gl_isHomekeyPress = true;
			}
		}// onReceive
	};
	
	int checkSocketCount = 0;
	Timer checkSocketTimer;
	
	/**
	 * onServiceConnected is where service first becomes non-null: live starts the heartbeat and
	 * battery polling, and playback shows a dialog and sends the file request on a thread.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			isBinded = true;
			service = ((MessageService.ServiceBinder) binder).getService();
			if (!isPlayback) {
				getConnectStatus();
				getBatteryStatus();
			} else {
				openProgressDialog(getString(R.string.get_data),
						getString(R.string.please_wait));
				Thread t = new Thread() {
					public void run() {
						boolean ret = ((MessageService) service).send(cmd
								.StreamVideo(playbackFile, 0, gl_playbackType).toString());
						if (ret == false) {
							runOnUiThread(new Runnable() {
								public void run() {
									closeProgressDialog();
									Toast.makeText(RTSPClient2.this,
											getString(R.string.send_command_fail),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				};
				t.start();
			}
		}//onServiceConnected

		// The platform calls this when the service's process goes away, not on unbind; clearing
		// isBinded ends the polling loops.
		public void onServiceDisconnected(ComponentName name) {
			isBinded = false;
		}
	};//ServiceConnection

	/**
	 * Asks the device for its record state on a thread; the answer comes back as
	 * BROADCAST_GET_RECORD_STATUS.
	 */
	private void getRecordStatus() {
		Thread t = new Thread() {
			public void run() {
				boolean ret = ((MessageService) service).send(cmd
						.GetRecordStatus().toString());
				if (ret == false) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(RTSPClient2.this,
									getString(R.string.send_command_fail),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		t.start();
	}

	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);		
		// BIND_AUTO_CREATE creates the service if it is not running; binding continues in conn.
		bindService(intent, conn, Service.BIND_AUTO_CREATE);	
	}

	private void doUnbind() {
		// The guard avoids unbinding a connection that is not bound, which the platform rejects
		// with an exception.
		if (isBinded) {
			unbindService(conn);			
			isBinded = false;
		}
	}// end of doUnbind

	// ///////////////////////////////////////
	private void openRTSPFailDialog(String title, String message) {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(title);
		View choose_view = getLayoutInflater().inflate(R.layout.layout_dialog,
				null);
		TextView text_message = (TextView) choose_view
				.findViewById(R.id.text_message);
		text_message.setText(message);
		builder.setView(choose_view);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						RTSPClient2.this.finish();
					}
				});
		builder.show();
		builder.setCancelable(false);
	}

	/**
	 * Plain information dialog that only dismisses itself; scan uses it when Wi-Fi is off.
	 */
	private void openAlertDialog(String title, String message) {
		CamAlertDialog.Builder builder = new CamAlertDialog.Builder(this);
		builder.setTitle(title);
		View choose_view = getLayoutInflater().inflate(R.layout.layout_dialog,
				null);
		TextView text_message = (TextView) choose_view
				.findViewById(R.id.text_message);
		text_message.setText(message);
		builder.setView(choose_view);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Every 5 s while bound it starts a separate send thread, so a slow send does not delay the
	 * next poll; answers come back as BROADCAST_GET_BATTERY_STATUS.
	 */
	private void getBatteryStatus() {
		Thread t = new Thread() {
			public void run() {
				while (isBinded) {
					Thread t = new Thread() {
						public void run() {
							boolean ret = ((MessageService) service).send(cmd
									.GetBatteryStatus().toString());
							if (ret == false) {
								runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(
												RTSPClient2.this,
												getString(R.string.send_command_fail),
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}// run
					};// Thread
					t.start();
					try {
						sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}// while
			}// run
		};// Thread

		t.start();
	}// getBatteryStatus

	private Thread t_connect = null;
	int heartbeat_count = 0;

	/**
	 * Starts at most one live checker: while the socket is down it polls every 50 ms without
	 * counting; while up it sleeps 500 ms per round, so 40 rounds put about 20 s between
	 * heartbeats.
	 */
	private void getConnectStatus() {
		if (t_connect == null || !t_connect.isAlive()) {
			t_connect = new Thread() {
				public void run() {
					while (isBinded) {

						boolean ret = ((MessageService) service)
								.isSocketAlive();
						if (!ret) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						} else {

							// send a heartbeat every 40 rounds
							if (heartbeat_count == 40) {
								((MessageService) service).send(cmd
										.getHeartBeatByte().toString());
								// heartbeat_count is a field that is never reset outside this
								// loop, so the count carries over when the thread is restarted.
								heartbeat_count = 0;
							}

							try {
								sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							heartbeat_count++;
						}

					}// while

					
				}// run
			};// Thread

			t_connect.start();
		}
	}

	private void getFpsInfo() {
		Thread t = new Thread() {
			public void run() {
				while (isBinded) {
					runOnUiThread(new Runnable() {
						public void run() {
							if (!isPlayback) {								
								if (fps_text != null
										&& (gl_width == 640 || gl_width == 1280)) {
									String tmp = getString(R.string.fps) + " "
											+ frameCount;
									fps_text.setText(tmp);
								}

								frameCount = 0;
							}
						}
					});
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}// while
			}// run
		};// Thread

		t.start();
	}// getFpsInfo

	/**
	 * Closes any open dialog first, so pDialog only ever refers to the newest one; nothing is
	 * shown while isPause is true.
	 */
	private void openProgressDialog(String title, String msg) {
		closeProgressDialog();
		if (!isPause) {
			pDialog = new ProgressDialog(this);
			pDialog.setTitle(title);
			pDialog.setMessage(msg);
			pDialog.setIndeterminate(true);
			pDialog.show();
		}
	}

	/**
	 * Dismisses only a showing dialog; pDialog keeps its reference, so calling this again does
	 * nothing.
	 */
	final void closeProgressDialog() {
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	private boolean StartConnectThread() {
		openProgressDialog(getString(R.string.get_data),
				getString(R.string.please_wait));
		Thread t = new Thread() {
			public void run() {
				while (service == null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		t.start();

		if (mConnectThread == null || !mConnectThread.isAlive()) {
			mConnectThread = new ConnectThread(mHandler);
			mConnectThread.setRunning(true);
			mConnectThread.start();
		}
		return true;
	}

	/**
	 * onStop calls this; it clears the running flag and then waits for the thread through
	 * WaitForThreadStop.
	 */
	private void StopConnectThread() {
		if (mConnectThread != null && mConnectThread.isAlive()) {
			mConnectThread.setRunning(false);
			WaitForThreadStop(mConnectThread);
			mConnectThread = null;
		}
	}

	/**
	 * Interrupts the thread, then checks up to twice, 20 ms apart, so it waits about 40 ms in all;
	 * it returns true when the thread has ended in that time and true for a null thread.
	 */
	private boolean WaitForThreadStop(Thread t) {
		boolean stopped = true;
		int waitCount = 0;

		if (t != null) {
			t.interrupt();

			while (waitCount < 2) {
				if (!t.isAlive()) {
					return stopped;
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				waitCount++;
			}// while

			if (t.isAlive()) {
				try {
					t.stop();
					return stopped;
				} catch (Exception e) {
				}
			}
			stopped = false;
		}
		return stopped;
	}

	public void CreateMessageHandler() {
		// Handles only MSG_TYPE_RESULT and passes the "Result" int to ProcessResult; the other
		// ConnectThread message types fall into the default case.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_TYPE_RESULT: {
					int iResult = msg.getData().getInt("Result");
					ProcessResult(iResult);
				}
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Stays null until onServiceConnected; the worker threads cast it to MessageService to send
	 * commands, check the socket or reconnect.
	 */
	private Service service;

	private boolean isScan = false;
	/**
	 * Starts true and is cleared in onStart and set again in onStop, so broadcasts and dialogs are
	 * handled only while the activity is started.
	 */
	private boolean isPause = true;
	private boolean isBinded = false;
	/**
	 * Gates the stream requests made from scan results; init and ProcessResult set it to false.
	 */
	private boolean mIsConnection = false;
	private boolean isAlreadyAlert = false;
	private boolean isConnectDevice = false;
	DeviceCommand cmd = new DeviceCommand();
	SharedPreferences prefs;
	private String filename = "";
	private long exitTime = 0;
	private WifiManager wifiManager;

	private WifiAdmin wifiAdmin;
	private String gl_deviceSsid = "";
	private String gl_connectedSsid = "";
	private String playbackFile = "";
	AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
	/**
	 * True means the stream request waits for the next socket-connect broadcast; false means
	 * connect sends it directly.
	 */
	private boolean gl_isFirstStartActivity = true;
	private boolean dualState = false;
	/**
	 * Time of the last accepted dual-view toggle; the button ignores clicks for 12 s after it.
	 */
	private long preTimeMillis = 0;
	private boolean isRecordOn = false;
	/**
	 * Range of the seek bar and the total horizontal padding split around the dual images.
	 */
	private int SEEKBAR_MAX_VALUE = 250;

	private ConnectThread mConnectThread = null;
	private Dialog dialog = null;
	ImageView record_status;

	public class ConnectThread extends Thread {
		public final int MSG_TYPE_RESULT = 1;
		public final int MSG_TYPE_SHOW_IMAGE = 2;
		public final int MSG_TYPE_SHOW_MESSAGE = 3;
		public final int MSG_TYPE_ERROR_CODE = 4;

		public boolean bRunning = false;

		Handler mHandler = null;

		String strResult = null;

		int ConnectCount = 0;

		ConnectThread(Handler h) {
			super();

			mHandler = h;
		}// ConnectThread

		public void setRunning(boolean bRun) {
			bRunning = bRun;
		}

		/**
		 * Packs the value into a Bundle under a fixed key; "Result" is the key mHandler reads for
		 * MSG_TYPE_RESULT.
		 */
		public void PostErrorMessage(int iErrorCode) {
			Message msg = mHandler.obtainMessage(MSG_TYPE_ERROR_CODE);
			Bundle b = new Bundle();
			b.putInt("ErrorCode", iErrorCode);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		public void PostResultMessage(int iResult) {
			Message msg = mHandler.obtainMessage(MSG_TYPE_RESULT);
			Bundle b = new Bundle();
			b.putInt("Result", iResult);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		public void PostResultMessage(String strMessage) {
			Message msg = mHandler.obtainMessage(MSG_TYPE_SHOW_MESSAGE);
			Bundle b = new Bundle();
			b.putString("Message", strMessage);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}

		public void run() {
			
		}
		
	}

	private native void initialDecode(boolean isPlayback, int decodeCode, int config);

	private native int openWithPath(String filePath); 	

	public static native void setDropFrame(int isDrop);

	public static native int setGetFrameTag(int tag_num);
	
	private native int setNetworkOption(int mode, int UDP_MTU);

	private native int setup();

	private native void startReceive(int num, int config);

	private native void stopRecv();

	private native void tearDown();

	/**
	 * Static nested handler, so it holds no activity reference and reaches everything through
	 * static fields; it decodes, draws and updates the labels.
	 */
	private static class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_RENDER_VIDEO: {
				// Only widths 640 and 1280 are handled; any other width leaves drawBuf and the
				// bitmap as they are and draws nothing.
				byte[] buf = msg.getData().getByteArray("buffer");
				
				int width  = msg.getData().getInt("width", 0);
				gl_width = width;
				
				try {
					if (width == 640) {
						drawBuf = ByteBuffer.allocateDirect(640 * 360 * 2);
						// put throws if buf is longer than the buffer; the catch below then skips
						// the frame. flip makes the copied bytes readable from position zero.
						drawBuf.put(buf);
						drawBuf.flip();
					} else if (width == 1280) {	
						drawBuf = ByteBuffer.allocateDirect(1280 * 720 * 2);
						drawBuf.put(buf);
						drawBuf.flip();
					}
				} catch (OutOfMemoryError e) {
					// An allocation failure drops this frame and asks for a collection before the
					// next one.
					System.gc();
					break;
				} catch (Exception e) {
					break;
				}
			    
				// Both sizes are RGB_565, two bytes per pixel, which matches the buffer sizes
				// allocated above.
				if(width == 640)				
					render(Bitmap.Config.RGB_565, 640, 360, drawBuf);
				else if(width == 1280)				
					render(Bitmap.Config.RGB_565, 1280, 720, drawBuf);	
			}
				break;

			case MESSAGE_UPDATE_BITMAP:
				// Holds onscreenLock for the whole draw, so render cannot replace or fill the
				// bitmap mid-frame; a break inside the try still unlocks in finally but skips the
				// frame count.
				onscreenLock.lock();

				try {

					if (onscreenBitmap != null) {

						Bitmap bmp = null;
						try {
						if(!dual.getDualView())
						{
							if (gl_surfaceHolder == null)
								break;

							// lockCanvas returns null while the surface is not ready; the frame is
							// then scaled but not drawn.
							gl_canvas = gl_surfaceHolder.lockCanvas(null);
							// Scaled to the current view size on every frame, so the image follows
							// layout changes such as rotation.
							bmp = Bitmap.createScaledBitmap(onscreenBitmap,
									sf_preview.getWidth(),
									sf_preview.getHeight(), false);

							if (gl_canvas != null) {
								gl_canvas.drawBitmap(bmp, 0, 0, new Paint());
								gl_surfaceHolder.unlockCanvasAndPost(gl_canvas);
							} else {
								gl_surfaceHolder.unlockCanvasAndPost(gl_canvas);
								break;
							}

						}// end of if !dual
						else
						{
							if (gl_surfaceHolder_l == null)
								break;
							if (gl_surfaceHolder_r == null)
								break;
							
							gl_canvas_r = gl_surfaceHolder_r.lockCanvas(null);
							gl_canvas_l = gl_surfaceHolder_l.lockCanvas(null);
							// Both halves get the same image, scaled to the left view's size.
							bmp = Bitmap.createScaledBitmap(onscreenBitmap,
									dual.getViewLeft().getWidth(),
									dual.getViewLeft().getHeight(), false);

							if (gl_canvas_r != null && gl_canvas_l != null) {
								gl_canvas_r.drawBitmap(bmp, 0, 0, new Paint());
								gl_canvas_l.drawBitmap(bmp, 0, 0, new Paint());
								gl_surfaceHolder_r.unlockCanvasAndPost(gl_canvas_r);
								gl_surfaceHolder_l.unlockCanvasAndPost(gl_canvas_l);								
							} else {								
								// only a canvas that was locked is given back
								if (gl_canvas_r != null)
									gl_surfaceHolder_r.unlockCanvasAndPost(gl_canvas_r);
								if (gl_canvas_l != null)
									gl_surfaceHolder_l.unlockCanvasAndPost(gl_canvas_l);
								break;
							}
							
						}// end of dual
						
						if(bmp != null)
							bmp.recycle();
							
						}catch (Exception e) {
						}
					}

					// A bitmap replaced by render is recycled only here, after drawing and under
					// the same lock.
					if (discardedBitmap != null) {
						discardedBitmap.recycle();
						discardedBitmap = null;
					}
				} finally {
					onscreenLock.unlock();
					
				}

				frameCount++;
				// isShowResolution is set again in onStart, so the resolution label is written
				// once per session.
				if (isShowResolution) {
					isShowResolution = false;

					if (gl_width == 640) {

						resolution_text.setText(strResolution + " 640 x 360");
					} else if (gl_width == 1280) {
						resolution_text.setText(strResolution + " 1280 x 720");
					}
				}// end of if(isShowResolution)
				break;
			case MESSAGE_START_FPS_THREAD: {

			}
				break;

			// Sent every second by the FPS timer; it updates the labels only in playback, where
			// gl_width is 1280 or 1920.
			case MESSAGE_UPDATE_UI:

			{
				if (isPlayback) {

					if (gl_width == 1920)
						resolution_text.setText(strResolution
								+ " 1920 x 1080");
					else if (gl_width == 1280)
						resolution_text.setText(strResolution
								+ " 1280 x 720");
					if(mPlayer != null)
					{
						// Shows mPlayer.fps and then calls setFPS on the player for the next
						// second.
						fps_text.setText(strFPS + " " + mPlayer.fps);
						mPlayer.setFPS();
					}
				}
			}
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}

	}// MessageHandler

	/**
	 * Under onscreenLock it keeps one bitmap that matches the frame's format and size and copies
	 * the pixels into it; after unlocking it queues MESSAGE_UPDATE_BITMAP, so the draw comes in a
	 * later pass.
	 */
	private static void render(final Bitmap.Config config, final int width,
			final int height, final ByteBuffer data) {

		onscreenLock.lock();
		try {

			// A change in size or format parks the old bitmap for recycling after the next draw; a
			// stream going from 640 to 1280 swaps 640x360 for a new 1280x720 bitmap.
			if (onscreenBitmap != null
					&& (onscreenBitmap.getConfig() != config
							|| onscreenBitmap.getWidth() != width || onscreenBitmap
							.getHeight() != height)) {
				discardedBitmap = onscreenBitmap;
				onscreenBitmap = null;
			}

			if (onscreenBitmap == null) {
				try {
					// On allocation failure the bitmap stays null, the copy is skipped and the
					// draw message finds nothing to draw.
					onscreenBitmap = Bitmap.createBitmap(width, height, config);
				} catch (OutOfMemoryError e) {

				} catch (Exception e) {

				}
			}

			if (onscreenBitmap != null) {
				try {
					// copyPixelsFromBuffer reads from the buffer's current position, which the
					// flip in MessageHandler set to zero.
					onscreenBitmap.copyPixelsFromBuffer(data);
				} catch (Exception e) {

				}
			}

		} finally {
			onscreenLock.unlock();

		}
		messageHandler.sendEmptyMessage(MESSAGE_UPDATE_BITMAP);

	}// end of render

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d("surface", "surfaceaaa change");
		// The holder is kept only once the surface has a size; the playback player and the
		// single-view drawing both use it.
		gl_surfaceHolder = holder;
		gl_surfaceHolder.setFormat(ImageFormat.YV12);

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("surface", "surfaceaa create");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d("surface", "surfaceaaa destroy");
		// Clearing the holder stops the bitmap drawing from using a destroyed surface, and
		// clearing both queues drops frames meant for it.
		gl_surfaceHolder = null;
		
		if(video_Queue != null)
			video_Queue.clear();
		
		if(audio_Queue != null)
			audio_Queue.clear();
	}

	/**
	 * Single consumer of live frames: show puts each buffer into its queue and the loop hands it
	 * to the live decoders of the current view mode.
	 */
	static class PreviewThread extends Thread {
		private boolean isRun = false;
		BlockingQueue<byte[]> video_data_Queue = new ArrayBlockingQueue<byte[]>(
				10000);

		PreviewThread() {
			setPriority(MAX_PRIORITY);
			video_data_Queue.clear();
		}

		/**
		 * Called from show's thread; put blocks when the queue of 10000 is full. setPriority acts
		 * on the preview thread, not on the caller.
		 */
		public void setDecodeData(byte[] data) {
			setPriority(MAX_PRIORITY);
			try {
				video_data_Queue.put(data);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		public boolean isRunning() {
			return isRun;
		}

		/**
		 * Clears the run flag and interrupts, then checks up to twice, 20 ms apart; it returns
		 * true when the thread ended in that time.
		 */
		public boolean Stop() {
			boolean stopped = true;
			int waitCount = 0;

			isRun = false;
			this.interrupt();

			while (waitCount < 2) {
				if (!isAlive()) {
					return stopped;
				}
				try {
					sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				waitCount++;
			}// while

			if (isAlive()) {
				try {
					this.stop();
					return stopped;
				} catch (Exception e) {
				}
			}// if
			stopped = false;
			return stopped;
		}

		@Override
		public void run() {
			super.run();

			isRun = true;

			while (isRun) {

				if (!video_data_Queue.isEmpty()) {
					byte[] tmp;
					try {
						tmp = video_data_Queue.take();
						
						// The mode is read for every frame, so a dual toggle takes effect on the
						// next frame; a decoder that is still null just misses the frame.
						if (dual.getDualView()) {
							
							if (vgaDecoder_l != null)
								vgaDecoder_l.setVideoData(tmp);

							if (vgaDecoder_r != null)
								vgaDecoder_r.setVideoData(tmp);
						} else {
						
							if (vgaDecoder != null) {								
								vgaDecoder.setVideoData(tmp);
							}
						}
		
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}

			}// while
		}// run

	}// PreviewThread

	/**
	 * Playback frame-order state for show: _pic is the value byte 6 must hold, and _drop stops
	 * queuing until the next SPS; onStart resets these.
	 */
	static boolean _drop = true;
	static int _pic = 0;
	static int _poc = 0;
	/**
	 * show sets it to 4 when an SPS matches the fixed byte pattern and to 0 otherwise; the player
	 * mode and gl_width are chosen from it.
	 */
	static int gl_int_resolution = 0;

	/**
	 * With Wi-Fi off it only alerts; otherwise it starts a scan and sets isScan, so the next
	 * scan-results broadcast is handled once.
	 */
	private void scan() {
		if (!wifiManager.isWifiEnabled()) {
			openAlertDialog(getString(R.string.device_scan_failure),
					getString(R.string.please_open_wifi));
		} else {
			wifiManager.startScan();
			isScan = true;
			openProgressDialog(getString(R.string.scan_wifi),
					getString(R.string.please_wait));
		}
	}// scan

	/**
	 * Formats seconds as HH:MM:SS with zero padding; for 3725 the hours are 01 with 125 left over,
	 * the minutes 02 with 5 left, giving "01:02:05". From 360000 seconds up the hours take three
	 * digits.
	 */
	private String intToDate(int second) {
		String hours = "00";
		String minute = "00";
		if (second >= 3600) {
			hours = String.format("%02d", second / 3600);
			second = second % 3600;
		}
		if (second >= 60) {
			minute = String.format("%02d", second / 60);
			second = second % 60;
		}

		return hours + ":" + minute + ":" + String.format("%02d", second);
	}// intToDate

	/**
	 * Entry point for each video buffer: it marks that data arrived, then queues and paces frames
	 * for the playback player, or passes them to the preview thread for live view. Any exception,
	 * such as a buffer too short to index, drops that buffer.
	 */
	public static void show(byte[] buffer, double timeStamp) {

		if (gl_isStopGetVideo)
			return;

		if (!isGetData) {
			// The lock is taken only when the flag is false, so later buffers skip it until the
			// check timer clears the flag.
			lock.lock();
			isGetData = true;
			lock.unlock();
		}

		try {

			// In playback, byte 4 is the NAL header byte after a four-byte start code; 0x41 and
			// 0x01 are non-IDR slices with nonzero and zero nal_ref_idc.
			if (isPlayback) {

				// H.264 SPS NAL unit
				if (buffer[4] == 0x67) {

					if (buffer[0] == 0x00 && buffer[1] == 0x00
							&& buffer[2] == 0x00 && buffer[3] == 0x01
							&& buffer[4] == 0x67 && buffer[5] == 0x64
							&& buffer[6] == 0x40 && buffer[7] == 0x29
							&& buffer[8] == (byte) 0xAC
							&& buffer[9] == (byte) 0x2C
							&& buffer[10] == (byte) 0xA8
							&& buffer[11] == (byte) 0x05
							&& buffer[12] == (byte) 0x00
							&& buffer[13] == (byte) 0x5B
							&& buffer[14] == (byte) 0x90) {

						gl_int_resolution = 4;
					} else {

						gl_int_resolution = 0;
					}

					// Each SPS restarts the order check: _pic expects 2, and queuing resumes.
					_pic = 2;
					_poc = 3;
					_drop = false;

				}
				else if (buffer[4] == 0x41) {
					// A 0x41 slice whose byte 6 differs from _pic stops queuing until the next
					// SPS; _pic then moves on by 2, so after an SPS byte 6 must read 2, then 4, 6
					// and so on.
					if (_pic != buffer[6]) {
						_drop = true;
					}// if

					_pic = _pic + 2;
				}
				else if (buffer[4] == 0x01) {
					// A 0x01 slice is skipped when byte 6 does not match the current _pic, and
					// _pic is not advanced.
					if (_pic != buffer[6]) {
						return;
					}
				}

				if (!_drop) {
					try {
						// Blocks the caller while the queue holds 10000 frames.
						video_Queue.put(buffer);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							if (pb_loading.getVisibility() == ProgressBar.INVISIBLE
									&& pb_loading.getVisibility() != ProgressBar.VISIBLE)
								pb_loading.setVisibility(ProgressBar.VISIBLE);
						}
					});

					// The player starts once 11 or more frames are queued, and only the first time
					// in a session; bVideoQueueFirst then blocks any repeat.
					if (video_Queue.size() > 10 && bVideoQueueFirst) {

						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if (pb_loading.getVisibility() != ProgressBar.GONE)
									pb_loading.setVisibility(ProgressBar.GONE);
							}
						});

						if (mPlayer == null) {
							
							if (gl_int_resolution == 4) {
								// The player renders onto sf_preview's surface; gl_width records
								// 1280 for resolution 4 and 1920 otherwise, for the labels.
								mPlayer = new RTSPPlayer(
										gl_surfaceHolder.getSurface(), 4, false);
								gl_width = 1280;

							} else {
								mPlayer = new RTSPPlayer(
										gl_surfaceHolder.getSurface(), 1, false);

								gl_width = 1920;
							}

						}// if end

						bVideoQueueFirst = false;

						if (t_video == null) {
							t_video = new Timer();

							TimerTask tTask1 = new TimerTask() {
								public void run() {

									if (video_Queue.isEmpty())
										return;
									
									// onStop may set mPlayer to null at any time, so this pass
									// reads it once.
									RTSPPlayer player = mPlayer;
									if (player == null)
										return;

									if (video_Queue.size() <= 0) {
										isVideoNeedSleep = true;
									} else if (video_Queue.size() > 10) {
										isVideoNeedSleep = false;
									}

									if (!isVideoNeedSleep) {
										try {
											if (!video_Queue.isEmpty()) {

												
												player.setVideoData(video_Queue.take());
												
											}
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}// run

							};
							// At a fixed 33 ms rate, about 30 ticks a second, each tick takes at
							// most one frame from the queue.
							t_video.scheduleAtFixedRate(tTask1, 0, 33);
						}// (t_video == null)

						openFpsTimer();
					}// (video_Queue.size() > 10 && bVideoQueueFirst)

				}
			} else {
				// Live: the first frame that finds the dual view's surfaces makes their VGA
				// decoders, then the preview thread hands every frame to them.
				if (gl_isfirstSetResolution) {
					if (dual.getDualView()) {
						if (gl_surfaceHolder_l != null && gl_surfaceHolder_r != null) {
							vgaDecoder_l = new RTSPPlayer(gl_surfaceHolder_l.getSurface(), 3, false);
							vgaDecoder_r = new RTSPPlayer(gl_surfaceHolder_r.getSurface(), 3, false);
							gl_isfirstSetResolution = false;
						}
					} else if (gl_surfaceHolder_single != null) {
						vgaDecoder = new RTSPPlayer(gl_surfaceHolder_single.getSurface(), 3, false);
						gl_isfirstSetResolution = false;
					}
				}

				// Built on the first live buffer and cleared in onStop, so each session gets a
				// fresh thread and queue.
				if (mPreviewThread == null) {
					mPreviewThread = new PreviewThread();
					mPreviewThread.start();
				}
				mPreviewThread.setDecodeData(buffer);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}// end of show

	/**
	 * Stays true until playback has built its player and feed timer; onStop sets it true again.
	 */
	static boolean bVideoQueueFirst = true;
	static boolean bAudioQueueFirst = true;

	/**
	 * Static and shared by show and startPlaybackPlayer; whichever runs first creates it, and
	 * onDestroy cancels it.
	 */
	static Timer t_video = null;
	static Timer t_audio = null;

	/**
	 * Same start-up as show's, but without waiting for 11 queued frames; it runs on the uiHandler
	 * looper when onAudioData sees the two-byte marker.
	 */
	private static void startPlaybackPlayer() {

		if (bVideoQueueFirst) {

			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (pb_loading.getVisibility() != ProgressBar.GONE)
						pb_loading.setVisibility(ProgressBar.GONE);
				}
			});

			if (mPlayer == null) {
				if (gl_int_resolution == 4) {
					mPlayer = new RTSPPlayer(gl_surfaceHolder.getSurface(), 4, false);
					gl_width = 1280;
				} else {
					mPlayer = new RTSPPlayer(gl_surfaceHolder.getSurface(), 1, false);

					gl_width = 1920;
				}

			}// if end

			bVideoQueueFirst = false;

			if (t_video == null) {
				t_video = new Timer();

				TimerTask tTask1 = new TimerTask() {
					public void run() {

						if (video_Queue.isEmpty())
							return;

						RTSPPlayer player = mPlayer;
						if (player == null)
							return;

						if (video_Queue.size() <= 0) {
							isVideoNeedSleep = true;
						} else if (video_Queue.size() > 10) {
							isVideoNeedSleep = false;
						}

						if (!isVideoNeedSleep) {
							try {
								// take does not block here, since the queue was checked non-empty
								// and this task is its only consumer.
								player.setVideoData(video_Queue.take());

							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}// !isVideoNeedSleep
					}// run

				};
				t_video.scheduleAtFixedRate(tTask1, 0, 33);
			}// (t_video == null)

			openFpsTimer();

		}// bVideoQueueFirst

		
	}// startPlaybackPlayer

	private static void writeToFile(byte[] data, String id, boolean isclose) {
		try {
			FileOutputStream out = new FileOutputStream("/sdcard/storefile1/file" + id + ".bin");

			out.write(data);
			if (isclose)
				out.close();
		} catch (FileNotFoundException e) {

		} catch (IOException e) {
		}
	}

	/**
	 * Inner, not static, so it can decode into the activity's tmpAudio buffer.
	 */
	class AudioThread extends Thread {
		private volatile boolean isAudioRun = false;
		/**
		 * Number of packets that must be queued before decoding; 0 while playing. With 30 it waits
		 * for 30 packets, drains the queue until empty, then waits for 30 again.
		 */
		int size = 0;
		int AUDIO_QUEUE_SIZE = 0;
		BlockingQueue<byte[]> audio_data_Queue = new ArrayBlockingQueue<byte[]>(10000);

		/**
		 * queueSize sets both the first threshold and the value it returns to each time the queue
		 * runs dry.
		 */
		public AudioThread(int queueSize) {
			isAudioRun = false;
			audio_data_Queue.clear();
			size = queueSize;
			AUDIO_QUEUE_SIZE = queueSize;
		}

		public boolean isAudioThreadRun() {
			return isAudioRun;
		}

		@Override
		public synchronized void start() {
			// set first: run() loops only while it is true
			isAudioRun = true;
			super.start();
		}

		@Override
		public void run() {
			super.run();

			while (isAudioRun) {

				// buffer AUDIO_QUEUE_SIZE packets before playing, again whenever the queue runs dry
				if (audio_data_Queue.size() >= size) {
					size = 0;

					if (!audio_data_Queue.isEmpty()) {

						try {

							// The queue was just seen non-empty and this thread is its only
							// consumer, so take does not wait.
							byte[] tmp = audio_data_Queue.take();

							if (tmp == null) {
								continue;
							}

							// prepend a 7-byte ADTS header
							int length = tmp.length;
							byte[] tmpAudio_new = new byte[length + 7];

							tmpAudio_new[0] = (byte) 0xFF;
							tmpAudio_new[1] = (byte) 0xF1;
							tmpAudio_new[2] = 0x68;
							tmpAudio_new[3] = 0x40;
							// The ADTS frame-length field counts the whole frame, the 7 header
							// bytes included. Example: length 300 gives 307, byte4 = 307>>3 = 38
							// and byte5 = (307&7)<<5 = 96.
							tmpAudio_new[4] = (byte) (((length + 7) & 0xFFFF) >> 3);
							tmpAudio_new[5] = (byte) ((((length + 7) & 0xFFFF) & 0x07) << 5);
							tmpAudio_new[6] = (byte) (0);

							System.arraycopy(tmp, 0, tmpAudio_new, 7, length);

							// The decoder writes PCM into tmpAudio and returns its length in
							// bytes; -1 means this packet produced nothing and is skipped.
							int audio_length = AacDecode.audioDecode(tmpAudio_new,
									length + 7, tmpAudio);

							if (audio_length == -1) {
								continue;
							}

							try {

								Log.d("Dana", "audio track length =" + audio_length);
								// In streaming mode write blocks until the track accepts the data,
								// so playback speed paces this loop.
								gl_audioTrack.write(tmpAudio, 0, audio_length);
							} catch (Exception e) {

							}// try-catch

						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}

					// The queue ran dry, so the threshold goes back up and the loop waits for a
					// full batch again.
					size = AUDIO_QUEUE_SIZE;
				}

			}// while
		}// run

		/**
		 * Called from onAudioData's thread; put blocks once 10000 packets are queued.
		 */
		public void putData(byte[] data) {
			try {
				audio_data_Queue.put(data);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * The flag is volatile, so the loop sees it at its next check; onStop then joins the
		 * thread.
		 */
		public void stopPlay() {
			isAudioRun = false;
		}
	}// class AudioThread

	/**
	 * Replaced by a new, unstarted thread on each onStart.
	 */
	static AudioThread gl_audioThread;
	/**
	 * Output buffer of 20000 bytes for one decoded packet's PCM.
	 */
	private byte[] tmpAudio = new byte[20000];

	/**
	 * A two-byte buffer is a marker, not audio; any other buffer is queued for AudioThread, which
	 * is started on the first packet of a session.
	 */
	public static void onAudioData(byte[] audioData, int timestamp) {

		if (audioData.length == 2) {
			// "SN" marker
			if (audioData[0] == 0x53 && audioData[1] == 0x4E) {
				// On the marker it hides the spinner and, if playback has not started yet, starts
				// the player on the UI looper.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (pb_loading.getVisibility() != ProgressBar.GONE)
							pb_loading.setVisibility(ProgressBar.GONE);

						if (bVideoQueueFirst)
							startPlaybackPlayer();
					}
				});

			}

		} else {

			// start sets the flag before the thread runs, so a later packet does not try to start
			// the same thread again.
			if (!gl_audioThread.isAudioThreadRun()) {
				gl_audioThread.start();
			}

			gl_audioThread.putData(audioData);

		}
	}

	/**
	 * Runs on mHandler's looper: a failed connection clears mIsConnection and shows a toast; the
	 * other two codes show or close the connecting dialog.
	 */
	private void ProcessResult(int iResult) {
		switch (iResult) {

		case MSG_PROGRAM_EXIT:
			mIsConnection = false;
			Toast.makeText(this, "RTSP Fail.", Toast.LENGTH_SHORT).show();
			break;
		case MSG_SHOW_CONNECT_DIALOG:
			openProgressDialog(getString(R.string.connecting),
					getString(R.string.please_wait));
			break;
		case MSG_DISMISS_CONNECT_DIALOG:
			closeProgressDialog();
			break;
		default:
			break;
		}
	}// ProcessResult

	private void init(int ori_config) {

		pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
		preview_title = findViewById(R.id.preview_title);

		img_retry_btn = (ImageView) findViewById(R.id.img_retry_btn);
		title_text = (TextView) findViewById(R.id.title_text);

		try {
			// The title shows the playback file name; in live mode the extra is missing and the
			// text is empty.
			title_text.setText(getIntent().getStringExtra(
					"playbackFile"));
		} catch (Exception e) {
			title_text.setText("");
		}

		record_status = (ImageView) findViewById(R.id.record_status);

		device_snapshot = (ImageView) findViewById(R.id.device_snapshot);
		device_snapshot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A snapshot is sent only when the socket is up; the result comes back as
				// BROADCAST_TAKE_PICTURE.
				if (service != null
						&& ((MessageService) service).isSocketAlive()) {
					Thread t = new Thread() {
						public void run() {
							((MessageService) service).send(cmd.TakePicture()
									.toString());
						}
					};
					t.start();
				}
			}
		});

		// Blink effect for the recording icon: alpha from 0.1 to 1.0 over one second, repeated
		// forever.
		alphaAnimation.setDuration(1000);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		record_status.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for the opposite of the current state; isRecordOn changes only when
				// BROADCAST_SET_RECORD_STATUS reports success.
				final int i = isRecordOn ? 0 : 1;
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						((MessageService) service).send(cmd.SetRecordStatus(i)
								.toString());
					}
				});
				t.start();
			}
		});

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		title_icon = (ImageView) findViewById(R.id.title_icon);	
		mMainLayout = (RelativeLayout) findViewById(R.id.layout_preview);

		sf_preview = (SurfaceView) findViewById(R.id.sf_preview);
		
		
		dual = (DualView) findViewById(R.id.dual);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		dual.setDualView(dualState);
		// Each dual image is half the display width minus half the seek range, at 16:9.
		dual.setImageSize(dm.widthPixels/2-SEEKBAR_MAX_VALUE/2, (dm.widthPixels/2-SEEKBAR_MAX_VALUE/2)/16*9);
		dual.setPaddingLeft(SEEKBAR_MAX_VALUE/2);
		
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setMax(SEEKBAR_MAX_VALUE);
		seekBar.setProgress(0);
		seekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					
					// On release the middle gap equals the progress and the left padding takes
					// half of what is left; at progress 100 the gap is 100 and the left padding
					// (250-100)/2 = 75.
					dual.setPaddingMiddle(seekBar.getProgress());
					dual.setPaddingLeft((SEEKBAR_MAX_VALUE-seekBar.getProgress())/2);					
					break;
				}
				// Returning false lets the seek bar still handle the touch and move its thumb.
				return false;
			}
		});
	
		final Button btn_dual = (Button)findViewById(R.id.btn_dual);
		if(dualState)
			btn_dual.setBackgroundResource(R.drawable.ic_single);
		else
			btn_dual.setBackgroundResource(R.drawable.ic_dual);
			
		// Live mode always starts in single view with no decoders, so show builds the single
		// decoder on the first frame.
		if(!isPlayback)
		{
			vgaDecoder = null;
			vgaDecoder_l = null;
			vgaDecoder_r = null;
			dualState = false;
			dual.setDualView(dualState);
			gl_isfirstSetResolution = true;
		}
		
		btn_dual.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View arg0) {
							
						// The first click passes because preTimeMillis starts at 0; a toggle
						// clears the decoders and the flag, so show builds decoders for the new
						// surfaces.
						if(System.currentTimeMillis()-preTimeMillis > 12000){													

							vgaDecoder = null;
							vgaDecoder_l = null;
							vgaDecoder_r = null;
							dualState = !dualState;							
							if(dualState)
								btn_dual.setBackgroundResource(R.drawable.ic_single);
							else
								btn_dual.setBackgroundResource(R.drawable.ic_dual);
							dual.setDualView(dualState);
							gl_isfirstSetResolution = true;
							preTimeMillis = System.currentTimeMillis();
					
						}// > 12s
						else{
							// Shows the seconds left as a float; a click 4.5 s after the last
							// toggle shows (12000-4500)/1000 = 7.5 seconds.
							Toast.makeText(RTSPClient2.this, getString(R.string.need_wait)+"("+(12000-(System.currentTimeMillis()-preTimeMillis))/1000f + " seconds)", Toast.LENGTH_SHORT).show();
						}
					}// onClick				
				});

		dual.getViewSingle().getHolder().addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				// The holder is kept only once the surface has a size, and cleared when the
				// surface is destroyed; show checks it for null before building a decoder.
				gl_surfaceHolder_single = holder;
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				gl_surfaceHolder_single = null;
			}
			
		    });	
		
		dual.getViewLeft().getHolder().addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				gl_surfaceHolder_l = holder;
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				gl_surfaceHolder_l = null;
			}
			
		    });
		
		dual.getViewRight().getHolder().addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				gl_surfaceHolder_r = holder;	
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				gl_surfaceHolder_r = null;
			}
			
		    });
		
		
		// This activity's own surfaceChanged and surfaceDestroyed maintain gl_surfaceHolder for
		// sf_preview.
		sf_preview.getHolder().addCallback(this);
		// sf_preview starts full width at 16:9, centred; onConfigurationChanged resizes it on
		// rotation.
		final RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
				mDisplayWidth, mDisplayWidth * 9 / 16);

		para.addRule(RelativeLayout.CENTER_IN_PARENT);
		sf_preview.setLayoutParams(para);

		resolution_text = (TextView) findViewById(R.id.resolution_text);

		fps_text = (TextView) findViewById(R.id.fps_text);

		fps_text.setText(getString(R.string.fps));

		sf_preview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the preview shows or hides the control bars, but only in landscape.
				barDisplay();

			}// onClick

		});// setOnClickListener

		img_retry_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gl_deviceSsid = prefs.getString("DEVICE_SSID", "");
				gl_deviceSsid = gl_deviceSsid.replace("\"", "");

				gl_connectedSsid = wifiManager.getConnectionInfo().getSSID();
				gl_connectedSsid = gl_connectedSsid.replace("\"", "");

				// Retry: playback resends its file request; live scans when the phone is on
				// another SSID or Wi-Fi is down, else reconnects the service and leaves the stream
				// request to the socket-connect broadcast.
				if (isPlayback) {
					Thread t = new Thread() {
						public void run() {
							boolean ret = ((MessageService) service).send(cmd
									.StreamVideo(playbackFile, 0, gl_playbackType).toString());
							if (ret == false) {
								runOnUiThread(new Runnable() {
									public void run() {
										closeProgressDialog();
										Toast.makeText(RTSPClient2.this,
												getString(R.string.send_command_fail),
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					};
					t.start();
				} else {
					if (!gl_connectedSsid.equals(gl_deviceSsid)) {
						scan();
					} else {
						ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
						NetworkInfo mWifi = connManager
								.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						if (!mWifi.isConnected()) {
							scan();
						} else {

							((MessageService) service).reconnect();
							gl_isFirstStartActivity = true;

						}
					}
				}
			}// onClick
		});// setOnClickListener

		mIsConnection = false;
		battery_status = (ImageView) findViewById(R.id.battery_status);

		top_layout = (RelativeLayout) findViewById(R.id.top_layout);
		bot_layout = (LinearLayout) findViewById(R.id.bot_layout);

		// Consumes every touch on the bars, so a tap there does not reach sf_preview's click
		// handler beneath.
		top_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true; // 此方法返回true,下面的View将不能获取焦点
			}
		});
		bot_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true; // 此方法返回true,下面的View将不能获取焦点
			}
		});

		camera_settings = (ImageView) findViewById(R.id.camera_settings);
		camera_settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		device_record_file = (ImageView) findViewById(R.id.device_record_file);
		device_record_file.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		phone_record_file = (ImageView) findViewById(R.id.phone_record_file);
		phone_record_file.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

	}// init end

}// end of class
