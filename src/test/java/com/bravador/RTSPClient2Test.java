/*
 * Drives the preview screen against DeviceRule's device and its RTSP server, both for live view
 * and for a recording picked on the SD card screen. Before each test the phone is put on the
 * camera's Wi-Fi. An audio listener collects every PCM buffer written to an AudioTrack, and a
 * registered H.264 decoder keeps each frame that starts with a 00 00 00 01 start code, grouped by
 * decoder thread, so decodersFed can count decoders. Views get surfaces through surface(), and
 * @After destroys them all. Helpers inspect child processes by argument, ask the device its record
 * status by broadcast, and remove the card by deleting storage.
 */
package com.bravador;

import static com.beldevik.zhupaidvr.DeviceRule.dialogShown;
import static com.beldevik.zhupaidvr.DeviceRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import com.beldevik.zhupaidvr.DeviceRule;
import com.beldevik.zhupaidvr.R;
import com.beldevik.zhupaidvr.SDCardActivity;
import com.component.DualView;
import com.device.DeviceCommand;

/** The preview screen, live and playback, against the device stand-in and its RTSP server. */
@RunWith(RobolectricTestRunner.class)
public class RTSPClient2Test {
	@Rule
	public DeviceRule dev = new DeviceRule();

	static final String NEWEST = "2024_01_03_10_00_00.avi"; // first cell of the SD card list

	/**
	 * Buffers are added from whichever thread writes audio while the test thread reads them, so
	 * the list is copy-on-write.
	 */
	final List<byte[]> pcm = new CopyOnWriteArrayList<>();
	final ShadowAudioTrack.OnAudioDataWrittenListener audio = (track, data, format) -> pcm.add(data);
	// the H.264 frames each video decoder took from its queue, by the decoder's thread
	final Map<Thread, List<byte[]>> fed = new ConcurrentHashMap<>();
	final List<FakeSurfaceHolder> surfaces = new ArrayList<>();

	@Before
	public void onTheCamerasWifi() {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The SSID and a connected Wi-Fi network put the phone on the camera's network as the
		// screen sees it.
		shadowOf(info).setSSID("HDcam_0001");
		shadowOf((WifiManager) dev.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		shadowOf((ConnectivityManager) dev.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowAudioTrack.addAudioDataListener(audio);
		// The decoder gets 1 << 18 = 262144-byte buffers. Each input is copied out and kept only
		// if it is longer than 4 bytes and starts with 00 00 00 01, so shorter buffers and buffers
		// without that code are not counted as frames.
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 18, 1 << 18, (in, out) -> {
			byte[] frame = new byte[in.remaining()];
			in.get(frame);
			if (frame.length > 4 && frame[0] == 0 && frame[1] == 0 && frame[2] == 0 && frame[3] == 1) {
				fed.computeIfAbsent(Thread.currentThread(), t -> new CopyOnWriteArrayList<>()).add(frame);
			}
		}));
	}

	@After
	public void hostDropsTheSurface() {
		ShadowAudioTrack.removeAudioDataListener(audio);
		// Removes the decoder registered in @Before so the next test starts without it.
		ShadowMediaCodec.clearCodecs();
		for (FakeSurfaceHolder surface : surfaces) { // a static holder must not outlive its screen
			for (SurfaceHolder.Callback c : surface.getCallbacks()) {
				c.surfaceDestroyed(surface);
			}
		}
	}

	// the host gives the view its surface
	void surface(View view) {
		FakeSurfaceHolder surface = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
		surfaces.add(surface);
		for (SurfaceHolder.Callback c : surface.getCallbacks()) {
			c.surfaceCreated(surface);
		}
		// After surfaceCreated, a 1280 × 720 RGBA change is emitted, as the host does when it
		// sizes the surface.
		surface.emitSurfaceChanged(PixelFormat.RGBA_8888, 1280, 720);
	}

	// how many decoders were given at least this many frames
	long decodersFed(int frames) {
		// For example, with decoders fed 7, 5 and 2 frames, decodersFed(5) is 2.
		return fed.values().stream().filter(f -> f.size() >= frames).count();
	}

	// the stand-in's ffmpeg sending the looped live stream, or a recording
	static boolean streaming(String arg) {
		// Matches any descendant of the test process that has an argument ending with arg. A
		// process whose arguments cannot be read counts as no match.
		return ProcessHandle.current().descendants().anyMatch(p -> p.info().arguments()
				.map(a -> Arrays.stream(a).anyMatch(s -> s.endsWith(arg))).orElse(false));
	}

