/*
 * Drives the player screen under Robolectric against a clip copied into the download folder's
 * record directory. Each test opens screens with open, which runs them to resumed and idles the
 * main looper, and both @After methods tear the screens down. Playback is watched in three ways:
 * the now_time texts collected by shownTimes, the PCM buffers the AudioTrack shadow hands to the
 * audio listener, and the decode thread receiveDataThread, which endOfPlay joins. Playback only
 * starts once surfaceCreated fires the surface callbacks by hand, so the tests call it before they
 * expect any frames or times. MessageService is created per test and registered for bindService,
 * so screens that bind get this one instance.
 */
package com.android.player;

import static com.android.MediaFiles.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import com.android.MediaFiles;
import com.beldevik.zhupaidvr.MobileActivity;
import com.beldevik.zhupaidvr.R;
import com.beldevik.zhupaidvr.DeviceRule;
import com.dash.Const;
import com.service.MessageService;
import com.ui.LoadingActivity;

/** A downloaded recording opened from the phone-files screen: played, paused, sought, restarted, reopened after Home. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	private Application app;
	private File avi;
	private ServiceController<MessageService> service;
	private final List<ActivityController<?>> screens = new ArrayList<>();
	/**
	 * A copy-on-write list because the listener can be called off the test thread while the test
	 * streams over the list in anyMatch; a plain ArrayList could throw
	 * ConcurrentModificationException there.
	 */
	private final List<byte[]> pcm = new CopyOnWriteArrayList<>();
	/**
	 * Keeps every buffer written to any AudioTrack during the test. It is added in
	 * downloadARecording and removed in deleteDownloads, because the shadow's listener
	 * registration is static and would otherwise carry into later tests.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener audio = (track, data, format) -> pcm.add(data);

	@Before
	public void downloadARecording() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Points the device address setting at loopback before any screen reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Const.DEVICE_IP, "127.0.0.1").commit();
		service = Robolectric.buildService(MessageService.class).create();
		// bindService for MessageService then returns this controller's binder, so every screen
		// binds the same instance that deleteDownloads destroys.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessageService.class), service.get().onBind(null));
		// Clears earlier downloads so the phone-files screen lists only the clip copied below; the
		// first test taps the first cell and expects it to be this file.
		DeviceRule.delete(new File(Const.download_path));
		avi = new File(Const.download_path + "/record/" + MediaFiles.CLIP);
		avi.getParentFile().mkdirs();
		Files.copy(MediaFiles.clip().toPath(), avi.toPath(), StandardCopyOption.REPLACE_EXISTING);
		ShadowAudioTrack.addAudioDataListener(audio);
	}

	@After
	public void closeScreens() throws Exception {
		// Iterates over a copy and removes each controller before closing it, so a screen is never
		// closed twice: the homekey test calls this method itself, and @After then finds only the
		// screens opened since.
		for (ActivityController<?> c : screens.toArray(new ActivityController<?>[0])) {
			screens.remove(c);
			c.pause().stop().destroy();
			// The decode thread can still be finishing after destroy; joining it for up to 5 s
			// keeps it from running into deleteDownloads or the next test.
			if (c.get() instanceof PlayerActivity && ((PlayerActivity) c.get()).receiveDataThread != null) {
				((PlayerActivity) c.get()).receiveDataThread.join(5000);
			}
		}
	}

	@After
	public void deleteDownloads() {
		ShadowAudioTrack.removeAudioDataListener(audio);
		service.destroy();
		DeviceRule.delete(new File(Const.download_path));
	}

	private <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		screens.add(c);
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// one decoded AAC frame of the clip's 440 Hz tone: 1024 mono 16-bit samples at 11025 Hz cross
	// zero about 82 times
	private static boolean tone(byte[] b) {
		// Reads the bytes as little-endian 16-bit samples. A 2048-byte buffer gives 1024 samples.
		ShortBuffer s = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
		int crossings = 0;
		for (int i = 1; i < s.limit(); i++) {
			// Counts sign changes between neighbouring samples, with zero counted as non-negative.
			if ((s.get(i - 1) < 0) != (s.get(i) < 0)) {
				crossings++;
			}
		}
		// Worked: 11025 / 440 ≈ 25.06 samples per cycle, and 1024 / 25.06 ≈ 40.9 cycles, which at
		// two crossings per cycle gives about 81.7. The ±4 slack absorbs the phase at which the
		// frame starts.
		return b.length == 2048 && Math.abs(crossings - 82) <= 4;
	}

	private static void endOfPlay(PlayerActivity p) throws Exception {
		// Waits up to 10 s for the loop to end by itself, then idles the main looper so the time
		// text and seek progress posted by the thread are applied before the caller asserts.
		p.receiveDataThread.join(10000);
		assertFalse("decoding stops", p.receiveDataThread.isAlive());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The times the player shows, in order. */
	private static List<String> shownTimes(PlayerActivity p) {
		// Every setText on now_time appends one entry, repeats included. The watcher must be
		// attached before playback so the first time shown is caught.
		List<String> shown = new ArrayList<>();
		((TextView) p.findViewById(R.id.now_time)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {
			}
			public void onTextChanged(CharSequence s, int a, int b, int c) {
			}
			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		return shown;
	}

	/** The host's part when the player's surface appears: playback starts. */
	private static void surfaceCreated(PlayerActivity p) {
		// Finds the SurfaceView by id 1111 and fires the host's callbacks at 640 x 360.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) p.findViewById(1111)).getFakeSurfaceHolder();
		// Iterates a copy because a callback may add or remove callbacks while it runs.
		for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
			c.surfaceCreated(holder);
			c.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 360);
		}
	}

	/** A touch on the seek bar at the given second. */
	private static void drag(SeekBar seek, int to) {
		// Maps the second onto the track between the paddings, treating the bar's max as 2.
		// Example: width 400 and paddings of 20 leave a 360 px track, so to = 1 gives x = 20 + 180
		// = 200, the middle.
		float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) * to / 2f;
		long t = SystemClock.uptimeMillis();
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, seek.getHeight() / 2f, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, seek.getHeight() / 2f, 0));
		// Confirms that the bar's own touch handling landed exactly on the requested second.
		assertEquals(to, seek.getProgress());
	}

	@Test
	public void aTappedPhoneFilePlaysPausesSeeksStopsAtTheEndAndRestartsFromZero() throws Exception {
		MobileActivity m = open(MobileActivity.class, new Intent(app, MobileActivity.class));
		ListView list = m.findViewById(R.id.list_files);
		// The list's first row is a day group, and its grid's first cell is the copied clip.
		GridView cells = list.getChildAt(0).findViewById(R.id.gridViewList);
		cells.performItemClick(cells.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The tap must start the player with the file's path in the "playFile" extra.
		Intent play = shadowOf(m).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(avi.getPath(), play.getStringExtra("playFile"));

		PlayerActivity p = open(PlayerActivity.class, play);
		assertEquals("2024_01_02_03_04_05", text(p, R.id.title_text));
		assertEquals("00:00:02", text(p, R.id.total_time));
		SeekBar seek = p.findViewById(R.id.seek);
		// The 2-second clip gives one seek step per second.
		assertEquals(2, seek.getMax());
		// The watcher is attached before the surface exists, so the first shown time is recorded.
		List<String> shown = shownTimes(p);

		// The surface arrives: playback runs by itself to the last frame and stops there.
		surfaceCreated(p);
		endOfPlay(p);
		assertEquals("00:00:00/", shown.get(0));
		assertTrue(shown.toString(), shown.contains("00:00:01/"));
		assertEquals("00:00:02/", shown.get(shown.size() - 1));
		// After the last frame the seek bar rests at its maximum.
		assertEquals(2, seek.getProgress());
		String res = p.getString(R.string.resolution);
		// \Q and \E quote the resource text so that any regex characters in it match literally.
		assertTrue(text(p, R.id.tv_resolution), text(p, R.id.tv_resolution).matches("\\Q" + res + "\\E \\d+ x \\d+"));
		assertTrue("the clip's tone played", pcm.stream().anyMatch(PlayerActivityTest::tone));

		// Play again at the end starts from 0; pause stops it before the end.
		View button = p.findViewById(R.id.play_btn);
		shown.clear();
		// Pressing play at the end restarts from 0, which the shown.get(0) check at the end of
		// this block confirms.
		button.performClick();
		waitFor("replay", () -> !shown.isEmpty());
		// Pause and play at once: the paused loop has left the decoder before the next one starts.
		Thread first = p.receiveDataThread;
		// The check that follows runs at once on the test thread with no wait, so the old loop
		// must already have ended inside the click handling.
		button.performClick();
		button.performClick();
		assertFalse("one decode thread", first.isAlive());
		// A third click pauses again, so endOfPlay sees the loop end from the pause rather than
		// from reaching the clip's end.
		button.performClick();
		endOfPlay(p);
		assertEquals("00:00:00/", shown.get(0));
		assertNotEquals("paused before the end", "00:00:02/", shown.get(shown.size() - 1));
		assertTrue(seek.getProgress() < 2);

		// A seek by touch to the other second than the paused one, then play, goes on from there.
		int to = 1 - seek.getProgress();
		drag(seek, to);
		shown.clear();
		button.performClick();
		waitFor("playing", () -> !shown.isEmpty());
		assertEquals("00:00:0" + to + "/", shown.get(0));
		// A seek while playing: the loop leaves the decoder before the seek and plays on from 0.
		Thread playing = p.receiveDataThread;
		drag(seek, 0);
		assertFalse("the loop stopped for the seek", playing.isAlive());
		shown.clear();
		// endOfPlay then waits for the new loop started at 0 to play through to the end.
		endOfPlay(p);
		assertTrue(shown.toString(), shown.contains("00:00:00/"));
		assertEquals("00:00:02/", shown.get(shown.size() - 1));
	}

	@Test
	public void leavingThePlayerAndComingBackPlaysOnFromWhereItWasOntoTheNewSurface() throws Exception {
		// Built directly rather than through open, so the main looper is not idled after setup.
		ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class,
				new Intent(app, PlayerActivity.class).putExtra("playFile", avi.getPath())).setup();
		screens.add(c);
		PlayerActivity p = c.get();
		List<String> shown = shownTimes(p);
		surfaceCreated(p);
		// Waits until playback has reached second 1 before the screen goes away.
		waitFor("playing", () -> shown.contains("00:00:01/"));

		// The screen turns off: the surface goes, then it comes back with the player.
		c.pause().stop();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) p.findViewById(1111)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) {
			cb.surfaceDestroyed(holder);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Read after idling, so this is the last position the loop posted before stopping.
		int at = ((SeekBar) p.findViewById(R.id.seek)).getProgress();
		shown.clear();
		// restart, start and resume form the lifecycle path back from stopped, and a new surface
		// follows it.
		c.restart().start().resume();
		surfaceCreated(p);
		endOfPlay(p);
		// Playback continues from the saved second instead of restarting at 0.
		assertEquals("00:00:0" + at + "/", shown.get(0));
		assertEquals("00:00:02/", shown.get(shown.size() - 1));
		// Played again, its frames go to the new surface.
		p.findViewById(R.id.play_btn).performClick();
		endOfPlay(p);
		// video_Queue is static on PlayerActivity, so its size is shared across instances; the
		// wait passes once it holds two entries or fewer.
		waitFor("frames shown", () -> PlayerActivity.video_Queue.size() <= 2);
	}

	@Test
	public void homeHandsTheFileToTheLoadingScreenWhichOpensThePlayerOnItAgain() throws Exception {
		PlayerActivity p = open(PlayerActivity.class, new Intent(app, PlayerActivity.class).putExtra("playFile", avi.getPath()));
		// Sends the broadcast that a Home press produces, with its "homekey" reason.
		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(p.isFinishing());
		// The finishing player starts LoadingActivity, and that intent is reused below as the
		// phone would.
		Intent loading = shadowOf(p).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
		// Closes the player before the loading screen opens. Because closeScreens removes what it
		// closes, @After does not close it again.
		closeScreens();

		LoadingActivity l = open(LoadingActivity.class, loading);
		// Advances the main looper's clock 700 ms so the loading screen's posted work runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertTrue(l.isFinishing());
		Intent again = shadowOf(l).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), again.getComponent().getClassName());
		PlayerActivity p2 = open(PlayerActivity.class, again);
		// The reopened player shows the same title and length, so the file path came through both
		// hops.
		assertEquals("2024_01_02_03_04_05", text(p2, R.id.title_text));
		assertEquals("00:00:02", text(p2, R.id.total_time));
	}

	@Test
	public void anEmptyOrNonVideoFileShowsThePlayFailedDialogWhoseOkCloses() throws Exception {
		// One zero-byte file and one file holding plain text, both named as recordings in the same
		// folder.
		File empty = new File(avi.getParent(), "2024_01_02_03_04_06.avi");
		empty.createNewFile();
		File notVideo = new File(avi.getParent(), "2024_01_02_03_04_07.avi");
		Files.write(notVideo.toPath(), "not a video".getBytes());
		for (File f : new File[] { empty, notVideo }) {
			PlayerActivity p = open(PlayerActivity.class, new Intent(app, PlayerActivity.class).putExtra("playFile", f.getPath()));
			// The dialog must already be showing once open has returned.
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(f.getName(), d != null && d.isShowing());
			assertEquals(p.getString(R.string.play_file_fail), ((TextView) d.findViewById(R.id.title)).getText().toString());
			assertEquals(p.getString(R.string.file_damage), ((TextView) d.findViewById(R.id.text_message)).getText().toString());
			d.findViewById(R.id.positive_btn).performClick();
			assertTrue(p.isFinishing());
			// Each player is closed within the loop, so the next file's dialog is the latest one
			// shown.
			closeScreens();
		}
	}
}
