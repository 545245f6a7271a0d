package com.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.dash.Const;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;

/**
 * The link to the device: a TCP connection to the address setting (Const.DEVICE_IP) on
 * Const.DEVICE_PORT, UTF-8, one JSON object per line each way.
 *
 * Requests are DeviceCommand's objects. Every answer carries the request's "type" and the
 * fields the screens read, under the same names (a "status" is the device's: message id << 8,
 * low byte 0 on success). An answer becomes the broadcast of ACTIONS with each field as an extra
 * (text as String, "bitrate" as long, other numbers as int). Heartbeats get no answer.
 * - getvideolist / getindexfile: "lines" (array of list lines, or ["error:reading"] /
 *   ["error:exist"]), stored at Const.file_list_path / file_index_path before the broadcast;
 *   getindexfile also "sdisfull", and a status with a non-zero low byte means failure.
 * - downloadfile: {"type":"filedata","filename","pos","size","data"} lines, data a base64 chunk
 *   written at pos, then {"type":"downloadfile","filename","status"}. Lost link or failure:
 *   status 69377 and "pos" the offset of the last byte stored, so a resume asks for pos + 1.
 */
public class MessageService extends Service {
	private static final String TAG = "MessageService";
	public static final String PICTURE_FILE_TEMP = Const.download_path + "/tmp";
	/**
	 * 69376 is 271 << 8: low byte 0, a success.
	 */
	public static final int DOWNLOAD_OK = 69376;
	/**
	 * The same id with low byte 1, a failure.
	 */
	public static final int DOWNLOAD_FAIL = 69377;

	// answer type, broadcast action
	private static final String[] ACTIONS = {
		"synctime", "BROADCAST_SYNC_TIME",
		"getdeviceparameter", "BROADCAST_GET_DEVICE_PARAMETER",
		"getrecordstatus", "BROADCAST_GET_RECORD_STATUS",
		"getsdspace", "BROADCAST_GET_SD_SPACE",
		"get_parking_mode", "BROADCAST_GET_PARKING_MODE",
		"setrecordaudiostatus", "BROADCAST_SET_RECORD_VOLUMN",
		"setrecordparameters", "BROADCAST_SET_RECORD_PARAMETER",
		"setrecordlength", "BROADCAST_SET_RECORD_LENGTH",
		"setpowerfrequency", "BROADCAST_SET_POWER_FRQUENCY",
		"setgsensor", "BROADCAST_SET_GSENSOR",
		"setwifiparameters", "BROADCAST_SET_WIFI_PARAMETER",
		"setsdformat", "BROADCAST_SET_SD_FORMAT",
		"streamvideo", "BROADCAST_STREAM_VIDEO",
		"setrecordstatus", "BROADCAST_SET_RECORD_STATUS",
		"takepicture", "BROADCAST_TAKE_PICTURE",
		"getbatterystatus", "BROADCAST_GET_BATTERY_STATUS",
		"getvideolist", "BROADCAST_GET_VIDEO_LIST",
		"getindexfile", "BROADCAST_GET_INDEX_FILE",
		"downloadfile", "BROADCAST_DOWNLOAD_FILE",
		"downloadfilefinish", "BROADCAST_DOWNLOAD_FILE_FINISH",
		"deletefile", "BROADCAST_DELETE_FILE",
	};

	private final IBinder binder = new ServiceBinder();
	private Handler handler;
	/**
	 * Read by isSocketAlive without the lock.
	 */
	private volatile Socket socket;
	private Writer out;
	/**
	 * Guarded by this object's lock, like connect, so once set no later connect reopens the link.
	 */
	private boolean destroyed;

	// the download in progress, set by the screens before DownloadFile
	private volatile String downloadName;
	private volatile boolean downloadResume;
	private volatile int downloadType;
	/**
	 * Guarded by downloadLock. Null whenever no download file is open.
	 */
	private RandomAccessFile downloadFile;
	private final Object downloadLock = new Object();

	public class ServiceBinder extends Binder {
		public MessageService getService() {
			return MessageService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(getMainLooper());
		// Connecting blocks for up to 3 s, and Android forbids network calls on the main thread.
		new Thread() {
			public void run() {
				connect();
			}
		}.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		announce();
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		announce();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// true makes the system call onRebind when a screen binds again, and that announces the
		// link.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		announce();
		// The system restarts the service after killing it.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		synchronized (this) {
			destroyed = true;
			disconnect();
		}
	}

	// A screen that arrives while the link is up learns it too.
	private void announce() {
		if (isSocketAlive()) {
			// Screens that arrive while the link is down hear nothing until connect() succeeds.
			broadcast(new Intent("broadcast_socket_connect"));
		}
	}

