package com.dash;

import android.os.Environment;

/**
 * Paths of the app's folders on external storage, and where the device is reached.
 */
public class Const {
	/**
	 * Computed once when the class loads, so every path below stays fixed for the process.
	 */
	public static final String download_path = Environment.getExternalStorageDirectory().getPath() + "/ZhupaiDVR";
	/**
	 * Filled by MessageService from getvideolist answers and deleted by MessageService.getList
	 * before a new request.
	 */
	public static final String file_list_path = download_path + "/filelist.txt";
	public static final String file_index_path = download_path + "/fileindex.txt";
	public static final String PHONE_RECORD_PATH = download_path + "/phone_record";

	// The device's address is a setting (default SharedPreferences) so that it can be pointed elsewhere.
	public static final String DEVICE_IP = "DEVICE_IP";
	public static final String DEFAULT_DEVICE_IP = "192.168.99.1";
	/**
	 * Only the address is a setting; the port is fixed.
	 */
	public static final int DEVICE_PORT = 8088;
}
