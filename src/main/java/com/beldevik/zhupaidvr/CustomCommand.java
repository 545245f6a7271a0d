/*
 * Builds the JSON request objects for device commands. Each object has a "type" string taken from
 * the constants, and set requests also carry a "filename" or an integer "value". If a put throws
 * JSONException, the stack trace is printed and the partly filled object is still returned.
 */
package com.beldevik.zhupaidvr;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomCommand {
	/**
	 * These strings are sent as the "type" field, so they must match what the device expects.
	 */
	public static final String SET_LOCK_FILE = "setfilelock";
	public static final String SET_UNLOCK_FILE = "setfileunlock";
	public static final String SET_PARKING_MODE = "set_parking_mode";
	public static final String GET_PARKING_MODE = "get_parking_mode";
	public static final String SET_GSENSOR = "set_g_sensor";
	public static final String GET_GSENSOR = "get_g_sensor";
	
	public static JSONObject SetLockFile(String filename){
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", SET_LOCK_FILE);
			obj.put("filename", filename);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj;
	}
	
	public static JSONObject SetUnlockFile(String filename){
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", SET_UNLOCK_FILE);
			obj.put("filename", filename);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj;
	}
	
	// on: 1, off:0
	public static JSONObject SetParkingMode(int on){
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", SET_PARKING_MODE);
			obj.put("value", on);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return obj;
	}
	
	//ret: 1:on 0:off
	public static JSONObject GetParkingMode(){
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", GET_PARKING_MODE);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return obj;
	}
	
	// value：0:off, 1: low sensitive, 2：medium sensitive, 3：high sensitive
	public static JSONObject SetGSensor(int value){
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", SET_GSENSOR);
			obj.put("value", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return obj;
	}
	
	// ret：0:off, 1: low sensitive, 2：medium sensitive, 3：high sensitive
	public static JSONObject GetGSensor(){
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", GET_GSENSOR);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return obj;
	}
}
