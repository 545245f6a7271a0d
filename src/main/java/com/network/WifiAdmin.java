package com.network;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Joins and leaves the device's Wi-Fi network.
 */
public class WifiAdmin {
	private WifiManager mWifiManager;
	/**
	 * -1 means this object has no added network; WifiManager.addNetwork also returns -1 on
	 * failure.
	 */
	private int mNetId = -1;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	// type 1 is an open network, any other a WPA one.
	public WifiConfiguration CreateWifiInfo(String ssid, String password, int type) {
		WifiConfiguration config = new WifiConfiguration();
		// Android wants a plain-text SSID and key in double quotes; without them they are read as
		// hex.
		config.SSID = "\"" + ssid + "\"";
		if (type == 1) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		return config;
	}

	// Adds the network and joins it.
	public boolean addNetwork(WifiConfiguration config) {
		mNetId = mWifiManager.addNetwork(config);
		// The short-circuit skips enabling after a failed add. true disables the other networks so
		// this one is joined.
		return mNetId != -1 && mWifiManager.enableNetwork(mNetId, true);
	}

	public void disconnectWifi() {
		// Only the network added by this object is disabled. Its id stays set when enabling
		// failed, so it is still removed here.
		if (mNetId != -1) {
			mWifiManager.disableNetwork(mNetId);
			mWifiManager.disconnect();
			mNetId = -1;
		}
	}
}
