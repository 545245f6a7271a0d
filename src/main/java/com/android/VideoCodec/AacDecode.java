/*
 * Native AAC audio decoding from the AacDecode library: call audioDecodeInit first, then
 * audioDecode for each input buffer into outbuf, then audioDecodeDeAlloc.
 */
package com.android.VideoCodec;

public class AacDecode {

	static {
		try {
			System.loadLibrary("AacDecode");
		} catch (UnsatisfiedLinkError ule) {
			System.out.println("loadLibrary(Recorder)," + ule.getMessage());
		}
	}

	public native static int audioDecodeInit();

	public native static int audioDecode(byte[] inbuf, int len, byte[] outbuf);

	public native static void audioDecodeDeAlloc();
}
