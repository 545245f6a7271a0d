/*
 * libRecorder: a small replacement for the camera maker's recording library used by
 * com.android.VideoCodec.H264Decoder. It hands the work to FFmpeg's libavformat: the Annex-B
 * H.264 frames it is given are written unchanged (stream copy) into an .avi file.
 */
#include <jni.h>
#include <pthread.h>
#include <libavformat/avformat.h>

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static AVFormatContext *oc;    /* the recorder, NULL when none */
static int open_file;          /* the header is written and the trailer is not */
static int64_t frames;
static AVRational frame_time;  /* 1/fps */

static int finish(void)
{
	int was = open_file;
	if (open_file)
		av_write_trailer(oc);
	open_file = 0;
	if (oc)
		avio_closep(&oc->pb);
	return was;
}

/* Creates filename as an AVI with one H.264 stream of w x h at fps frames a second (30 when fps
 * is not positive): true when the file is ready for recordVideo. */
JNIEXPORT jboolean JNICALL Java_com_android_VideoCodec_H264Decoder_initRecoder(JNIEnv *env,
		jclass c, jstring name, jint w, jint h, jint fps)
{
	const char *s = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
	AVStream *st;

	pthread_mutex_lock(&mu);
	finish();
	avformat_free_context(oc);
	oc = NULL;
	frames = 0;
	if (s && avformat_alloc_output_context2(&oc, NULL, "avi", s) >= 0
	    && (st = avformat_new_stream(oc, NULL))) {
		st->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
		st->codecpar->codec_id = AV_CODEC_ID_H264;
		st->codecpar->width = w;
		st->codecpar->height = h;
		frame_time = (AVRational){1, fps > 0 ? fps : 30};
		st->time_base = frame_time;
		st->avg_frame_rate = st->r_frame_rate = av_inv_q(frame_time);
		if (avio_open(&oc->pb, s, AVIO_FLAG_WRITE) >= 0 && avformat_write_header(oc, NULL) >= 0)
			open_file = 1;
	}
	if (!open_file) {
		finish();
		avformat_free_context(oc);
		oc = NULL;
	}
	pthread_mutex_unlock(&mu);
	if (s)
		(*env)->ReleaseStringUTFChars(env, name, s);
	return open_file;
}

/* Appends one frame (a key frame when key is not 0), one frame time after the last. */
JNIEXPORT void JNICALL Java_com_android_VideoCodec_H264Decoder_recordVideo(JNIEnv *env, jclass c,
		jbyteArray buf, jint len, jint key)
{
	AVPacket *pkt;

	pthread_mutex_lock(&mu);
	if (open_file && buf && len > 0 && len <= (*env)->GetArrayLength(env, buf)
	    && (pkt = av_packet_alloc())) {
		if (av_new_packet(pkt, len) >= 0) {
			(*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *)pkt->data);
			pkt->pts = pkt->dts = frames++;
			pkt->duration = 1;
			pkt->flags = key ? AV_PKT_FLAG_KEY : 0;
			av_packet_rescale_ts(pkt, frame_time, oc->streams[0]->time_base);
			av_write_frame(oc, pkt);
		}
		av_packet_free(&pkt);
	}
	pthread_mutex_unlock(&mu);
}

/* Writes the AVI index and closes the file: true when a file was open. */
JNIEXPORT jboolean JNICALL Java_com_android_VideoCodec_H264Decoder_closeVideoRecorder(JNIEnv *env,
		jclass c)
{
	pthread_mutex_lock(&mu);
	int r = finish();
	pthread_mutex_unlock(&mu);
	return r;
}

/* Releases the recorder, closing its file first if still open: true when there was one. */
JNIEXPORT jboolean JNICALL Java_com_android_VideoCodec_H264Decoder_closeRecoder(JNIEnv *env,
		jclass c)
{
	pthread_mutex_lock(&mu);
	int r = oc != NULL;
	finish();
	avformat_free_context(oc);
	oc = NULL;
	pthread_mutex_unlock(&mu);
	return r;
}
