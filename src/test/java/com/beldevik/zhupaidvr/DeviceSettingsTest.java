/*
 * Drives the settings list, the Wi-Fi screen and the time screen through DeviceRule, which opens
 * activities against a device and polls named conditions with waitFor. The helpers build a row
 * from the activity's adapter and read its info label or its background resource, so each
 * assertion checks what a row would show at a given position. A write made on one screen is
 * checked by opening a fresh SettingsActivity through settings(), which waits until row 9 shows
 * the SD space. Format and reset go through the item's confirmation dialog and then the activity's
 * cycle_progress popup.
 */
package com.beldevik.zhupaidvr;

import static com.beldevik.zhupaidvr.DeviceRule.dialogShown;
import static com.beldevik.zhupaidvr.DeviceRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.LocalDate;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.beldevik.Public.Settings;
import com.service.MessageService;

/** The settings, Wi-Fi and time screens against the device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
	@Rule
	public DeviceRule dev = new DeviceRule();

	/**
	 * Builds a fresh row with no convertView, so it reflects the adapter's current data and not a
	 * recycled view.
	 */
	static View row(SettingsActivity a, int position) {
		return a.adapter.getView(position, null, a.list_settings);
	}

	static String info(SettingsActivity a, int position) {
		return text(row(a, position), R.id.lbl_info);
	}

	/**
	 * Rows tell on from off only by the resource the background was created from, so this returns
	 * an id such as R.drawable.on and not a state flag.
	 */
	static int drawable(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	// the list once its chain of queries has come to the SD space
	SettingsActivity settings() {
		SettingsActivity a = dev.open(SettingsActivity.class);
		// Callers read rows 0 to 8 right after this returns, so they rely on the chain of queries
		// having filled those rows before it reaches row 9.
		dev.waitFor("the SD space", () -> info(a, 9).contains("GB"));
		return a;
	}

	void click(View row, int button, String shows) {
		// Blocks until a dialog with the given text shows, which is the success or failure string
		// that the set answers with.
		row.findViewById(button).performClick();
		dev.waitFor(shows, () -> dialogShown(shows));
	}

	// a confirmed format or factory reset, or its progress
	String confirm(SettingsActivity a, int position) {
		a.list_settings.performItemClick(null, position, 0);
		// In this confirmation dialog negative_btn is the button that goes ahead with the action.
		// The text is read at once, before the device can answer.
		ShadowDialog.getLatestDialog().findViewById(R.id.negative_btn).performClick();
		return text(a.cycle_progress.getContentView(), R.id.msg_2);
	}

	@Test
	public void listFillsFromTheDeviceAndThePhone() {
		SettingsActivity a = settings();
		// Positions as used here: 0 Wi-Fi name, 1 record volume, 2 parking mode, 4 record
		// parameter, 5 record length, 6 power frequency, 7 G-sensor, 8 used space, 9 total space,
		// 10 version, 11 format, 12 factory default.
		assertEquals("HDcam_0001", info(a, 0));
		assertEquals(R.drawable.on, drawable(row(a, 1).findViewById(R.id.btn_switch)));
		assertEquals(R.drawable.off, drawable(row(a, 2).findViewById(R.id.btn_switch)));
		assertEquals("1080P 30fps", info(a, 4));
		assertEquals(a.getString(R.string.three_minute), info(a, 5));
		assertEquals("50 HZ", info(a, 6));
		assertEquals(a.getString(R.string.middle), info(a, 7));
		// rows the list reuses from the quality and frequency rows show all their options again
		assertEquals(View.VISIBLE, a.adapter.getView(5, row(a, 6), a.list_settings).findViewById(R.id.btn_3).getVisibility());
		assertEquals(View.VISIBLE, a.adapter.getView(7, row(a, 4), a.list_settings).findViewById(R.id.btn_4).getVisibility());
		assertTrue(info(a, 8).startsWith(a.getString(R.string.used_)));
		// Shifting by 30 gives whole gibibytes, e.g. 68719476736 bytes >> 30 is 64, which matches
		// the label's integer total.
		assertTrue(info(a, 9).endsWith(a.getString(R.string.total_) + (dev.storage.getTotalSpace() >> 30) + " GB"));
		a.list_settings.performItemClick(null, 10, 0);
		// Tapping row 10 starts the version screen with the firmware version in the fw_version
		// extra.
		assertEquals("DVR-1.0.3", shadowOf(a).getNextStartedActivity().getStringExtra("fw_version"));
	}

	@Test
	public void togglesAndOptionsReachTheDeviceAndShowTheirSuccess() {
		SettingsActivity a = settings();
		// Each click waits for its own success dialog before the next starts, so the sets reach
		// the device one after another.
		click(row(a, 1), R.id.btn_switch, a.getString(R.string.set_record_volumn_success));
		click(row(a, 2), R.id.btn_switch, a.getString(R.string.set_parking_mode_success));
		click(row(a, 4), R.id.btn_2, a.getString(R.string.set_record_parameter_success));
		click(row(a, 5), R.id.btn_1, a.getString(R.string.set_record_length_success));
		click(row(a, 6), R.id.btn_2, a.getString(R.string.set_power_frequency_success));
		click(row(a, 7), R.id.btn_4, a.getString(R.string.set_gsensor_success));

		// A second activity queries every setting again, so the values below are what the device
		// stored, not what the first screen drew.
		SettingsActivity b = settings();
		// Row 2 started off and was toggled, so parking_mode reaching 1 shows that the device kept
		// the change.
		dev.waitFor("the parking mode", () -> b.parking_mode == 1);
		assertEquals(R.drawable.off, drawable(row(b, 1).findViewById(R.id.btn_switch)));
		assertEquals("720P 30fps", info(b, 4));
		assertEquals(a.getString(R.string.one_minute), info(b, 5));
		assertEquals("60 HZ", info(b, 6));
		assertEquals(a.getString(R.string.high), info(b, 7));
	}

	@Test
	public void formatEmptiesTheCardAndWithoutACardFails() {
		SettingsActivity a = settings();
		String completed = a.getString(R.string.format_completed);
		// please_waiting is what the popup shows before the format's answer arrives.
		assertEquals(a.getString(R.string.please_waiting), confirm(a, 11));
		dev.waitFor("the format", () -> text(a.cycle_progress.getContentView(), R.id.msg_2).equals(completed));
		// list() returning an empty array means the folders still exist but hold no files.
		assertEquals(0, new File(dev.storage, "record").list().length);
		assertEquals(0, new File(dev.storage, "picture").list().length);
		assertTrue(info(a, 9).startsWith(a.getString(R.string.used_) + "0.0 GB"));

		// Deleting the storage directory acts as a missing card, so the next format is answered
		// with format_failed.
		DeviceRule.delete(dev.storage);
		confirm(a, 11);
		dev.waitFor("the refusal", () -> dialogShown(a.getString(R.string.format_failed)));
	}

	@Test
	public void formatBeforeTheSdSpaceIsKnownCompletes() throws Exception {
		SettingsActivity a;
		// a slow device: it answers (under its own lock) only once the format is asked for
		synchronized (dev.device) {
			a = dev.open(SettingsActivity.class);
			confirm(a, 11);
		}
		// its format answer comes before the list's queries (run from the main looper) reach the SD space
		for (int i = 0; i < 1500 && new File(dev.storage, "record").list().length > 0; i++) {
			Thread.sleep(10);
		}
		// Both the completion text and the SD space must still arrive, so neither answer may be
		// lost when the format's answer comes first.
		dev.waitFor("the format", () -> text(a.cycle_progress.getContentView(), R.id.msg_2).equals(a.getString(R.string.format_completed)));
		dev.waitFor("the SD space", () -> info(a, 9).contains("GB"));
	}

	@Test
	public void refusedSetsShowTheirFailureAndEndAFactoryReset() {
		SettingsActivity a = settings();
		// With setgsensor refused, the reset ends with the popup closed and factory_default_index
		// back at -1.
		dev.device.refuse("setgsensor");
		click(row(a, 7), R.id.btn_4, a.getString(R.string.set_gsensor_fail));
		confirm(a, 12);
		dev.waitFor("the reset to end", () -> !a.cycle_progress.isShowing());
		assertEquals(-1, a.factory_default_index);

		dev.device.refuse("setrecordlength");
		confirm(a, 12);
		dev.waitFor("the refusal", () -> dialogShown(a.getString(R.string.set_record_length_fail)));
		// The refused step must both show its own failure dialog and close the popup.
		assertFalse(a.cycle_progress.isShowing());
		// A plain set still succeeds after the failed reset, so the failure leaves the screen
		// usable.
		click(row(a, 6), R.id.btn_2, a.getString(R.string.set_power_frequency_success));
	}

	@Test
	public void factoryResetRunsAllItsStepsToCompleted() {
		SettingsActivity a = settings();
		confirm(a, 12);
		dev.waitFor("the reset", () -> text(a.cycle_progress.getContentView(), R.id.msg_2).equals(a.getString(R.string.completed)));
		// msg_2 reads completed only at the end, and msg_1 names the operation as factory_default.
		assertEquals(a.getString(R.string.factory_default), text(a.cycle_progress.getContentView(), R.id.msg_1));
		SettingsActivity b = settings();
		// Tapping row 0 passes the current password in the pwd extra, which the reset has set back
		// to 12345.
		b.list_settings.performItemClick(null, 0, 0);
		assertEquals("the Wi-Fi password is reset", "12345", shadowOf(b).getNextStartedActivity().getStringExtra("pwd"));
	}

	@Test
	public void newWifiNameAndPasswordReachTheDevice() {
		SettingsWifiActivity w = dev.open(SettingsWifiActivity.class);
		w.edt_ssid.setText("HDcam_car");
		w.edt_password.setText("87654321");
		w.btn_setup.performClick();
		dev.waitFor("the restart notice", () -> dialogShown(w.getString(R.string.please_restart_device)));
		SettingsActivity a = settings();
		// A fresh list reads the new name back from the device.
		assertEquals("HDcam_car", info(a, 0));
		a.list_settings.performItemClick(null, 0, 0);
		assertEquals("87654321", shadowOf(a).getNextStartedActivity().getStringExtra("pwd"));
	}

	@Test
	public void wifiSetupAndTimeSyncTappedBeforeTheServiceConnectsShowTheirFailure() {
		// With MessageService unbindable the screens never connect, so both actions must fail
		// without reaching the device.
		shadowOf(dev.app).declareComponentUnbindable(new ComponentName(dev.app, MessageService.class));
		SettingsWifiActivity w = dev.open(SettingsWifiActivity.class);
		w.edt_ssid.setText("HDcam_car");
		w.edt_password.setText("87654321");
		w.btn_setup.performClick();
		dev.waitFor("the Wi-Fi failure", () -> dialogShown(w.getString(R.string.set_wifi_parameter_fail)));
		SettingsTimeActivity t = dev.open(SettingsTimeActivity.class);
		t.btn_sync_time.performClick();
		dev.waitFor("the sync failure", () -> dialogShown(t.getString(R.string.sync_time_failed)));
		assertTrue("sync can be pressed again", t.btn_sync_time.isEnabled());
	}

	@Test
	public void timeScreenShowsTheDeviceClockSyncsItAndTogglesAutoSync() {
		SettingsTimeActivity t = dev.open(SettingsTimeActivity.class);
		// The device clock starts in January 2020 here, so the labels show that value before any
		// sync.
		dev.waitFor("the device clock", () -> t.lbl_device_year.getText().toString().equals("2020"));
		assertEquals("01", t.lbl_device_month.getText().toString());
		t.btn_sync_time.performClick();
		dev.waitFor("the sync", () -> dialogShown(t.getString(R.string.sync_time_succeeded)));
		// After the sync the device clock must match the phone, and the year label moves to the
		// current year.
		assertTrue(dev.deviceClockIsNow());
		String year = String.valueOf(LocalDate.now().getYear());
		dev.waitFor("the shown clock", () -> t.lbl_device_year.getText().toString().equals(year));

		// Each tap flips the stored auto-sync preference. It starts true here, so it reads false
		// after one tap and true after two.
		t.btn_auto_sync_time.performClick();
		assertFalse(Settings.get_auto_sync_time(t));
		t.btn_auto_sync_time.performClick();
		assertTrue(Settings.get_auto_sync_time(t));
	}
}
