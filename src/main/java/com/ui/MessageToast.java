package com.ui;

import android.content.Context;
import android.widget.Toast;

import com.beldevik.zhupaidvr.R;

/**
 * Shows the device's answer to a snapshot: a status whose low byte is 0 is a success.
 */
public class MessageToast {
	public static void show(Context context, int status) {
		// Only the low byte counts: 256 is a success, 257 a failure.
		int msg = (status & 0xff) == 0 ? R.string.take_picture_success : R.string.take_picture_fail;
		Toast.makeText(context, context.getString(msg), Toast.LENGTH_SHORT).show();
	}
}
