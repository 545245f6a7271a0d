/*
 * Per-test fixture. before() copies the shared card image into a new temp folder, clears the
 * phone's download folder, points the address setting at loopback, starts a DeviceStandIn on that
 * folder, and creates a MessageService whose binder answers bindService. after() closes the
 * screens, the service, the device and the card copy, in that order. Tests open screens through
 * open, which also delivers queued startService intents to the same service, and move time with
 * waitFor, which alternates real sleeps with main-looper idling so that background threads and
 * posted work both advance. Static helpers search shown dialogs for text and read or delete files.
 */
package com.beldevik.zhupaidvr;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import com.dash.Const;
import com.service.MessageService;

import standin.DeviceStandIn;

/**
 * A device stand-in on 127.0.0.1 with a fresh SD card made by stubs/device/make_media.sh, the
 * app's address setting pointed at it, and MessageService behind the screens' bindService.
 */
public class DeviceRule extends ExternalResource {
	/**
	 * Generated once per JVM and shared by every test; the synchronized media() guards the first
	 * build.
	 */
	private static Path media;

	public Application app;
	public File storage;
	public DeviceStandIn device;
	public MessageService service;
	private ServiceController<MessageService> serviceController;
	private final List<ActivityController<?>> screens = new ArrayList<>();

	/** A card's worth of recordings and photos, made once by stubs/device/make_media.sh. */
	public static synchronized Path media() throws Exception {
		if (media == null) {
			Path dir = Files.createTempDirectory("media");
			// The script path is relative, so it runs from the working directory. A non-zero exit
			// fails the test.
			Process p = new ProcessBuilder("sh", "stubs/device/make_media.sh", dir.toString()).inheritIO().start();
			if (p.waitFor() != 0) {
				fail("make_media.sh failed");
			}
			// Deletes the generated folder only when the JVM exits, since later tests reuse it.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(dir.toFile())));
			media = dir;
		}
		return media;
	}

	@Override
	protected void before() throws Exception {
		storage = Files.createTempDirectory("sdcard").toFile();
		// The walk yields each directory before its contents, so Files.copy creates every folder
		// before its files are copied. The first entry is the media root itself, which resolves to
		// storage, already exists and is skipped.
		try (Stream<Path> s = Files.walk(media())) {
			for (Path f : (Iterable<Path>) s::iterator) {
				Path to = storage.toPath().resolve(media().relativize(f).toString());
				if (!Files.exists(to)) {
					Files.copy(f, to);
				}
			}
		}
		delete(new File(Const.download_path));
		app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Const.DEVICE_IP, "127.0.0.1").commit();
		device = new DeviceStandIn(storage, Const.DEVICE_PORT);
		device.start();
		serviceController = Robolectric.buildService(MessageService.class).create();
		service = serviceController.get();
		Intent bind = new Intent(app, MessageService.class);
		// Any screen that binds MessageService gets this one service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessageService.class), service.onBind(bind));
	}

	@Override
	protected void after() {
		// Screens close first, while the service they are bound to still exists.
		closeScreens();
		serviceController.destroy();
		device.close();
		delete(storage);
	}

	/** Closes the screens opened so far. */
	public void closeScreens() {
		for (ActivityController<?> c : screens) {
			try {
				// A screen that is already destroyed throws here. Catching the exception lets the
				// rest close, and clearing the list afterwards keeps after() from repeating the
				// work.
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		screens.clear();
	}

	/** Opens a screen as the phone would and keeps it to close after the test. */
	public <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		screens.add(c);
		Intent start;
		// Robolectric only records startService calls. Each recorded intent is delivered to the
		// same service as onStartCommand with startId 0.
		while ((start = shadowOf(app).getNextStartedService()) != null) {
			serviceController.withIntent(start).startCommand(0, 0);
		}
		return c.get();
	}

	public <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent(app, screen));
	}

	/** Runs the main looper, its clock going ten times real time, until the condition holds. */
	public void waitFor(String what, BooleanSupplier condition) {
		// The limit is 15 s of real time, whatever the looper clock reads.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// The sleep gives background threads real time, then the idle runs whatever they
			// posted to the main thread.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Lets the app run for a while of real time. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor("", () -> System.currentTimeMillis() > end);
	}

	/** Whether the device's clock is the phone's, to a few seconds. */
	public boolean deviceClockIsNow() {
		// Passes when the device's clock is within 5 seconds of the phone's, either way.
		return Math.abs(Duration.between(device.clock(), LocalDateTime.now()).getSeconds()) < 5;
	}

	/** Whether a dialog with this text was shown. */
	public static boolean dialogShown(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (hasText(d.getWindow().getDecorView(), text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Depth-first search of the view tree for a TextView whose text equals the given string
	 * exactly.
	 */
	static boolean hasText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (hasText(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** The dialog showing this text. */
	public static Dialog dialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Unlike dialogShown, this skips dismissed dialogs.
			if (d.isShowing() && hasText(d.getWindow().getDecorView(), text)) {
				return d;
			}
		}
		throw new AssertionError("no dialog " + text);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static byte[] bytes(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch (IOException e) {
			// Wraps the checked exception so that assertions and lambdas can call this directly.
			throw new AssertionError(e);
		}
	}

	public static void delete(File f) {
		if (f.exists()) {
			try (Stream<Path> s = Files.walk(f.toPath())) {
				// Reverse order puts children before their parents, so each directory is empty
				// when it is deleted.
				s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
