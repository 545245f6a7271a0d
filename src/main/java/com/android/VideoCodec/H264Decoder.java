/*
 * Native bindings to the Recorder library that write a recording file: initRecoder opens it,
 * recordVideo and recordAudio append buffers, and closeVideoRecorder then closeRecoder end it.
 */
package com.android.VideoCodec;

public class H264Decoder {

	static {
		try {
			System.loadLibrary("Recorder");
		} catch (UnsatisfiedLinkError ule) {
			System.out.println("loadLibrary(Recorder)," + ule.getMessage());
		}
	}

	public native static boolean initRecoder(String filename,int WIDTH,int HEIGHT,int fps);

	public native static void recordVideo(byte[] buff, int length, int iFrameFlag);
	public native static void recordAudio(byte[] buff, int length);
	
    public native  static boolean closeVideoRecorder();
    public native  static boolean closeRecoder();
    public native  static void codecInit2();
		
	
}
