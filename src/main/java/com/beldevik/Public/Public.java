/*
 * Static helpers with no state of their own: each call reads the clock, package manager, external
 * storage or file system afresh. Screens use them to create the download folders under
 * Const.download_path, read date fields and the UTC offset, and report the app version and free
 * space. They also show CamAlertDialog dialogs, which can close on a timer, and hand a list of
 * URIs to the share chooser.
 */
package com.beldevik.Public;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import com.beldevik.zhupaidvr.R;
import com.dash.Const;
import com.ui.CamAlertDialog;

/**
 * Helpers shared by the screens: start of a screen, the phone's clock and storage, dialogs and sharing.
 */
public class Public {

	// Every screen calls this first: the app's download folders must exist.
	public static void initState(Activity activity) {
		// mkdirs also creates missing parents, so record and protect come into being along with
		// their thumbnail folders; a folder that already exists is left as it is.
		String[] dirs = { "/record/thumbnail", "/protect/thumbnail", "/picture" };
		for (String dir : dirs) {
			new File(Const.download_path + dir).mkdirs();
		}
	}

	/**
	 * Each getter builds a new Calendar, so reading several fields by separate calls can straddle
	 * a change, e.g. the minute rolling over between get_minute and get_second.
	 */
	public static int get_year() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	public static int get_month() {
		// Calendar.MONTH counts January as 0, so one is added: March gives 2 + 1 = 3.
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	public static int get_day() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	public static int get_hour() {
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}

	public static int get_minute() {
		return Calendar.getInstance().get(Calendar.MINUTE);
	}

	public static int get_second() {
		return Calendar.getInstance().get(Calendar.SECOND);
	}

	// The phone's offset from UTC, e.g. "+0800".
	public static String getTimeZone() {
		// Pattern Z gives a sign and four digits for the default time zone, so an offset of five
		// and a half hours reads +0530.
		return new SimpleDateFormat("Z").format(new Date());
	}

	public static String getAppVersionName(Context context) {
		try {
			// Flag 0 asks for no extra package data, since only versionName is read.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package yields an empty string instead of an exception.
			return "";
		}
	}

	public static long getAvailableExternalMemorySize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// getAvailableBytes counts what an app may use, which can be less than the free space; the
		// total below counts the whole volume.
		return stat.getAvailableBytes();
	}

	public static long getTotalExternalMemorySize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getTotalBytes();
	}

	public static String format_disk_size(long size) {
		// Binary units: 1610612736 bytes is at least 1024^3 and prints 1.50GB, and anything under
		// 1 MiB, zero included, prints in KB, so 512 gives 0.50KB. String.format uses the default
		// locale, so the decimal separator may be a comma.
		if (size >= 1024L * 1024 * 1024) {
			return String.format("%.2fGB", size / (1024f * 1024 * 1024));
		} else if (size >= 1024L * 1024) {
			return String.format("%.2fMB", size / (1024f * 1024));
		}
		return String.format("%.2fKB", size / 1024f);
	}

	public static CamAlertDialog show_dialog(String title, String message, String button, Activity activity) {
		// The button has a null listener; the returned dialog lets the timed overload close it
		// later.
		return new CamAlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(button, null).show();
	}

	// The dialog closes itself after the given milliseconds.
	public static void show_dialog(String title, String message, String button, Activity activity, int millis) {
		final CamAlertDialog dialog = show_dialog(title, message, button, activity);
		// new Handler() binds to the calling thread's looper, so this must run on a thread that
		// has one. The isShowing check skips dismiss when the dialog is already gone.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}, millis);
	}

	public static void ShowAlert(String title, String message, Activity activity) {
		// Unlike show_dialog, this sets the error flag, fixes the button label and does not return
		// the dialog.
		new CamAlertDialog.Builder(activity).setTitle(title).setMessage(message).setIsError(true)
				.setPositiveButton(R.string.ok, null).show();
	}

	public static void shareMultipleFile(Activity activity, ArrayList<Uri> uris, boolean photos) {
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		// One MIME type covers the whole list, so uris should hold only photos or only videos.
		intent.setType(photos ? "image/*" : "video/*");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		// createChooser shows a picker titled with R.string.share each time, rather than going
		// straight to a default app.
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
	}
}
