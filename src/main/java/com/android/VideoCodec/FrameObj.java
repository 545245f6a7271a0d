/*
 * Carries one encoded video frame through the recording queue: its data, timestamp and key-frame
 * flag. The array is kept by reference, so edits made to it reach the caller's bytes.
 */
package com.android.VideoCodec;

public class FrameObj {
	int mTimeStamp;
	byte[] framedata;
	boolean isKeyFrame = false;

	public FrameObj(byte[] data, int timeStamp, boolean iFrameFlag) {
		mTimeStamp = timeStamp;
		framedata = data;
		isKeyFrame = iFrameFlag;
	}

	public void setTimeStamp(int timeStamp) {
		mTimeStamp = timeStamp;
	}

	public int getTimeStamp() {
		return mTimeStamp;
	}

	public void setIFrameTag(boolean isIFrame) {
		isKeyFrame = isIFrame;
	}

	public boolean getIframeTag() {
		return isKeyFrame;
	}

	public void setData(byte[] data) {
		framedata = data;
	}

	public byte[] getData() {
		return framedata;
	}

}
