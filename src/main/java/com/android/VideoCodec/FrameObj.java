package com.android.VideoCodec;

/**
 * Holds one encoded video frame with its timestamp and key-frame flag; the byte array is kept by
 * reference, not copied.
 */
public class FrameObj {
	int mTtimeStamp;
	byte[] framedata;
	boolean isKeyFrame = false;

	public FrameObj(byte[] data, int TimeStamp, boolean IFrameFalg) {
		mTtimeStamp = TimeStamp;
		framedata = data;
		isKeyFrame = IFrameFalg;
	}

	public void setTimeStamp(int timeStamp) {
		mTtimeStamp = timeStamp;
	}

	public int getTimeStamp() {
		return mTtimeStamp;
	}

	public void setIFramTag(boolean isIFrame) {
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
