/*
 * What the native stand-ins hand to the app's static Java callbacks, shared by quatetec_live2.c
 * and player.c: byte arrays, and H.264 packets in the form the screens take them
 * (RTSPClient2.show, PlayerActivity.onReceiveVideoData), Annex-B with 4-byte start codes, and
 * SPS and PPS in front of each key frame.
 */
#include <jni.h>
#include <stdint.h>
#include <libavcodec/avcodec.h>

/* Looks up the class and its two callbacks as the library loads, with the loader that loads it
 * (FindClass from a native thread would use the system class loader): the JNI version, or
 * JNI_ERR. */
static jint find_callbacks(JavaVM *vm, const char *name, jclass *c, const char *m0, const char *sig0,
			   jmethodID *id0, const char *m1, const char *sig1, jmethodID *id1)
{
	JNIEnv *env;
	jclass found;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK
	    || !(found = (*env)->FindClass(env, name)))
		return JNI_ERR;
	*c = (*env)->NewGlobalRef(env, found);
	*id0 = (*env)->GetStaticMethodID(env, found, m0, sig0);
	*id1 = (*env)->GetStaticMethodID(env, found, m1, sig1);
	return *id0 && *id1 ? JNI_VERSION_1_6 : JNI_ERR;
}

/* A new byte[] of pre[0..npre) then p[0..n), or NULL when there is no memory for it. */
static jbyteArray byte_array(JNIEnv *env, const uint8_t *pre, int npre, const uint8_t *p, int n)
{
	jbyteArray a = (*env)->NewByteArray(env, npre + n);
	if (!a) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	if (npre)
		(*env)->SetByteArrayRegion(env, a, 0, npre, (const jbyte *)pre);
	(*env)->SetByteArrayRegion(env, a, npre, n, (const jbyte *)p);
	return a;
}

/* After a callback on the array: what it threw is logged and cleared, so the native side goes
 * on, and the array is let go. */
static void called(JNIEnv *env, jbyteArray a)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, a);
}

/* Bit n is set when NAL unit type n occurs in the Annex-B buffer. */
static unsigned nal_types(const uint8_t *p, int n)
{
	unsigned t = 0;
	for (int i = 0; i + 3 < n; i++)
		if (p[i] == 0 && p[i + 1] == 0 && p[i + 2] == 1) {
			t |= 1u << (p[i + 3] & 31);
			i += 3;
		}
	return t;
}

/* What goes in front of the packet, its length in *n: the stream's SPS and PPS (from the SDP or
 * the file's header) for a key frame that carries none in band, else one zero byte when the
 * first start code has 3 bytes, else nothing. */
static const uint8_t *annexb_prefix(const AVCodecParameters *par, const AVPacket *pkt, int *n)
{
	static const uint8_t zero[1];
	unsigned types = nal_types(pkt->data, pkt->size);

	if ((types & 1u << 5) && !(types & 1u << 7) && par->extradata_size > 4 && par->extradata[0] == 0) {
		*n = par->extradata_size;
		return par->extradata;
	}
	*n = pkt->size > 3 && pkt->data[2] == 1;
	return zero;
}
