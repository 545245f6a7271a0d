/*
 * Runs the home screen. Five pairs of buttons each open one screen: live preview, settings, SD
 * card, mobile and help. Both buttons of a pair dim together while pressed. onCreate binds
 * MessageService and registers for the "broadcast_socket_connect" broadcast. When the service
 * connects and the stored auto-sync switch is on, a separate thread sends the current time. Each
 * connect broadcast starts a status thread, unless one is alive, that polls the socket and sends
 * heartbeats while isBinded is true. onDestroy unbinds, which ends that loop, then waits briefly
 * for the thread and disconnects Wi-Fi. isBinded, service and heartbeat_count are shared between
 * the main thread and the worker threads.
 */
package com.beldevik.zhupaidvr;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.device.DeviceCommand;
import com.beldevik.Public.Public;
import com.beldevik.Public.Settings;
import com.network.WifiAdmin;
import com.bravador.RTSPClient2;
import com.service.MessageService;

public class MainActivity extends Activity {
	
	// Buttons
	public Button btn_preview;
	public Button btn_preview_2;
	public Button btn_settings;
	public Button btn_settings_2;
	public Button btn_sdcard;
	public Button btn_sdcard_2;
	public Button btn_mobile;
	public Button btn_mobile_2;
	public Button btn_help;
	public Button btn_help_2;
	
	public TextView lbl_version;
	
