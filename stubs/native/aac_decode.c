/*
 * libAacDecode: a small replacement for the camera maker's AAC decoder library used by
 * com.android.VideoCodec.AacDecode. It hands the work to FFmpeg's libavcodec AAC decoder: one
 * ADTS frame in, 16-bit interleaved PCM out.
 */
#include <jni.h>
#include <pthread.h>
#include <libavcodec/avcodec.h>

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static AVCodecContext *ctx;
static AVPacket *pkt;
static AVFrame *frame;

static void release(void)
{
	avcodec_free_context(&ctx);
	av_packet_free(&pkt);
	av_frame_free(&frame);
}

/* 0 when the decoder is ready, -1 otherwise. A second call starts a fresh decoder. */
JNIEXPORT jint JNICALL Java_com_android_VideoCodec_AacDecode_audioDecodeInit(JNIEnv *env, jclass c)
{
	const AVCodec *aac = avcodec_find_decoder(AV_CODEC_ID_AAC);
	int r = -1;

	pthread_mutex_lock(&mu);
	release();
	if (aac && (ctx = avcodec_alloc_context3(aac)) && (pkt = av_packet_alloc())
	    && (frame = av_frame_alloc()) && avcodec_open2(ctx, aac, NULL) >= 0)
		r = 0;
	else
		release();
	pthread_mutex_unlock(&mu);
	return r;
}

static short s16(float f)
{
	return f >= 1.0f ? 32767 : f <= -1.0f ? -32768 : (short)(f * 32767.0f);
}

/* Decodes the ADTS frame at the start of inbuf[0..len) and writes the PCM into outbuf: the number
 * of bytes written (0 while the decoder has nothing to give yet), or -1 when there is no decoder,
 * the input does not decode or the PCM does not fit in outbuf. */
JNIEXPORT jint JNICALL Java_com_android_VideoCodec_AacDecode_audioDecode(JNIEnv *env, jclass c,
		jbyteArray in, jint len, jbyteArray out)
{
	jsize cap = out ? (*env)->GetArrayLength(env, out) : 0;
	int n = 0;

	if (!in || len <= 0 || len > (*env)->GetArrayLength(env, in))
		return -1;
	pthread_mutex_lock(&mu);
	if (!ctx || av_new_packet(pkt, len) < 0) {
		pthread_mutex_unlock(&mu);
		return -1;
	}
	(*env)->GetByteArrayRegion(env, in, 0, len, (jbyte *)pkt->data);
	/* The frame is as long as its ADTS header says, the header's own 7 bytes included. */
	int size = len >= 7 ? (pkt->data[3] & 3) << 11 | pkt->data[4] << 3 | pkt->data[5] >> 5 : 0;
	int r = AVERROR_INVALIDDATA;
	if (size >= 7 && size <= len) {
		av_shrink_packet(pkt, size);
		r = avcodec_send_packet(ctx, pkt);
	}
	av_packet_unref(pkt);
	while (r >= 0 && (r = avcodec_receive_frame(ctx, frame)) >= 0) {
		int ch = frame->ch_layout.nb_channels, count = frame->nb_samples * ch;
		int planar = av_sample_fmt_is_planar(frame->format);
		enum AVSampleFormat fmt = av_get_packed_sample_fmt(frame->format);
		if (fmt != AV_SAMPLE_FMT_FLT && fmt != AV_SAMPLE_FMT_S16)
			r = AVERROR_PATCHWELCOME;
		else if (n + count * 2 > cap)
			r = AVERROR(ENOSPC);
		else {
			short pcm[count];
			for (int i = 0; i < count; i++) {
				int s = planar ? i / ch : i, k = planar ? i % ch : 0;
				pcm[i] = fmt == AV_SAMPLE_FMT_FLT ? s16(((float *)frame->data[k])[s])
								  : ((short *)frame->data[k])[s];
			}
			(*env)->SetByteArrayRegion(env, out, n, count * 2, (jbyte *)pcm);
			n += count * 2;
		}
		av_frame_unref(frame);
	}
	pthread_mutex_unlock(&mu);
	return r == AVERROR(EAGAIN) ? n : -1;
}

JNIEXPORT void JNICALL Java_com_android_VideoCodec_AacDecode_audioDecodeDeAlloc(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&mu);
	release();
	pthread_mutex_unlock(&mu);
}
