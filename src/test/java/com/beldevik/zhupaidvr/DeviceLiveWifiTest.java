/*
 * Checks that, when the camera link is down, the live-view screen joins the camera's Wi-Fi and
 * reconnects. The test stores SSID, password and auth type in preferences, closes the
 * DeviceStandIn so MessageService's socket drops, and then plays the phone's Wi-Fi through the
 * WifiManager and ConnectivityManager shadows. Scan results are set before their broadcast, and a
 * new DeviceStandIn is started before the connectivity broadcast so that the reconnect has
 * something to reach.
 */
package com.beldevik.zhupaidvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import com.bravador.RTSPClient2;
import com.dash.Const;

import standin.DeviceStandIn;

/** The live view's Wi-Fi path, the host's Wi-Fi played by the test. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLiveWifiTest {
	@Rule
	public DeviceRule dev = new DeviceRule();

	@Test
	public void offTheCameraNetworkItScansJoinsTheStoredSsidAndReconnects() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(dev.app).edit().putString("DEVICE_SSID", "HDcam_0001")
				.putString("DEVICE_PWD", "12345678").putInt("DEVICE_AUTHTYPE", 2).commit();
		WifiManager wifi = (WifiManager) dev.app.getSystemService(Context.WIFI_SERVICE);
		// out of the camera's reach
		dev.device.close();
		dev.waitFor("the link down", () -> !dev.service.isSocketAlive());

		dev.open(RTSPClient2.class);
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("HDcam_0001", "00:11:22:33:44:55", "[WPA2-PSK]", -50, 2437)));
		dev.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// The join shows as getLastEnabledNetwork once the screen enables a configured network.
		dev.waitFor("the join", () -> shadowOf(wifi).getLastEnabledNetwork() != null);
		WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
		// WifiConfiguration expects the SSID and key in double quotes, so the stored values come
		// back quoted.
		assertEquals("\"HDcam_0001\"", joined.SSID);
		assertEquals("\"12345678\"", joined.preSharedKey);
		// The link stays down until a device listens again.
		assertFalse(dev.service.isSocketAlive());

		// Uses the same card folder and port as the closed one.
		dev.device = new DeviceStandIn(dev.storage, Const.DEVICE_PORT);
		dev.device.start();
		// The connection info names the camera's SSID, and the Wi-Fi network reports connected
		// before the broadcast is sent.
		WifiInfo on = ShadowWifiInfo.newInstance();
		shadowOf(on).setSSID("HDcam_0001");
		shadowOf(wifi).setConnectionInfo(on);
		ConnectivityManager cm = (ConnectivityManager) dev.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		dev.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		dev.waitFor("the link back", () -> dev.service.isSocketAlive());
	}
}
