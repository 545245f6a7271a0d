/*
 * Each public method turns its arguments into a JSONObject through make, with "type" set to one of
 * the constants and the other fields under the device's names. The objects are only built here; a
 * caller sends them as text through MessageService.send. The class holds no state, so one instance
 * can serve every screen.
 */
package com.device;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the device's JSON requests, keyed by "type" like CustomCommand. The answers and what
 * MessageService makes of them are described at the top of MessageService.
 */
public class DeviceCommand {
	/**
	 * The same strings come back as the answers' type, which MessageService's ACTIONS table maps
	 * to broadcasts; changing one here alone would leave its answer unmatched.
	 */
	public static final String SYNC_TIME = "synctime";
	public static final String HEART_BEAT = "heartbeat";
	public static final String GET_DEVICE_PARAMETER = "getdeviceparameter";
	public static final String GET_RECORD_STATUS = "getrecordstatus";
	public static final String GET_SD_SPACE = "getsdspace";
	public static final String SET_RECORD_AUDIO_STATUS = "setrecordaudiostatus";
	public static final String SET_RECORD_PARAMETERS = "setrecordparameters";
	public static final String SET_RECORD_LENGTH = "setrecordlength";
	public static final String SET_POWER_FREQUENCY = "setpowerfrequency";
	public static final String SET_GSENSOR = "setgsensor";
	public static final String SET_WIFI_PARAMETERS = "setwifiparameters";
	public static final String SET_SD_FORMAT = "setsdformat";
	public static final String STREAM_VIDEO = "streamvideo";
	public static final String STREAM_VIDEO_FINISH = "streamvideofinish";
	public static final String SET_RECORD_STATUS = "setrecordstatus";
	public static final String TAKE_PICTURE = "takepicture";
	public static final String GET_BATTERY_STATUS = "getbatterystatus";
	public static final String GET_VIDEO_LIST = "getvideolist";
	public static final String GET_INDEX_FILE = "getindexfile";
	public static final String DOWNLOAD_FILE = "downloadfile";
	public static final String DOWNLOAD_FILE_FINISH = "downloadfilefinish";
	public static final String DELETE_FILE = "deletefile";

	// type followed by name/value pairs
	private static JSONObject make(String type, Object... pairs) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", type);
			// Pairs are read two at a time and i + 1 < length drops a trailing unpaired name, so
			// ("a", 1, "b") yields only a:1. A name that is not a String throws an uncaught
			// ClassCastException.
			for (int i = 0; i + 1 < pairs.length; i += 2) {
				obj.put((String) pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			// put throws JSONException for a non-finite double, and the object built so far is
			// still returned; a null value is simply left out, since put with null removes the
			// name.
			e.printStackTrace();
		}
		return obj;
	}

	// timezone: the phone's offset from UTC, e.g. "+0800"
	public JSONObject SyncTime(int year, int month, int day, int hour, int min, int sec, String timezone) {
		// The field names min and sec are short forms and must stay exactly as written.
		return make(SYNC_TIME, "year", year, "month", month, "day", day,
				"hour", hour, "min", min, "sec", sec, "timezone", timezone);
	}

	public JSONObject getHeartBeatByte() {
		return make(HEART_BEAT);
	}

	public JSONObject GetDeviceParameter() {
		return make(GET_DEVICE_PARAMETER);
	}

	public JSONObject GetRecordStatus() {
		return make(GET_RECORD_STATUS);
	}

	public JSONObject GetSDSpace() {
		return make(GET_SD_SPACE);
	}

	// volume 0 (no sound) to 100
	public JSONObject SetRecordAudioStatus(int volume) {
		return make(SET_RECORD_AUDIO_STATUS, "volume", volume);
	}

	// resolution: 2 1080P, 1 720P
	public JSONObject SetRecordParameters(long bitrate, int fps, int resolution) {
		// bitrate is a long and is boxed as Long; MessageService reads an answer's bitrate back
		// with getLong for the same reason.
		return make(SET_RECORD_PARAMETERS, "bitrate", bitrate, "fps", fps, "resolution", resolution);
	}

	// minutes per recording
	public JSONObject SetRecordLength(int length) {
		return make(SET_RECORD_LENGTH, "length", length);
	}

	public JSONObject SetPowerFrequency(int frequency) {
		return make(SET_POWER_FREQUENCY, "powerfrequency", frequency);
	}

	public JSONObject SetGSensor(int sensitivity) {
		return make(SET_GSENSOR, "gsensor_sensitivity", sensitivity);
	}

	public JSONObject SetSDFormat() {
		return make(SET_SD_FORMAT);
	}

	// live 1 with type -1: the live view; live 0: playback of filename, type 0 normal, 1 protected
	public JSONObject StreamVideo(String filename, int live, int type) {
		// The parameter named type goes out as filetype; a null filename drops the field
		// altogether.
		return make(STREAM_VIDEO, "filename", filename, "live", live, "filetype", type);
	}

	public JSONObject StreamVideoFinish(String filename) {
		return make(STREAM_VIDEO_FINISH, "filename", filename);
	}

	// 1 start, 0 stop
	public JSONObject SetRecordStatus(int on) {
		return make(SET_RECORD_STATUS, "recstatus", on);
	}

	public JSONObject TakePicture() {
		return make(TAKE_PICTURE);
	}

	public JSONObject GetBatteryStatus() {
		return make(GET_BATTERY_STATUS);
	}

	public JSONObject GetVideoList() {
		return make(GET_VIDEO_LIST);
	}

	// 0 protected videos, 1 photos
	public JSONObject GetIndexFile(int type) {
		// These codes differ from DownloadFile's: here 0 means protected videos, while there 1
		// does.
		return make(GET_INDEX_FILE, "filetype", type);
	}

	// type: 0 video, 1 protected video, 2 photo, 4/5 thumbnail of a video/protected video
	public JSONObject DownloadFile(String filename, int pos, int type) {
		// pos is the byte offset to start from; after a failure MessageService reports the last
		// stored offset, so a resume passes that plus one, e.g. 1023 stored gives pos 1024.
		return make(DOWNLOAD_FILE, "filename", filename, "pos", pos, "filetype", type);
	}

	public JSONObject DownloadFileFinish(String filename, int type) {
		// filename and filetype go under the same names as in DownloadFile.
		return make(DOWNLOAD_FILE_FINISH, "filename", filename, "filetype", type);
	}

	public JSONObject DeleteFile(String filename, int type) {
		return make(DELETE_FILE, "filename", filename, "filetype", type);
	}
}
