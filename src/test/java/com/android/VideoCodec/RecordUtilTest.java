package com.android.VideoCodec;

import static com.android.MediaFiles.run;
import static com.android.MediaFiles.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import com.beldevik.zhupaidvr.R;
import com.beldevik.zhupaidvr.DeviceRule;
import com.dash.Const;

/** Recording queued H.264 frames into timestamped .avi files on the phone. */
@RunWith(RobolectricTestRunner.class)
public class RecordUtilTest {
	/**
	 * 90000 / 30 = 3000.
	 */
	private static final int TICK = 3000; // one frame at 30 fps on the 90 kHz clock
	/**
	 * 900000 / 3000 = 300 frame times after zero.
	 */
	private static final int BASE = 900000;
	/**
	 * Built by the first test that needs it and reused afterwards.
	 */
	private static List<byte[]> clip; // a clip's frames: two GOPs of 15

	private Application app;
	private final File dir = new File(Const.PHONE_RECORD_PATH);
	private RecordUtil recorder;

	@Before
	public void phoneWithRecordingFolder() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DeviceRule.delete(dir);
		recorder = new RecordUtil(app);
		// The clip is encoded at 15 fps for 2 s (30 frames), but the tests time-stamp it at 30 fps
		// with TICK.
		recorder.setRecordParameter(640, 360, 30);
		if (clip == null) {
			clip = frames();
			assertEquals(30, clip.size());
		}
	}

	@After
	public void stop() {
		recorder.stopRecord();
		DeviceRule.delete(dir);
	}

	/** A 2 s clip's access units as Annex-B frames, every NAL behind a 4-byte start code. */
	private static List<byte[]> frames() throws Exception {
		File h264 = File.createTempFile("clip", ".h264");
		// -g 15 gives key frames at frames 0 and 15. The baseline profile has no B frames, so
		// decode order is display order.
		run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=640x360:rate=15", "-t", "2", "-c:v", "libx264",
				"-preset", "veryfast", "-profile:v", "baseline", "-pix_fmt", "yuv420p", "-g", "15", "-f", "h264", h264.getPath());
		byte[] d = Files.readAllBytes(h264.toPath());
		h264.delete();
		List<Integer> codes = new ArrayList<>();
		// A 4-byte start code is found here as its last three bytes.
		for (int i = 0; i + 2 < d.length; i++) {
			if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
				codes.add(i);
			}
		}
		// A sentinel past the end, so the last NAL runs to the end of the data; Math.min clips it.
		codes.add(d.length + 1);
		List<byte[]> frames = new ArrayList<>();
		ByteArrayOutputStream au = new ByteArrayOutputStream();
		for (int n = 0; n + 1 < codes.size(); n++) {
			int from = codes.get(n) + 3, to = Math.min(codes.get(n + 1), d.length);
			au.write(new byte[] { 0, 0, 0, 1 });
			// A zero just before the next start code belongs to that 4-byte code, so it is
			// dropped, except at the end of the data.
			au.write(d, from, to > from && to < d.length && d[to - 1] == 0 ? to - 1 - from : to - from);
			// A slice NAL (type 1 or 5) ends an access unit, so SPS and PPS stay in front of their
			// key frame.
			if ((d[from] & 0x1f) == 1 || (d[from] & 0x1f) == 5) {
				frames.add(au.toByteArray());
				au.reset();
			}
		}
		return frames;
	}

	private void space(int megabytes) {
		// ShadowStatFs blocks are 4096 bytes, so 256 blocks are 1 MB: 201 gives 51456 free blocks.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, megabytes * 256, megabytes * 256);
	}

	/** Queues frames from..to-1 of the clip, the first at the given time, one frame time apart. */
	private FrameObj queue(int from, int to, int time) {
		FrameObj f = null;
		for (int i = from; i < to; i++, time += TICK) {
			// Cloned, so the recorder's handling of the bytes cannot alter the shared clip.
			byte[] data = clip.get(i).clone();
			// Byte 4 is the first NAL header after the 4-byte start code. An SPS (type 7) opens
			// each key frame here.
			f = new FrameObj(data, time, (data[4] & 0x1f) == 7);
			recorder.putDataInQueue(f);
		}
		return f;
	}

	/** Stops once the recording thread holds the last frame queued (it writes one frame behind). */
	private void stopAfter(FrameObj last) throws Exception {
		waitFor("frames recorded", () -> recorder.gl_TempFrameObj == last);
		// Kept before stopRecord so the thread can still be joined afterwards.
		Thread t = recorder.mRecordThread;
		recorder.stopRecord();
		t.join(5000);
		assertFalse(t.isAlive());
	}

	private File[] recordings() {
		File[] f = dir.listFiles();
		// The names are timestamps, so sorting puts them in recording order.
		Arrays.sort(f);
		return f;
	}

	/** "size,K" for each frame the file's index marks as a key frame, "size,_" for the others. */
	private static List<String> packets(File avi) throws Exception {
		byte[] d = Files.readAllBytes(avi.toPath());
		ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
		// ISO-8859-1 maps each byte to one char, so the index is a byte offset.
		int at = new String(d, StandardCharsets.ISO_8859_1).lastIndexOf("idx1");
		assertTrue("the file is closed with its index", at > 0);
		List<String> p = new ArrayList<>();
		// idx1 entries are 16 bytes each: chunk id, flags, offset and size. Flag 0x10 marks a key
		// frame.
		for (int e = at + 8; e < at + 8 + b.getInt(at + 4); e += 16) {
			p.add(b.getInt(e + 12) + ((b.getInt(e + 4) & 0x10) != 0 ? ",K" : ",_"));
		}
		return p;
	}

	@Test
	public void queuedFramesAreRecordedWithSkipFramesFillingAGap() throws Exception {
		space(201);
		// Cut to whole seconds, because file names only carry seconds.
		long started = System.currentTimeMillis() / 1000 * 1000;
		recorder.StartRecord();
		// Frames 13 and 14 come before any key frame.
		queue(13, 15, BASE - 2 * TICK); // before the first key frame: dropped
		queue(0, 15, BASE);
		// 15.5 frame times are missing before the next key frame.
		queue(15, 30, BASE + 30 * TICK + TICK / 2);
		// The next key frame opens the third GOP.
		FrameObj last = queue(0, 3, BASE + 45 * TICK + TICK / 2);
		stopAfter(last);

		File[] files = recordings();
		assertEquals(1, files.length);
		String name = files[0].getName();
		assertTrue(name, name.matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.avi"));
		long at = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").parse(name).getTime();
		assertTrue(name, at >= started && at <= System.currentTimeMillis());

		List<String> p = packets(files[0]);
		// 15 frames, skips up to 30.5 frame times (16), the second GOP (15), then the third key
		// frame and one P frame; the last frame queued is still held when recording stops.
		assertEquals(48, p.size());
		// 0 to 14 first GOP, 15 to 30 skip frames, 31 to 45 clip frames 15 to 29, 46 and 47 clip
		// frames 0 and 1.
		for (int i = 0; i < p.size(); i++) {
			String expected = i >= 15 && i < 31 ? RecordUtil.FHD_Skip.length + ",_"
					: clip.get(i < 15 ? i : i < 46 ? i - 16 : i - 46).length + (i == 0 || i == 31 || i == 46 ? ",K" : ",_");
			assertEquals("packet " + i, expected, p.get(i));
		}
	}

	@Test
	public void atHdAGapIsFilledWithHdSkipFrames() throws Exception {
		space(201);
		recorder.setRecordParameter(1280, 720, 30);
		recorder.StartRecord();
		queue(0, 15, BASE);
		// 1.5 frame times are missing before the next key frame: two skip frames.
		FrameObj last = queue(15, 16, BASE + 16 * TICK + TICK / 2);
		stopAfter(last);
		List<String> p = packets(recordings()[0]);
		assertEquals(17, p.size());
		assertEquals(RecordUtil.HD_skip.length + ",_", p.get(15));
		assertEquals(RecordUtil.HD_skip.length + ",_", p.get(16));
	}

	@Test
	public void aNewFileStartsAtTheFirstKeyFrameAfterTheSetLength() throws Exception {
		space(1000);
		recorder.setRecordLength(1);
		recorder.StartRecord();
		queue(0, 15, BASE);
		// A minute's gap fills the first file past 1 min * 60 * 30 frames; P frames stay in it.
		int t = BASE + 1831 * TICK - TICK / 2;
		// 1831 frame times pass the 1800 frames of one minute at 30 fps.
		FrameObj held = queue(15, 30, t);
		waitFor("second GOP recorded", () -> recorder.gl_TempFrameObj == held);
		// Waits until just past the next full second.
		Thread.sleep(1100 - System.currentTimeMillis() % 1000); // the next file gets a name of its own
		FrameObj last = queue(0, 3, t + 15 * TICK);
		stopAfter(last);

		File[] files = recordings();
		assertEquals(Arrays.toString(files), 2, files.length);
		List<String> first = packets(files[0]);
		// 15 frames, 1816 skip frames filling up to 1831, then the second GOP's 15.
		assertEquals(1831 + 15, first.size());
		assertEquals(clip.get(29).length + ",_", first.get(first.size() - 1));
		assertEquals(Arrays.asList(clip.get(0).length + ",K", clip.get(1).length + ",_"), packets(files[1]));
	}

	@Test
	public void with200MbFreeWhenTheNextFileIsDueTheRecordingEnds() throws Exception {
		space(1000);
		recorder.StartRecord();
		queue(0, 15, BASE);
		int t = BASE + 1831 * TICK - TICK / 2;
		FrameObj held = queue(15, 30, t);
		waitFor("first file full", () -> recorder.gl_TempFrameObj == held);
		// 201 MB lets recording go on and 200 MB does not, so the limit lies between them.
		space(200);
		Thread thread = recorder.mRecordThread;
		queue(0, 1, t + 15 * TICK);
		thread.join(5000);
		assertFalse("the recording thread gives up", thread.isAlive());
		assertFalse("no longer recording", recorder.getRecordStatus());
		assertEquals(1, recordings().length);
		// Only checks that the cut file was still closed with its index.
		packets(recordings()[0]);
	}

	@Test
	public void with200MbFreeItWarnsBroadcastsAndRecordsNothing() throws Exception {
		space(200);
		recorder.StartRecord();
		queue(0, 15, BASE);
		Thread t = recorder.mRecordThread;
		t.join(5000);
		assertFalse("the recording thread gives up", t.isAlive());
		assertFalse("no longer recording", recorder.getRecordStatus());
		// Runs the toast and the broadcast posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.storage_space_less), ShadowToast.getTextOfLatestToast());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertTrue(sent.stream().anyMatch(i -> RecordUtil.LOCAL_SPACE_IS_NOT_ENOUGHT.equals(i.getAction())));
		// No file was created at all.
		assertEquals(0, dir.listFiles().length);
	}
}
