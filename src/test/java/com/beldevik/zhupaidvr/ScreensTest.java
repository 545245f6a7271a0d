package com.beldevik.zhupaidvr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.bravador.RTSPClient2;
import com.dash.Const;
import com.service.MessageService;
import com.ui.PhotoShowActivity;

/** The screens that need no device: they open, show what they are given and refuse empty input. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void serviceWithNoDevice() {
		DeviceRule.delete(new File(Const.download_path)); // an empty phone
		Application app = RuntimeEnvironment.getApplication();
		// commit() writes at once, so the address is stored before the service is created.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Const.DEVICE_IP, "127.0.0.1").commit();
		MessageService s = Robolectric.buildService(MessageService.class).create().get();
		// Any bind to MessageService now gets this instance's binder, so activities connect
		// without a service being started.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessageService.class), s.onBind(null));
	}

	static String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull("a dialog shows", d);
		assertTrue(d.isShowing());
		// A missing dialog fails on the assert above rather than with a null pointer. The text
		// comes from the custom layout's message view.
		return ((TextView) d.findViewById(R.id.message)).getText().toString();
	}

	@Test
	public void mainShowsVersionAndEachButtonOpensItsScreen() {
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		assertEquals("- ver: 1.0 -", a.lbl_version.getText().toString());
		View[] buttons = { a.btn_preview, a.btn_preview_2, a.btn_settings, a.btn_settings_2, a.btn_sdcard,
				a.btn_sdcard_2, a.btn_mobile, a.btn_mobile_2, a.btn_help, a.btn_help_2 };
		Class<?>[] screens = { RTSPClient2.class, SettingsActivity.class, SDCardActivity.class,
				MobileActivity.class, HelpActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].performClick();
			Intent next = shadowOf(a).getNextStartedActivity();
			// Buttons come in pairs, so i / 2 picks the screen: buttons 0 and 1 open RTSPClient2,
			// and buttons 8 and 9 open HelpActivity.
			assertEquals(screens[i / 2].getName(), next.getComponent().getClassName());
		}
	}

	@Test
	public void helpShowsItsTitleAndBackCloses() {
		HelpActivity a = Robolectric.setupActivity(HelpActivity.class);
		assertEquals(a.getString(R.string.help), a.lbl_title.getText().toString());
		a.btn_back.performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void versionScreenShowsAppAndFirmwareVersions() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SettingsVersionActivity.class)
				.putExtra("fw_version", "FW-2.3");
		SettingsVersionActivity a = Robolectric.buildActivity(SettingsVersionActivity.class, i).setup().get();
		ListView list = a.list_settings;
		// A ListView has no child rows until it is measured and laid out. A 480 × 800 frame gives
		// room for the two rows read below.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals("1.0", ((TextView) list.getChildAt(0).findViewById(R.id.lbl_info)).getText().toString());
		assertEquals("FW-2.3", ((TextView) list.getChildAt(1).findViewById(R.id.lbl_info)).getText().toString());
	}

	@Test
	public void wifiSettingsRefuseAnEmptySsidThenAnEmptyPassword() {
		SettingsWifiActivity a = Robolectric.setupActivity(SettingsWifiActivity.class);
		a.edt_ssid.setText("");
		a.edt_password.setText("secret");
		a.btn_setup.performClick();
		assertEquals(a.getString(R.string.please_input_ssid), dialogMessage());
		// obj stays null because the empty SSID stopped the request before anything was built.
		assertNull(a.obj);
		a.edt_ssid.setText("CAM");
		a.edt_password.setText("");
		a.btn_setup.performClick();
		assertEquals(a.getString(R.string.please_input_password), dialogMessage());
		assertNull("nothing was sent", a.obj);
	}

	@Test
	public void phoneFilesOnAnEmptyPhoneListNothingAndAskForASelection() {
		MobileActivity a = Robolectric.setupActivity(MobileActivity.class);
		// With the download folder deleted, the video tab lists nothing, and the photo tab lists
		// nothing below.
		assertEquals(0, a.mListViewData.size());
		a.btn_tab_photo.performClick();
		// the display's frames run the tab bar's slide to its end
		a.img_tab_bar.getAnimation().getTransformation(SystemClock.uptimeMillis() + 1000, new Transformation());
		// Once the slide ends, mode reads 2 for the photo tab.
		assertEquals(2, a.mode);
		assertEquals(0, a.mListViewData.size());
		String select = a.getString(R.string.please_select_file_first);
		a.btn_share.performClick();
		assertEquals(select, dialogMessage());
		// The first dialog is dismissed so that dialogMessage finds the one raised by delete.
		ShadowDialog.getLatestDialog().dismiss();
		a.btn_delete.performClick();
		assertEquals(select, dialogMessage());
	}

	@Test
	public void phoneFilesSkipNamesWithoutTheDateAndTime() throws Exception {
		File record = new File(Const.download_path, "record");
		record.mkdirs();
		for (String name : new String[] { "2024_01_02_03_04_05.avi", "clip.avi", "my_car_clip.avi" }) {
			new File(record, name).createNewFile();
		}
		MobileActivity a = Robolectric.setupActivity(MobileActivity.class);
		// Only the name made of date and time fields is kept. clip.avi and my_car_clip.avi are
		// skipped, which leaves one day group with one cell.
		assertEquals(1, a.mListViewData.size());
		assertEquals(1, a.mListViewData.get(0).getGridViewCount());
		assertEquals("2024_01_02_03_04_05.avi", a.mListViewData.get(0).getGridViewName(0));
	}

	@Test
	public void photoViewShowsAFileAndNothingForAMissingOne() throws Exception {
		File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.jpg");
		Bitmap b = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			// An 8 × 6 JPEG is written so the shown bitmap's width can be checked as 8.
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ImageView img = photo(jpg.getPath()).findViewById(R.id.img_pic);
		Bitmap shown = ((BitmapDrawable) img.getDrawable()).getBitmap();
		assertEquals(8, shown.getWidth());
		img = photo(jpg.getPath() + ".missing").findViewById(R.id.img_pic);
		// A missing file still yields a BitmapDrawable, but one whose bitmap is null.
		assertNull(((BitmapDrawable) img.getDrawable()).getBitmap());
	}

	private Activity photo(String path) {
		// PhotoShowActivity takes the file path from the filename extra.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PhotoShowActivity.class).putExtra("filename", path);
		return Robolectric.buildActivity(PhotoShowActivity.class, i).setup().get();
	}
}