	private Thread t_connect;
	/**
	 * Null until onServiceConnected, and cast to MessageService at each use.
	 */
	private Service service;
	private WifiAdmin wifiAdmin;
	/**
	 * Written by the connection callbacks and doUnbind on the main thread, and read as the loop
	 * condition of the status thread.
	 */
	private boolean isBinded = false;
	/**
	 * One command builder shared by the time-sync thread and the heartbeat sends.
	 */
	DeviceCommand cmd = new DeviceCommand();
	/**
	 * A connect broadcast starts the status thread, kept in t_connect, unless it is still running.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("broadcast_socket_connect")) {
				getConnectStatus();
			}
		}
	};
		
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			isBinded = true;			
			service = ((MessageService.ServiceBinder) binder).getService();
			
			// The stored switch defaults to true, so a fresh install syncs. Every connection or
			// reconnection sends one time-sync command built from Public's current date, time and
			// time zone, on its own thread.
			if (Settings.get_auto_sync_time(MainActivity.this)){
				
				Thread t = new Thread(){
					@Override
					public void run() {
						((MessageService) service).send(cmd.SyncTime(
								Public.get_year(), Public.get_month(), Public.get_day(),
								Public.get_hour(), Public.get_minute(), Public.get_second(),
								Public.getTimeZone()).toString());
					}
				};
				
				t.start();
			}
		}
		
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the flag ends the status thread at its next loop check.
			isBinded = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.main);
		 
		Public.initState(this);
		
		btn_preview = (Button) findViewById(R.id.btn_preview);
		btn_preview_2 = (Button) findViewById(R.id.btn_preview_2);
		btn_settings = (Button) findViewById(R.id.btn_settings);
		btn_settings_2 = (Button) findViewById(R.id.btn_settings_2);
		btn_sdcard = (Button) findViewById(R.id.btn_sdcard);
		btn_sdcard_2 = (Button) findViewById(R.id.btn_sdcard_2);
		btn_mobile = (Button) findViewById(R.id.btn_mobile);
		btn_mobile_2 = (Button) findViewById(R.id.btn_mobile_2);
		btn_help = (Button) findViewById(R.id.btn_help);
		btn_help_2 = (Button) findViewById(R.id.btn_help_2);
		
		View.OnClickListener click_preview =  new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, RTSPClient2.class);
				// Opens the stream player with a fixed stream location and is_software_codec set
				// to false.
				intent.putExtra("item_location", "rtsp://192.168.99.1/media/stream2");
				intent.putExtra("is_software_codec", false);
				startActivity(intent);
				// Zero animation resources turn off the transition between screens, which each of
				// the five click handlers does.
				overridePendingTransition(0, 0);
			}
		};
		btn_preview.setOnClickListener(click_preview);
		btn_preview_2.setOnClickListener(click_preview);
		
		View.OnClickListener click_settings =  new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}			
		};
		btn_settings.setOnClickListener(click_settings);
		btn_settings_2.setOnClickListener(click_settings);
		
		View.OnClickListener click_sdcard =  new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, SDCardActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}			
		};
		btn_sdcard.setOnClickListener(click_sdcard);
		btn_sdcard_2.setOnClickListener(click_sdcard);
		
		View.OnClickListener click_mobile =  new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, MobileActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}			
		};
		btn_mobile.setOnClickListener(click_mobile);
		btn_mobile_2.setOnClickListener(click_mobile);
		
		View.OnClickListener click_help =  new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, HelpActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			}			
		};
		btn_help.setOnClickListener(click_help);
		btn_help_2.setOnClickListener(click_help);
		
		View.OnTouchListener touch = new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On press, both buttons of the touched pair are dimmed to half alpha. Returning
				// false leaves the event to the button, so the click listener still fires.
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					if (v == btn_preview || v == btn_preview_2){
						btn_preview.setAlpha(0.5f);						
						btn_preview_2.setAlpha(0.5f);
					}
					else if (v == btn_settings || v == btn_settings_2){
						btn_settings.setAlpha(0.5f);
						btn_settings_2.setAlpha(0.5f);
					}
					else if (v == btn_sdcard || v == btn_sdcard_2){
						btn_sdcard.setAlpha(0.5f);
						btn_sdcard_2.setAlpha(0.5f);
					}
					else if (v == btn_mobile || v == btn_mobile_2){
						btn_mobile.setAlpha(0.5f);
						btn_mobile_2.setAlpha(0.5f);
					}
					else if (v == btn_help || v == btn_help_2){
						btn_help.setAlpha(0.5f);
						btn_help_2.setAlpha(0.5f);
					}					
				}else if (event.getAction() == MotionEvent.ACTION_CANCEL ||
						 event.getAction() == MotionEvent.ACTION_UP){
					// Release or cancel restores all ten buttons, not only the touched pair.
					reset_button();
				}
				return false;
			}
		};
		btn_preview.setOnTouchListener(touch);
		btn_preview_2.setOnTouchListener(touch);
		btn_settings.setOnTouchListener(touch);
		btn_settings_2.setOnTouchListener(touch);
		btn_sdcard.setOnTouchListener(touch);
		btn_sdcard_2.setOnTouchListener(touch);
		btn_mobile.setOnTouchListener(touch);
		btn_mobile_2.setOnTouchListener(touch);
		btn_help.setOnTouchListener(touch);
		btn_help_2.setOnTouchListener(touch);
		
		lbl_version = (TextView)findViewById(R.id.lbl_version);
		
		lbl_version.setText(String.format("- ver: %s -", Public.getAppVersionName(this)));
		// Sets every button to full alpha before any touch happens.
		this.reset_button();
		wifiAdmin = new WifiAdmin(this);
		// bindService connects asynchronously. A connect broadcast arriving before
		// onServiceConnected starts a status thread that ends at once, because isBinded is still
		// false.
		doBind();
		registerReceiver(receiver, new IntentFilter("broadcast_socket_connect"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinding first clears isBinded, so the status thread leaves its loop once the interrupt
		// from WaitForThreadStop cuts its sleep short.
		doUnbind();
		if (t_connect != null) {
			WaitForThreadStop(t_connect);
			t_connect = null;
		}
		unregisterReceiver(receiver);
		wifiAdmin.disconnectWifi();
	}
		
	public void reset_button(){
		
		btn_preview.setAlpha(1.0f);
		btn_settings.setAlpha(1.0f);
		btn_sdcard.setAlpha(1.0f);
		btn_mobile.setAlpha(1.0f);
		btn_help.setAlpha(1.0f);
		
		btn_preview_2.setAlpha(1.0f);
		btn_settings_2.setAlpha(1.0f);
		btn_sdcard_2.setAlpha(1.0f);
		btn_mobile_2.setAlpha(1.0f);
		btn_help_2.setAlpha(1.0f);
	}
	
	private void doBind() {
		Intent intent = new Intent();
		intent.setClass(this, MessageService.class);
		this.bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	private void doUnbind() {
		// The binding lasts from bindService to here, also before the connection is made or after
		// a disconnect, while isBinded only tells the status thread that the service is connected.
		this.unbindService(conn);
		isBinded = false;
	}

	/**
	 * Interrupts t, then checks up to twice, 20 ms apart, returning true as soon as the thread has
	 * ended. The status thread catches the interrupt inside its sleep and goes back to its
	 * isBinded check. onDestroy ignores the result.
	 */
	private boolean WaitForThreadStop(Thread t) {
		boolean ret = true;	
		if (t != null) {
			t.interrupt();
			for (int i = 0; i < 2; ++i) { // 最多等40ms
				if (!t.isAlive()) return true;
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}	
			}						
			if (t.isAlive()) {
				try {
					t.stop();
					return true;
				}
				catch (Exception e) {
				}					
			}
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Kept as a field, so a new status thread carries on the count where the previous one stopped.
	 */
	int heartbeat_count = 0;
	private void getConnectStatus() {
		// Only one status thread runs at a time, and repeated connect broadcasts are ignored while
		// it is alive.
		if (t_connect != null && t_connect.isAlive()) {
			return;
		}
		t_connect = new Thread() {
			@Override
			public void run() {
				while (isBinded) {
					boolean ret = ((MessageService) service).isSocketAlive();
					if (ret) {					
						// While the socket is up it sleeps 500 ms per pass and sends a heartbeat
						// every 40 passes, about 20 seconds. When the socket is down it polls
						// every 50 ms and keeps the count.
						if (heartbeat_count == 40){
							((MessageService) service).send(cmd.getHeartBeatByte().toString());
							// The count goes back to 0 only after a heartbeat, so the next one
							// again needs 40 passes of 500 ms.
							heartbeat_count = 0;
						}						
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}												
						heartbeat_count++;
					}
					else{
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}	
					}
				}
			}
		};
		t_connect.start();
	}
}
