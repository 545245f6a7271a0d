/*
 * libPlayer: a small replacement for the camera maker's file player library used by
 * com.android.player.PlayerActivity. It hands the work to FFmpeg's libavformat and libavcodec: a
 * demuxer-driven clock that steps through a recording's video frames, reports duration and
 * current time and seeks. Each step hands its H.264 frame to PlayerActivity.onReceiveVideoData,
 * and the audio read on the way, decoded to 16-bit PCM, to PlayerActivity.onReceiveAudioData;
 * the app's own code draws and plays them.
 */
#include <jni.h>
#include <pthread.h>
#include <libavformat/avformat.h>
#include "tojava.h"

static jclass player;          /* PlayerActivity as the app's class loader sees it */
static jmethodID video_id, audio_id;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static AVFormatContext *ic;
static int vi;                 /* the video stream */
static int ai = -1;            /* the audio stream, when aac decodes it */
static AVCodecContext *aac;
static AVFrame *frame;
static AVPacket *next;         /* the frame the next step shows, when have_next */
static int have_next;
static double now, length;     /* seconds */

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return find_callbacks(vm, "com/android/player/PlayerActivity", &player, "onReceiveVideoData",
			      "([B)V", &video_id, "onReceiveAudioData", "([B)V", &audio_id);
}

static void give(JNIEnv *env, jmethodID m, const uint8_t *pre, int npre, const uint8_t *p, int n)
{
	jbyteArray a = byte_array(env, pre, npre, p, n);
	if (!a)
		return;
	(*env)->CallStaticVoidMethod(env, player, m, a);
	called(env, a);
}

/* Decodes an audio packet and hands each frame's first channel on as 16-bit PCM: the camera
 * records mono at 11025 Hz, as the app's AudioTrack plays it. */
static void give_audio(JNIEnv *env, const AVPacket *p)
{
	if (avcodec_send_packet(aac, p) < 0)
		return;
	while (avcodec_receive_frame(aac, frame) >= 0) {
		enum AVSampleFormat fmt = av_get_packed_sample_fmt(frame->format);
		int n = frame->nb_samples, step = av_sample_fmt_is_planar(frame->format) ? 1
						   : frame->ch_layout.nb_channels;
		if (n > 0 && (fmt == AV_SAMPLE_FMT_FLT || fmt == AV_SAMPLE_FMT_S16)) {
			short pcm[n];
			for (int i = 0; i < n; i++) {
				if (fmt == AV_SAMPLE_FMT_S16) {
					pcm[i] = ((short *)frame->data[0])[i * step];
				} else {
					float f = ((float *)frame->data[0])[i * step];
					pcm[i] = f >= 1.0f ? 32767 : f <= -1.0f ? -32768 : (short)(f * 32767.0f);
				}
			}
			give(env, audio_id, NULL, 0, (const uint8_t *)pcm, n * 2);
		}
		av_frame_unref(frame);
	}
}

static double seconds(const AVPacket *p)
{
	int64_t t = p->dts != AV_NOPTS_VALUE ? p->dts : p->pts;
	return t == AV_NOPTS_VALUE ? now : t * av_q2d(ic->streams[vi]->time_base);
}

/* Reads on to the next video frame into next: 1 when there is one, 0 at the end. With env, the
 * audio read on the way is handed on. */
static int read_next(JNIEnv *env)
{
	av_packet_unref(next);
	while (av_read_frame(ic, next) >= 0) {
		if (next->stream_index == vi)
			return have_next = 1;
		if (env && next->stream_index == ai)
			give_audio(env, next);
		av_packet_unref(next);
	}
	return have_next = 0;
}

static void close_file(void)
{
	avformat_close_input(&ic);
	av_packet_free(&next);
	avcodec_free_context(&aac);
	av_frame_free(&frame);
	ai = -1;
	have_next = 0;
	now = length = 0;
}

/* Opens the file and finds its video: 0, or -1 when it cannot be opened as a video. fps is the
 * frame rate the caller assumes; the file's own timing is used. */
JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_decodeinit4(JNIEnv *env, jclass c,
		jstring path, jint fps)
{
	const char *s = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
	int r = -1;

	pthread_mutex_lock(&mu);
	close_file();
	if (s && (next = av_packet_alloc())) {
		if (avformat_open_input(&ic, s, NULL, NULL) >= 0 && avformat_find_stream_info(ic, NULL) >= 0
		    && (vi = av_find_best_stream(ic, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0)) >= 0) {
			AVStream *st = ic->streams[vi];
			const AVCodec *dec;
			length = st->duration != AV_NOPTS_VALUE ? st->duration * av_q2d(st->time_base)
				 : ic->duration > 0 ? ic->duration / (double)AV_TIME_BASE : 0;
			ai = av_find_best_stream(ic, AVMEDIA_TYPE_AUDIO, -1, -1, &dec, 0);
			if (ai >= 0 && !((frame = av_frame_alloc()) && (aac = avcodec_alloc_context3(dec))
					 && avcodec_parameters_to_context(aac, ic->streams[ai]->codecpar) >= 0
					 && avcodec_open2(aac, dec, NULL) >= 0))
				ai = -1;
			read_next(NULL);
			r = 0;
		}
	}
	if (r < 0)
		close_file();
	pthread_mutex_unlock(&mu);
	if (s)
		(*env)->ReleaseStringUTFChars(env, path, s);
	return r;
}

JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_getWidth4(JNIEnv *env, jclass c)
{
	return ic ? ic->streams[vi]->codecpar->width : 0;
}

JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_getHeigth4(JNIEnv *env, jclass c)
{
	return ic ? ic->streams[vi]->codecpar->height : 0;
}

/* Advances to the next frame and its time, handing the frame on: 1, or 0 when that frame is the
 * last one (the clock then stands at the duration) or there is none (nothing open, or already at
 * the end). */
JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_stepFrame4(JNIEnv *env, jclass c)
{
	int r = 0;

	pthread_mutex_lock(&mu);
	if (ic && have_next) {
		double t = seconds(next);
		int n;
		const uint8_t *pre = annexb_prefix(ic->streams[vi]->codecpar, next, &n);
		give(env, video_id, pre, n, next->data, next->size);
		if (read_next(env)) {
			now = t;
			r = 1;
		} else {
			now = length > t ? length : t;
		}
	}
	pthread_mutex_unlock(&mu);
	return r;
}

/* A step only reads one frame, so stopping waits for a step in progress to end. */
JNIEXPORT void JNICALL Java_com_android_player_PlayerActivity_stopStepFrame4(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&mu);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT jdouble JNICALL Java_com_android_player_PlayerActivity_duration4(JNIEnv *env, jclass c)
{
	return length;
}

/* Whole seconds of the frame last stepped to (or of the last seek). */
JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_currentTime4(JNIEnv *env, jclass c)
{
	return (jint)(now + 1e-6);
}

/* Seeks so that the next step shows the first frame at or after sec; the clock reads sec. */
JNIEXPORT void JNICALL Java_com_android_player_PlayerActivity_seekTime4(JNIEnv *env, jclass c,
		jint sec)
{
	pthread_mutex_lock(&mu);
	if (ic) {
		AVStream *st = ic->streams[vi];
		double to = sec < 0 ? 0 : sec;
		if (av_seek_frame(ic, vi, (int64_t)(to / av_q2d(st->time_base)), AVSEEK_FLAG_BACKWARD) < 0)
			av_seek_frame(ic, vi, 0, AVSEEK_FLAG_BACKWARD);
		if (ai >= 0)
			avcodec_flush_buffers(aac);
		while (read_next(NULL) && seconds(next) < to - 1e-6)
			;
		now = have_next || to < length ? to : length;
	}
	pthread_mutex_unlock(&mu);
}

/* Closes the file: 0. */
JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_decodeClose4(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&mu);
	close_file();
	pthread_mutex_unlock(&mu);
	return 0;
}