	// 1024 mono 16-bit samples of the test tone: one AAC frame decoded
	static boolean decodedFrame(byte[] b) {
		// The length check sits in the loop condition, so a buffer that is not exactly 2048 bytes
		// returns false at once. A 2048-byte buffer counts only if one byte is non-zero, so
		// silence is rejected.
		for (int i = 0; b.length == 2048 && i < b.length; i++) {
			if (b[i] != 0) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void liveViewStreamsFramesAndDecodedAudioUntilTheScreenCloses() throws Exception {
		RTSPClient2 a = dev.open(RTSPClient2.class);
		DualView dual = a.findViewById(R.id.dual);
		surface(dual.getViewSingle());
		dev.waitFor("decoded audio on the screen's track", () -> pcm.stream().anyMatch(RTSPClient2Test::decodedFrame));
		// Exactly one decoder has five frames, because only the single view has a surface so far.
		dev.waitFor("live frames in the single view's decoder", () -> decodersFed(5) == 1);
		assertTrue(streaming("-stream_loop"));

		a.findViewById(R.id.btn_dual).performClick();
		surface(dual.getViewLeft());
		surface(dual.getViewRight());
		// Switching to dual and giving the left and right views surfaces brings the count of fed
		// decoders to three.
		dev.waitFor("live frames in the left and right decoders too", () -> decodersFed(5) == 3);

		ImageView battery = a.findViewById(R.id.battery_status);
		dev.waitFor("the device's battery", () -> shadowOf(battery.getDrawable()).getCreatedFromResId() == R.drawable.battery5);

		dev.closeScreens();
		// Closing the screens must both end the looping stream's process and send the device a
		// stream finish, counted by streamFinishes.
		dev.waitFor("the live stream torn down", () -> !streaming("-stream_loop"));
		dev.waitFor("the device told", () -> dev.device.streamFinishes() > 0);
	}

	int photos() {
		return new File(dev.storage, "picture").list().length;
	}

	void removeCard() throws Exception {
		try (Stream<Path> s = Files.walk(dev.storage.toPath())) {
			// Reverse order deletes children before their folders, because File.delete does not
			// remove a non-empty folder. The storage root goes too.
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	void waitForToast(String text) {
		// String.valueOf turns a missing toast into "null", so the check does not throw before any
		// toast exists.
		dev.waitFor("the toast " + text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void snapshotMakesTheDeviceTakeAPhotoAndSaysHowItWent() throws Exception {
		RTSPClient2 a = dev.open(RTSPClient2.class);
		// The link must be up first so that the snapshot click reaches the device.
		dev.waitFor("the link", () -> dev.service.isSocketAlive());
		int before = photos();
		a.findViewById(R.id.device_snapshot).performClick();
		waitForToast(a.getString(R.string.take_picture_success));
		assertEquals(before + 1, photos());

		removeCard();
		a.findViewById(R.id.device_snapshot).performClick();
		waitForToast(a.getString(R.string.take_picture_fail));
	}

	static boolean shows(ImageView v, int drawable) {
		return shadowOf(v.getDrawable()).getCreatedFromResId() == drawable;
	}

	// asks the device itself
	int deviceRecording() {
		// A one-element array lets the receiver store the status from its callback. -1 means no
		// answer yet.
		int[] rec = { -1 };
		BroadcastReceiver r = new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				rec[0] = i.getIntExtra("recstatus", -1);
			}
		};
		dev.app.registerReceiver(r, new IntentFilter("BROADCAST_GET_RECORD_STATUS"), Context.RECEIVER_NOT_EXPORTED);
		// The command goes through the service and not through the screen, so the answer reflects
		// the device's own state.
		dev.service.send(new DeviceCommand().GetRecordStatus().toString());
		dev.waitFor("the device's record status", () -> rec[0] >= 0);
		dev.app.unregisterReceiver(r);
		return rec[0];
	}

	@Test
	public void recordButtonTogglesTheDevicesRecordingAndTheIconFollowsItsConfirmation() throws Exception {
		RTSPClient2 a = dev.open(RTSPClient2.class);
		ImageView icon = a.findViewById(R.id.record_status);
		// the stand-in, as a dashcam, records from power-on
		dev.waitFor("the icon showing the device recording", () -> shows(icon, R.drawable.ic_record_on));
		icon.performClick();
		dev.waitFor("the icon showing it stopped", () -> shows(icon, R.drawable.ic_record_off));
		assertEquals(0, deviceRecording());

		// without a card the device refuses, and the icon stays
		removeCard();
		icon.performClick();
		// Masking with 0xff keeps the status's low byte, and a non-zero value there is the
		// refusal, e.g. 0x0101 & 0xff is 1.
		dev.waitFor("the refusal", () -> shadowOf(dev.app).getBroadcastIntents().stream().anyMatch(
				i -> i.getAction().equals("BROADCAST_SET_RECORD_STATUS") && (i.getIntExtra("status", 0) & 0xff) != 0));
		// Running the main looper's pending work lets the screen handle the refusal before the
		// icon is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shows(icon, R.drawable.ic_record_off));
	}

	@Test
	public void dualViewSwitchesThenRefusesASecondSwitchWithin12Seconds() {
		RTSPClient2 a = dev.open(RTSPClient2.class);
		DualView dual = a.findViewById(R.id.dual);
		View button = a.findViewById(R.id.btn_dual);
		button.performClick();
		assertEquals(View.VISIBLE, dual.getViewLeft().getVisibility());
		assertEquals(View.GONE, dual.getViewSingle().getVisibility());
		// A second tap at once falls within the 12-second window, so the left view stays visible.
		button.performClick();
		assertEquals(View.VISIBLE, dual.getViewLeft().getVisibility());
		String wait = ShadowToast.getTextOfLatestToast().toString();
		// The toast must read need_wait, then "(", then 11 or 12 with a fraction and " seconds)",
		// e.g. "(11.98 seconds)". The \Q…\E quotes the localized text and the parenthesis.
		assertTrue(wait, wait.matches("\\Q" + a.getString(R.string.need_wait) + "(\\E1[12]\\.\\d+ seconds\\)"));
	}

	@Test
	public void inLandscapeTapsOnThePreviewHideAndShowTheControlBars() {
		RTSPClient2 a = dev.open(RTSPClient2.class);
		View top = a.findViewById(R.id.top_layout), bot = a.findViewById(R.id.bot_layout);
		View preview = a.findViewById(R.id.sf_preview);
		Configuration land = new Configuration(a.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		a.onConfigurationChanged(land); // the phone turned; the screen lays itself out
		preview.performClick(); // the bars, shown, stay
		preview.performClick();
		// Advancing the main looper by 700 ms runs whatever the second tap posted before the bars
		// are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertEquals(View.INVISIBLE, top.getVisibility());
		assertEquals(View.INVISIBLE, bot.getVisibility());
		// A third tap shows the bars again at once, with no idling.
		preview.performClick();
		assertEquals(View.VISIBLE, top.getVisibility());
		assertEquals(View.VISIBLE, bot.getVisibility());
	}

	// taps the newest recording on the SD card screen and opens the screen it starts
	RTSPClient2 play() {
		SDCardActivity sd = dev.open(SDCardActivity.class);
		// Waits until loading has finished and mode is 1 before the list's first row is built.
		dev.waitFor("the list", () -> !sd.b_loading && sd.mode == 1);
		ListView list = sd.findViewById(R.id.list_files);
		GridView day = list.getAdapter().getView(0, null, list).findViewById(R.id.gridViewList);
		// The grid comes from row 0 of the adapter, and its first cell is clicked with a freshly
		// built view.
		day.performItemClick(day.getAdapter().getView(0, null, day), 0, 0);
		dev.waitFor("the tap", () -> shadowOf(sd).peekNextStartedActivity() != null);
		Intent tapped = shadowOf(sd).getNextStartedActivity();
		// The SD card screen is closed before the tapped intent opens, so only the player remains
		// open.
		dev.closeScreens();
		RTSPClient2 a = dev.open(RTSPClient2.class, tapped);
		// Only sf_preview is given a surface here, and decodersFed counts from then on.
		surface(a.findViewById(R.id.sf_preview));
		return a;
	}

	@Test
	public void tappedRecordingPlaysWithResolutionAndFpsShown() {
		RTSPClient2 a = play();
		dev.waitFor("the recording's frames in the player", () -> decodersFed(5) == 1);
		// The process sending NEWEST is still running, so the labels below are read during
		// playback.
		assertTrue("before the stream ends", streaming(NEWEST));
		View screen = a.getWindow().getDecorView();
		String res = a.getString(R.string.resolution), fps = a.getString(R.string.fps);
		// the labels change only while a player exists (MESSAGE_UPDATE_UI)
		dev.waitFor("the player's labels", () -> text(screen, R.id.resolution_text).startsWith(res));
		// Each label must be its localized prefix followed by numbers, e.g. " 1280 x 720" for the
		// resolution.
		assertTrue(text(screen, R.id.resolution_text).matches("\\Q" + res + "\\E \\d+ x \\d+"));
		assertTrue(text(screen, R.id.fps_text).matches("\\Q" + fps + "\\E \\d+"));
	}

	@Test
	public void damagedRecordingShowsThePlayFailedDialog() throws Exception {
		// Overwriting the newest recording with 4096 zero bytes leaves a file that cannot be
		// played.
		Files.write(new File(dev.storage, "record/" + NEWEST).toPath(), new byte[4096]);
		RTSPClient2 a = play();
		dev.waitFor("the dialog", () -> dialogShown(a.getString(R.string.file_damage)));
		// Both file_damage and play_file_fail must be on screen at the same time.
		assertTrue(dialogShown(a.getString(R.string.play_file_fail)));
	}
}
