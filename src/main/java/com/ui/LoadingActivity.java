/*
 * Shows a short loading screen chosen by the "from" intent extra and keeps the screen awake while
 * it is visible. For "Player" it opens PlayerActivity after 700 ms, passes on the "playFile"
 * extra, and finishes. For any other value it shows the general loading layout and just finishes
 * after 900 ms. The wake lock is taken in onStart and dropped in onStop, and pending delayed work
 * is cleared in onDestroy.
 */
package com.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.TextView;

import com.android.player.PlayerActivity;
import com.beldevik.zhupaidvr.R;

public class LoadingActivity extends Activity {
    
    Handler h;   
    private PowerManager.WakeLock mWakeLock;

    
    private void acquireWakeLock() {
	    if (mWakeLock == null) {
	        PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	        // FULL_WAKE_LOCK keeps the screen on at full brightness; the null check stops a second
	        // onStart from taking another lock.
	        mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());
	        mWakeLock.acquire();   
	        Log.d("Allen", "Lock acquireWakeLock 0000");
	    }	    	    
	}

	private void releaseWakeLock() {
	    if (mWakeLock != null && mWakeLock.isHeld()) {
	    	Log.d("Allen", "Lock releaseWakeLock 111");
	        mWakeLock.release();
	        // Clearing the field lets the next onStart create and acquire a fresh lock.
	        mWakeLock = null;	      	        
	    }	        
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		releaseWakeLock();
	}
    
	@Override
	protected void onStart() {
		super.onStart();
		acquireWakeLock();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// h is set in both branches of onCreate, so it exists here.
		h.removeCallbacksAndMessages(null);
	}
    
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);            
        
        String strType = getIntent().getStringExtra("from");
        // The extra must be present, since it is compared without a null check.
        if(strType.equals("Player")){
        	setContentView(R.layout.activity_loading_player);        	
        	h = new Handler();
            // onDestroy removes the runnable, so a splash left with back opens no player.
            h.postDelayed(new Runnable(){
                @Override
                public void run() {                    
                	Intent i = new Intent(LoadingActivity.this, PlayerActivity.class);
                	i.putExtra("playFile", getIntent().getStringExtra("playFile"));
                	
                	startActivity(i);
                	finish();                	 
                }}, 700);        	
        }
        else{
        	setContentView(R.layout.activity_loading);
        	//show screen txt
        	if(strType.equals("RTSP2")){
	        
	        	TextView txt_switch_resolution = (TextView)findViewById(R.id.txt_switch_resolution);
	        	txt_switch_resolution.setText(R.string.connecting);
        	}
        	
        	if(strType.equals("RETRY")){        	
	       	 
	        	TextView txt_switch_resolution = (TextView)findViewById(R.id.txt_switch_resolution);
	        	txt_switch_resolution.setText(R.string.connecting);
	        } 
        	h = new Handler();
            h.postDelayed(new Runnable(){
                @Override
                public void run() {
                	finish();                	 
                }}, 900);
        }    
    }
}
