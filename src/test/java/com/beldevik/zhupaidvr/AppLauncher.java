package com.beldevik.zhupaidvr;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command, not part of the test run: the device stand-in on 127.0.0.1, then
 * MainActivity launched as a phone would, kept running for -Dlaunch.seconds (default 60) with the
 * app's log on the console.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Rule public DeviceRule dev = new DeviceRule();

	@Test
	public void launch() throws InterruptedException {
		ShadowLog.stream = System.out;
		dev.open(MainActivity.class);
		// Integer.getInteger reads the system property launch.seconds, or 60 if it is unset or not
		// a number.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("launch.seconds", 60);
		while (System.currentTimeMillis() < end) {
			// Looper steps and real sleeps alternate, so both main-thread posts and background
			// threads move on.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}
}
