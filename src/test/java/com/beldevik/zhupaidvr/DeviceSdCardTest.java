/*
 * Runs the SD card screen against DeviceRule's device and its generated card, which the assertions
 * show as two days of videos, one of them locked, plus photos. Helpers build rows and cells
 * straight from the adapters rather than from laid-out views, so a test can reach any row whatever
 * the screen size. Selection goes through a row's group button or a cell's check box and is
 * confirmed by get_select_count. Downloads and deletes are awaited until the progress dialog reads
 * the completed string, and files are then compared byte for byte between the card copy and the
 * phone's download folder.
 */
package com.beldevik.zhupaidvr;

import static com.beldevik.zhupaidvr.DeviceRule.bytes;
import static com.beldevik.zhupaidvr.DeviceRule.dialog;
import static com.beldevik.zhupaidvr.DeviceRule.dialogShown;
import static com.beldevik.zhupaidvr.DeviceRule.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.component.gridviewlist.ListViewData;
import com.dash.Const;
import com.service.MessageService;

/** The SD card screen and what it leads to: photo view, downloads on the phone. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSdCardTest {
	@Rule
	public DeviceRule dev = new DeviceRule();

	/**
	 * DAY2 is the only video of the later day; LOCKED belongs to the earlier day and sits under
	 * protect/.
	 */
	static final String DAY2 = "2024_01_03_10_00_00.avi", LOCKED = "2024_01_02_03_05_05.avi";

	SDCardActivity sd() {
		SDCardActivity a = dev.open(SDCardActivity.class);
		// The list is ready when loading has finished in mode 1, the video tab; the photo tab
		// shows as mode 2 below.
		dev.waitFor("the list", () -> !a.b_loading && a.mode == 1);
		return a;
	}

	// a day group's row, as the list shows it
	static View group(Activity a, BaseAdapter adapter, int position) {
		// A null convertView makes the adapter build a fresh row on each call, with the list as
		// its parent.
		return adapter.getView(position, null, a.findViewById(R.id.list_files));
	}

	static View cell(View group, int index) {
		GridView grid = group.findViewById(R.id.gridViewList);
		return grid.getAdapter().getView(index, null, grid);
	}

	static View group(SDCardActivity a, int position) {
		return group(a, a.listViewAdapter, position);
	}

	static String progress(SDCardActivity a) {
		return text(a.progress.getContentView(), R.id.msg_2);
	}

	// plays the host's drawing of the tab bar's slide, which loads the tab when it ends
	static void tab(SDCardActivity a, View tab) {
		tab.performClick();
		// Asking for the transformation one second ahead moves the slide to its end in a single
		// call, so its end handling runs without a real animation clock.
		a.img_tab_bar.getAnimation().getTransformation(SystemClock.uptimeMillis() + 1000, new Transformation());
	}

	void selectDay(SDCardActivity a, int position, int count) {
		group(a, position).findViewById(R.id.btn_group).performClick();
		// count is the total selected after the click, so a second click on a day of three videos
		// brings it back to 0.
		dev.waitFor("the day selected", () -> a.get_select_count() == count);
	}

	void download(SDCardActivity a) {
		a.btn_download.performClick();
		dev.waitFor("the downloads", () -> progress(a).equals(a.getString(R.string.completed)));
	}

	static File phone(String path) {
		// Phone-side paths are relative to the download folder, while device-side paths are
		// relative to the card copy.
		return new File(Const.download_path, path);
	}

	File device(String path) {
		return new File(dev.storage, path);
	}

	@Test
	public void videosGroupedByDayWithLockedOnesMarkedThenPhotos() {
		SDCardActivity a = sd();
		// Two day groups, with the later day first.
		assertEquals(2, a.mListViewData.size());
		ListViewData day2 = a.mListViewData.get(0), day1 = a.mListViewData.get(1);
		assertEquals("2024" + a.getString(R.string.year_) + "01" + a.getString(R.string.month_) + "03" + a.getString(R.string.day_), day2.getTitle());
		assertEquals(DAY2, day2.getGridViewName(0));
		assertEquals(3, day1.getGridViewCount());
		assertEquals(LOCKED, day1.getGridViewName(1));
		// Only the locked cell, index 1 of the earlier day, shows the lock icon.
		assertEquals(View.VISIBLE, cell(group(a, 1), 1).findViewById(R.id.img_lock).getVisibility());
		assertEquals(View.GONE, cell(group(a, 1), 0).findViewById(R.id.img_lock).getVisibility());
		// the row measured and laid out as the list does, with no height limit: all three show
		View row = group(a, 1);
		// The row gets an exact 720 px width and an unbounded height, so the grid should grow to
		// fit every cell; the third cell's bottom must then lie inside the grid.
		row.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
		GridView grid = row.findViewById(R.id.gridViewList);
		assertEquals(3, grid.getChildCount());
		assertTrue(grid.getChildAt(2).getBottom() <= grid.getHeight());

		selectDay(a, 1, 3);
		selectDay(a, 1, 0);

		tab(a, a.btn_tab_photo);
		// The photo tab, mode 2, also has two day groups, and its first cell is the later photo.
		dev.waitFor("the photos", () -> !a.b_loading && a.mode == 2 && a.mListViewData.size() == 2);
		assertEquals("2024_01_03_10_01_00.jpg", a.mListViewData.get(0).getGridViewName(0));
	}

	@Test
	public void downloadedVideosAndThumbnailsShowOnThePhoneToShareAndDelete() {
		SDCardActivity a = sd();
		// Selecting day 0 picks its single video, and the locked cell's check box brings the total
		// to 2.
		selectDay(a, 0, 1);
		cell(group(a, 1), 1).findViewById(R.id.btn_check).performClick();
		dev.waitFor("two selected", () -> a.get_select_count() == 2);
		download(a);
		assertEquals("100%", text(a.progress.getContentView(), R.id.lbl_percent));
		String thumb = DAY2.replace(".avi", ".jpg"), lockedThumb = LOCKED.replace(".avi", ".jpg");
		// Videos keep their record/ or protect/ folder, and each thumbnail that lies beside its
		// video on the card goes into a thumbnail subfolder on the phone.
		assertArrayEquals(bytes(device("record/" + DAY2)), bytes(phone("record/" + DAY2)));
		assertArrayEquals(bytes(device("record/" + thumb)), bytes(phone("record/thumbnail/" + thumb)));
		assertArrayEquals(bytes(device("protect/" + LOCKED)), bytes(phone("protect/" + LOCKED)));
		assertArrayEquals(bytes(device("protect/" + lockedThumb)), bytes(phone("protect/thumbnail/" + lockedThumb)));
		dev.closeScreens();

		MobileActivity m = dev.open(MobileActivity.class);
		assertEquals(2, m.mListViewData.size());
		// On the phone, row 1 is the day holding only the locked video.
		View locked = cell(group(m, m.listViewAdapter, 1), 0);
		assertEquals(View.VISIBLE, locked.findViewById(R.id.img_lock).getVisibility());
		ImageView thumbnail = locked.findViewById(R.id.img_thumb);
		assertEquals(160, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

		locked.findViewById(R.id.btn_check).performClick();
		dev.waitFor("one selected", () -> m.get_select_count() == 1);
		m.btn_share.performClick();
		// Sharing starts a chooser whose EXTRA_INTENT carries the send intent and its stream URIs.
		Intent send = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		List<Uri> shared = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(phone("protect/" + LOCKED).getPath(), shared.get(0).getPath());

		m.btn_delete.performClick();
		assertFalse(phone("protect/" + LOCKED).exists());
		// Deleting the only file of a day removes that day's group.
		assertEquals(1, m.mListViewData.size());
	}

	@Test
	public void failedDownloadOffersToResumeAndResumesFromItsPosition() {
		// The device cuts each download after 20000 bytes, so the phone keeps a partial file of
		// exactly that length until the resume.
		dev.device.dropDownloadAfter(20000);
		SDCardActivity a = sd();
		selectDay(a, 0, 1);
		a.btn_download.performClick();
		String resume = a.getString(R.string.continue_downloading);
		dev.waitFor("the resume offer", () -> dialogShown(resume));
		assertEquals(20000, phone("record/" + DAY2).length());
		dialog(resume).findViewById(R.id.positive_btn).performClick();
		dev.waitFor("the downloads", () -> progress(a).equals(a.getString(R.string.completed)));
		// After the resume, the finished file must match the card's copy byte for byte.
		assertArrayEquals(bytes(device("record/" + DAY2)), bytes(phone("record/" + DAY2)));
	}

	@Test
	public void deleteRemovesTheSelectedFilesOnTheDeviceAndReloads() {
		SDCardActivity a = sd();
		selectDay(a, 0, 1);
		a.btn_delete.performClick();
		dev.waitFor("the delete", () -> progress(a).equals(a.getString(R.string.completed)));
		assertFalse(device("record/" + DAY2).exists());
		assertFalse(device("record/" + DAY2.replace(".avi", ".jpg")).exists());
		dev.waitFor("the new list", () -> !a.b_loading && a.mode == 1 && a.mListViewData.size() == 1);
	}

	@Test
	public void nothingSelectedCardStillReadingAndNoCard() {
		SDCardActivity a = sd();
		String select = a.getString(R.string.please_select_file_first);
		// With nothing selected, download and delete each show the same prompt, which is dismissed
		// so the next lookup finds the new one.
		a.btn_download.performClick();
		dialog(select).dismiss();
		a.btn_delete.performClick();
		dialog(select).dismiss();
		dev.closeScreens();

		// While the card is reported as reading, the list stays empty through 500 ms of real time.
		dev.device.setReading(true);
		SDCardActivity b = dev.open(SDCardActivity.class);
		dev.run(500);
		assertEquals(0, b.mListViewData.size());
		dev.device.setReading(false);
		// The list then fills on the same screen without reopening it.
		dev.waitFor("the list once read", () -> b.mListViewData.size() == 2);
		dev.closeScreens();

		// Removing the whole card folder leaves the device with no card, and the screen must then
		// ask for one.
		DeviceRule.delete(dev.storage);
		dev.open(SDCardActivity.class);
		dev.waitFor("no SD card", () -> dialogShown(a.getString(R.string.please_input_sdcard)));
	}

	@Test
	public void tappedPhotoIsDownloadedToTheTemporaryFolderAndShown() {
		SDCardActivity a = sd();
		tab(a, a.btn_tab_photo);
		dev.waitFor("the photos", () -> !a.b_loading && a.mode == 2 && a.mListViewData.size() == 2);
		View g = group(a, 0);
		((GridView) g.findViewById(R.id.gridViewList)).performItemClick(cell(g, 0), 0, 0);
		// Peeks without consuming, so getNextStartedActivity below still returns the intent.
		dev.waitFor("the tap", () -> shadowOf(a).peekNextStartedActivity() != null);
		PhotoShowSDActivity p = dev.open(PhotoShowSDActivity.class, shadowOf(a).getNextStartedActivity());
		ImageView img = p.findViewById(R.id.img_pic);
		dev.waitFor("the photo", () -> img.getDrawable() != null);
		assertEquals(640, ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth());
		// The tapped photo is written to the service's temporary picture folder under its own
		// name.
		assertTrue(new File(MessageService.PICTURE_FILE_TEMP, "2024_01_03_10_01_00.jpg").isFile());
	}
}
