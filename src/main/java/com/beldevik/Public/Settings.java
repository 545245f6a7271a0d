/*
 * Reads and writes the automatic time-sync switch as a boolean in the private SharedPreferences
 * file PREFS_NAME. When nothing has been stored yet, the getter returns true.
 */
package com.beldevik.Public;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Settings {	
	public final static String PREFS_NAME = "PREFS_NAME";
	public final static String SETTING_AUTO_SYNC_TIME = "SETTING_AUTO_SYNC_TIME";
	
		
	public static boolean get_auto_sync_time(Context context){
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);			
		boolean b_auto_sync = settings.getBoolean(SETTING_AUTO_SYNC_TIME, true); // 默认为自动同步时间
		return b_auto_sync;
	}
	
	public static void set_auto_sync_time(Context context, boolean auto_sync){
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);		
		SharedPreferences.Editor editor = settings.edit();			
		editor.putBoolean(SETTING_AUTO_SYNC_TIME, auto_sync);  
		// commit writes synchronously and reports success as a boolean, which is ignored here.
		editor.commit();  		
	}

}
