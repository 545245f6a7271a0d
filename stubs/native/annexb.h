/*
 * H.264 packets in the form the app's screens take them (RTSPClient2.show,
 * PlayerActivity.onReceiveVideoData): Annex-B with 4-byte start codes, and SPS and PPS in front
 * of each key frame. Shared by quatetec_live2.c and player.c.
 */
#include <stdint.h>
#include <libavcodec/avcodec.h>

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