	public boolean isSocketAlive() {
		// A link the device dropped still counts as alive until the reader sees the end.
		return socket != null && !socket.isClosed();
	}

	/** Sends one request, connecting first when the link is down. False when it could not be sent. */
	public synchronized boolean send(String json) {
		// This may block for the 3 s connect timeout on the caller's thread.
		if (!connect()) {
			return false;
		}
		try {
			// The newline ends the request. JSONObject text escapes newlines inside strings, so
			// one object stays one line.
			out.write(json + "\n");
			out.flush();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "send: " + e);
			// The next send connects again.
			disconnect();
			return false;
		}
	}

	/** Drops the link and connects again, off the caller's thread. */
	public void reconnect() {
		new Thread() {
			public void run() {
				// Holding the lock across both steps keeps any send from slipping in between.
				synchronized (MessageService.this) {
					disconnect();
					connect();
				}
			}
		}.start();
	}

	/** A list is about to be asked for: the stored ones are stale. */
	public void getList() {
		// A screen waiting for a file then sees only the one stored from the fresh answer.
		new File(Const.file_list_path).delete();
		new File(Const.file_index_path).delete();
	}

	/** resume: the next download goes on at the end of the file already there. */
	public void setDownloadFile(String name, boolean resume) {
		// Read when the first chunk opens the file; a change during a download moves neither the
		// open file nor the data.
		downloadName = name;
		downloadResume = resume;
	}

	public void setDownloadFileType(int type) {
		downloadType = type;
	}

	/** Removes the file being downloaded. */
	public void deleteRecordFile() {
		synchronized (downloadLock) {
			closeDownload();
			// This also removes a finished file of the same name and type.
			if (downloadName != null) {
				downloadTarget().delete();
			}
		}
	}

	private File downloadTarget() {
		String dir;
		// 0 video, 1 protected, 2 photo, 3 temporary picture folder, 5/6 thumbnails; any other
		// type lands in download_path itself.
		switch (downloadType) {
		case 0: dir = Const.download_path + "/record"; break;
		case 1: dir = Const.download_path + "/protect"; break;
		case 2: dir = Const.download_path + "/picture"; break;
		case 3: dir = PICTURE_FILE_TEMP; break;
		case 5: dir = Const.download_path + "/record/thumbnail"; break;
		case 6: dir = Const.download_path + "/protect/thumbnail"; break;
		default: dir = Const.download_path;
		}
		return new File(dir, downloadName);
	}

	private synchronized boolean connect() {
		if (isSocketAlive()) {
			return true;
		}
		if (destroyed) {
			return false;
		}
		// Read on every connect, so a changed address applies from the next connection.
		String ip = PreferenceManager.getDefaultSharedPreferences(this).getString(Const.DEVICE_IP, Const.DEFAULT_DEVICE_IP);
		final Socket s = new Socket();
		try {
			// Connecting times out after 3000 ms. Reads have no timeout.
			s.connect(new InetSocketAddress(ip, Const.DEVICE_PORT), 3000);
			out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "connect: " + e);
			try {
				s.close();
			} catch (IOException e1) {
			}
			return false;
		}
		// Set before the reader starts, so the reader's socket == s check matches this connection.
		socket = s;
		Log.i(TAG, "connected to " + ip);
		new Thread() {
			public void run() {
				// Each connection has its own reader bound to s. An old reader ending after a
				// reconnect leaves the new socket alone.
				read(s);
			}
		}.start();
		broadcast(new Intent("broadcast_socket_connect"));
		return true;
	}

	private synchronized void disconnect() {
		if (socket != null) {
			try {
				// Closing makes the reader's readLine throw, which ends that thread.
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}
	}

	// The reader thread of one connection.
	private void read(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				try {
					answer(new JSONObject(line));
				} catch (JSONException e) {
					// A line that is not JSON, or an answer missing a required field, is skipped
					// and the link stays up.
					Log.e(TAG, "bad answer: " + line);
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "read: " + e);
		}
		synchronized (this) {
			// A newer connection may already have replaced s.
			if (socket == s) {
				disconnect();
			}
		}
		// a download cut off by the lost link
		synchronized (downloadLock) {
			// An open file means chunks came but no closing downloadfile answer did.
			if (downloadFile != null) {
				closeDownload();
				downloadEnded(downloadName, DOWNLOAD_FAIL);
			}
		}
	}

	private void answer(JSONObject a) throws JSONException {
		String type = a.optString("type");
		if (type.equals("filedata")) {
			filedata(a);
			return;
		}
		if (type.equals("downloadfile")) {
			synchronized (downloadLock) {
				// Closed before the broadcast, so the file is complete when receivers read it.
				closeDownload();
			}
			// Falls back to downloadName when the answer has no filename.
			downloadEnded(a.optString("filename", downloadName), a.optInt("status"));
			return;
		}
		// A missing status reads as 0, which counts as success.
		int status = a.optInt("status");
		if (type.equals("getvideolist")) {
			// Stored before the broadcast, so receivers can read the file.
			store(Const.file_list_path, a.optJSONArray("lines"));
		} else if (type.equals("getindexfile")) {
			// A non-zero low byte sends only the failure broadcast: no lines are stored and
			// BROADCAST_GET_INDEX_FILE is not sent.
			if ((status & 0xff) != 0) {
				broadcast(new Intent("BROADCAST_GET_INDEX_FILE_FILE_FAIL").putExtra("status", status));
				return;
			}
			store(Const.file_index_path, a.optJSONArray("lines"));
		}
		// ACTIONS is read in pairs, so it must keep an even length. Types not in it are dropped;
		// downloadfile answers are broadcast by downloadEnded instead.
		for (int i = 0; i < ACTIONS.length; i += 2) {
			if (ACTIONS[i].equals(type)) {
				broadcast(extras(new Intent(ACTIONS[i + 1]), a));
			}
		}
	}

	private static Intent extras(Intent intent, JSONObject a) throws JSONException {
		Iterator<String> keys = a.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Arrays such as "lines", objects, booleans and JSON null become no extra.
			Object v = a.get(key);
			if (v instanceof String) {
				intent.putExtra(key, (String) v);
			} else if (key.equals("bitrate")) {
				intent.putExtra(key, a.getLong(key));
			} else if (v instanceof Number) {
				// Read with getInt, so a fraction is dropped.
				intent.putExtra(key, a.getInt(key));
			}
		}
		return intent;
	}

	private void store(String path, JSONArray lines) {
		File f = new File(path);
		// The folder may not exist yet.
		f.getParentFile().mkdirs();
		try {
			FileWriter w = new FileWriter(f);
			// A missing array writes an empty file.
			for (int i = 0; lines != null && i < lines.length(); i++) {
				w.write(lines.optString(i) + "\n");
			}
			w.close();
		} catch (IOException e) {
			Log.e(TAG, "store " + path + ": " + e);
		}
	}

	private void filedata(JSONObject a) throws JSONException {
		synchronized (downloadLock) {
			try {
				// The file opens on the first chunk. Without resume the old file is deleted first,
				// so a shorter download leaves no old tail.
				if (downloadFile == null) {
					File f = downloadTarget();
					f.getParentFile().mkdirs();
					if (!downloadResume) {
						f.delete();
					}
					downloadFile = new RandomAccessFile(f, "rw");
				}
				byte[] data = Base64.decode(a.getString("data"), Base64.DEFAULT);
				long pos = a.getLong("pos");
				// Seeking to pos puts a resumed chunk, or one out of order, in its place.
				downloadFile.seek(pos);
				downloadFile.write(data);
				// A missing size counts as the bytes so far, so that chunk shows 100.
				long size = a.optLong("size", pos + data.length);
				// For example, pos 1000 with 500 bytes of a 3000-byte file gives 50. A size of 0
				// gives 100.
				int percent = size > 0 ? (int) ((pos + data.length) * 100 / size) : 100;
				broadcast(new Intent("broadcast_download_percent").putExtra("percent", percent));
			} catch (IOException e) {
				// A failed write is only logged; the download goes on.
				Log.e(TAG, "download: " + e);
			}
		}
	}

	// with downloadLock held
	private void closeDownload() {
		if (downloadFile != null) {
			try {
				downloadFile.close();
			} catch (IOException e) {
			}
			downloadFile = null;
		}
	}

	private void downloadEnded(String name, int status) {
		Intent intent = new Intent("BROADCAST_DOWNLOAD_FILE").putExtra("filename", name).putExtra("status", status);
		// A success, or a download with no name, gets no pos.
		if (status != DOWNLOAD_OK && downloadName != null) {
			// The offset of the last byte stored. For example, 4096 bytes gives 4095, so a resume
			// asks for 4096. A missing or empty file gives -1, so the resume asks for 0.
			intent.putExtra("pos", (int) downloadTarget().length() - 1);
		}
		broadcast(intent);
	}

	// Broadcasts go out from the main thread, in the order they were made.
	private void broadcast(final Intent intent) {
		// Handler posts run in the order they were made.
		handler.post(new Runnable() {
			public void run() {
				sendBroadcast(intent);
			}
		});
	}
}
