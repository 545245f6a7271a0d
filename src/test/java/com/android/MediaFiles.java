package com.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import android.os.Looper;

import com.beldevik.zhupaidvr.DeviceRule;

/** The media script's clip, a bounded wait and a command runner. */
public final class MediaFiles {
	public static final String CLIP = "2024_01_02_03_04_05.avi";

	/** The media script's recording CLIP in record/. */
	public static File clip() throws Exception {
		return DeviceRule.media().resolve("record").resolve(CLIP).toFile();
	}

	/** Runs a command and returns its output; it must succeed within 60 s. */
	public static String run(String... command) throws Exception {
		// Errors go to the test's own output and are not part of the result.
		Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Output is read before waiting, so a full pipe cannot stall the process. The 60 s only
		// start once the output is closed.
		byte[] out = p.getInputStream().readAllBytes();
		if (!p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) {
			p.destroyForcibly();
			// fail throws, so exitValue is never read for a killed process.
			fail("timed out: " + String.join(" ", command));
		}
		assertEquals(String.join(" ", command), 0, p.exitValue());
		return new String(out, StandardCharsets.UTF_8);
	}

	/** Runs the main looper in real time until the condition holds, for at most 10 s. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// nanoTime is not moved by clock changes.
		long end = System.nanoTime() + 10_000_000_000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				fail("timed out waiting for " + what);
			}
			// The real sleep lets background threads progress. idleFor runs main-looper tasks due
			// in the next 5 ms, such as broadcasts and toasts.
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		}
	}

	private MediaFiles() {
	}
}
