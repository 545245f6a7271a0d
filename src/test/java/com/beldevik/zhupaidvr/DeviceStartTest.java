/*
 * Opens MainActivity twice through DeviceRule, first with the auto-sync preference off and then
 * with it on, and checks the device clock each time. In between, repeated connect broadcasts must
 * leave only one polling thread.
 */
package com.beldevik.zhupaidvr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.beldevik.Public.Settings;

/** The main screen at start: the link comes up and the phone's clock goes to the device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStartTest {
	@Rule
	public DeviceRule dev = new DeviceRule();

	@Test
	public void mainScreenConnectsAndSyncsTheDeviceClockOnlyWithAutoSyncOn() {
		Settings.set_auto_sync_time(dev.app, false);
		dev.open(MainActivity.class);
		dev.waitFor("the link", () -> dev.service.isSocketAlive());
		dev.run(500);
		// With auto-sync off, the device clock keeps its 2020 year even after dev.run(500).
		assertEquals("nothing was sent", 2020, dev.device.clock().getYear());
		for (int i = 0; i < 3; i++) {
			dev.app.sendBroadcast(new Intent("broadcast_socket_connect"));
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Three connect broadcasts may start only one thread whose class is nested in
		// MainActivity, counted over every live thread.
		assertEquals("one thread polls the link", 1, Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getEnclosingClass() == MainActivity.class).count());

		Settings.set_auto_sync_time(dev.app, true);
		dev.open(MainActivity.class);
		dev.waitFor("the device clock to follow the phone", dev::deviceClockIsNow);
	}
}
