/*
 * libQuatetecLive2: a small replacement for the camera maker's live-view library used by
 * com.bravador.RTSPClient2. It hands the work to FFmpeg's libavformat: an RTSP client over TCP
 * whose receive thread passes each H.264 access unit (Annex-B) to RTSPClient2.show and each raw
 * AAC frame (no ADTS header) to RTSPClient2.onAudioData.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <libavformat/avformat.h>
#include "tojava.h"

static JavaVM *jvm;
static jclass client;              /* RTSPClient2 as the app's class loader sees it */
static jmethodID show_id, audio_id;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static char url[2048];
static AVFormatContext *ic;        /* the session made by setup(), NULL when none */
static pthread_t thread;
static int receiving;              /* the receive thread exists and is not joined yet */
static volatile int stopping;      /* makes libavformat's blocking calls give up */

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
	jvm = vm;
	return find_callbacks(vm, "com/bravador/RTSPClient2", &client, "show", "([BD)V", &show_id,
			      "onAudioData", "([BI)V", &audio_id);
}

static int interrupted(void *opaque)
{
	return stopping;
}

static void call(JNIEnv *env, jmethodID m, const uint8_t *pre, int npre, const uint8_t *p, int n,
		 double t)
{
	jbyteArray a = byte_array(env, pre, npre, p, n);
	if (!a)
		return;
	if (m == show_id)
		(*env)->CallStaticVoidMethod(env, client, m, a, t);
	else
		(*env)->CallStaticVoidMethod(env, client, m, a, (jint)t);
	called(env, a);
}

static void *receive(void *arg)
{
	JNIEnv *env;
	AVPacket *pkt;
	int v = av_find_best_stream(ic, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
	int a = av_find_best_stream(ic, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
	int r = 0;

	if ((*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL) != JNI_OK)
		return NULL;
	pkt = av_packet_alloc();
	while (pkt && !stopping && (r = av_read_frame(ic, pkt)) >= 0) {
		AVStream *st = ic->streams[pkt->stream_index];
		double t = pkt->pts == AV_NOPTS_VALUE ? 0 : pkt->pts * av_q2d(st->time_base);
		if (pkt->stream_index == v && st->codecpar->codec_id == AV_CODEC_ID_H264) {
			int n;
			const uint8_t *pre = annexb_prefix(st->codecpar, pkt, &n);
			call(env, show_id, pre, n, pkt->data, pkt->size, t);
		} else if (pkt->stream_index == a && st->codecpar->codec_id == AV_CODEC_ID_AAC) {
			call(env, audio_id, NULL, 0, pkt->data, pkt->size, t * 1000);
		}
		av_packet_unref(pkt);
	}
	/* The stream ended by itself: the "SN" marker lets the app play what it has queued. */
	if (!stopping && r == AVERROR_EOF)
		call(env, audio_id, NULL, 0, (const uint8_t *)"SN", 2, 0);
	av_packet_free(&pkt);
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

static void stop_receiving(void)
{
	if (receiving) {
		stopping = 1;
		pthread_join(thread, NULL);
		receiving = 0;
		stopping = 0;
	}
}

JNIEXPORT void JNICALL Java_com_bravador_RTSPClient2_initialDecode(JNIEnv *env, jobject self,
		jboolean playback, jint decode, jint config)
{
	avformat_network_init();
}

/* Remembers the URL for setup(): 0 for an rtsp:// URL with a host, -1 otherwise. */
JNIEXPORT jint JNICALL Java_com_bravador_RTSPClient2_openWithPath(JNIEnv *env, jobject self,
		jstring path)
{
	char proto[16], host[256];
	const char *s;
	int ok;

	if (!path || !(s = (*env)->GetStringUTFChars(env, path, NULL)))
		return -1;
	av_url_split(proto, sizeof proto, NULL, 0, host, sizeof host, NULL, NULL, 0, s);
	ok = !strcmp(proto, "rtsp") && host[0] && strlen(s) < sizeof url;
	pthread_mutex_lock(&mu);
	if (ok)
		strcpy(url, s);
	pthread_mutex_unlock(&mu);
	(*env)->ReleaseStringUTFChars(env, path, s);
	return ok ? 0 : -1;
}

/* The transport is always RTSP over TCP, so the mode and MTU change nothing. */
JNIEXPORT jint JNICALL Java_com_bravador_RTSPClient2_setNetworkOption(JNIEnv *env, jobject self,
		jint mode, jint mtu)
{
	return 0;
}

/* OPTIONS, DESCRIBE and SETUP (TCP interleaved), paused: 0 when the session is ready, -1 when
 * there is no URL, a session is already receiving, or the server refuses or cannot be reached. */
JNIEXPORT jint JNICALL Java_com_bravador_RTSPClient2_setup(JNIEnv *env, jobject self)
{
	AVDictionary *opt = NULL;
	int r = -1;

	pthread_mutex_lock(&mu);
	if (url[0] && !receiving) {
		avformat_close_input(&ic);
		ic = avformat_alloc_context();
		ic->interrupt_callback.callback = interrupted;
		av_dict_set(&opt, "rtsp_transport", "tcp", 0);
		av_dict_set(&opt, "initial_pause", "1", 0);
		av_dict_set(&opt, "timeout", "5000000", 0);
		r = avformat_open_input(&ic, url, NULL, &opt) < 0 ? -1 : 0;
		av_dict_free(&opt);
	}
	pthread_mutex_unlock(&mu);
	return r;
}

/* PLAY, then the receive thread runs until stopRecv, tearDown or the end of the stream. */
JNIEXPORT void JNICALL Java_com_bravador_RTSPClient2_startReceive(JNIEnv *env, jobject self,
		jint num, jint config)
{
	pthread_mutex_lock(&mu);
	if (ic && !receiving && av_read_play(ic) >= 0)
		receiving = !pthread_create(&thread, NULL, receive, NULL);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_bravador_RTSPClient2_stopRecv(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&mu);
	stop_receiving();
	pthread_mutex_unlock(&mu);
}

/* TEARDOWN and close the session. */
JNIEXPORT void JNICALL Java_com_bravador_RTSPClient2_tearDown(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&mu);
	stop_receiving();
	avformat_close_input(&ic);
	pthread_mutex_unlock(&mu);
}
