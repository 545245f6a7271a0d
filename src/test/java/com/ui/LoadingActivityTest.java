package com.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The loading screen shown while anything but the player is being opened. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

	@Test
	public void anyOtherCallerThanThePlayerGetsAScreenThatClosesItselfAndOpensNothing() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class).putExtra("from", "RTSP2");
		LoadingActivity a = Robolectric.buildActivity(LoadingActivity.class, i).setup().get();
		assertFalse(a.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
