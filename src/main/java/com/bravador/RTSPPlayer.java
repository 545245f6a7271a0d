/*
 * Plays an H.264 video stream and, optionally, an AAC audio stream by passing caller-supplied byte
 * arrays through MediaCodec decoders on background threads. Callers push encoded units with
 * setVideoData and setAudioData into bounded queues. On each pass, a worker thread moves at most
 * one unit into a decoder input buffer and then drains at most one output buffer. Video frames are
 * rendered to the Surface and decoded audio PCM is written to an AudioTrack. The constructor
 * starts the threads, both of which read the shared isRunning flag that stopRunning clears to end
 * their loops, while the video thread also publishes fps about once a second.
 */
package com.bravador;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class RTSPPlayer {
    //control
    private boolean isRunning = true;
    /**
     * Picks the video branch in the decoder thread: 3 gives 640x360 and 4 gives 1280x720, and
     * every other value gives 1920x1080. Only the value 0 selects the timestamp 66, and only the
     * value 3 turns on the sleep pacing.
     */
    private int resolution = 0;

    //decoder
    private MediaCodec video_decoder = null;
    /**
     * Stays null when audio is disabled or decoder creation throws, and is set back to null after
     * the audio thread releases it.
     */
    private MediaCodec audio_decoder = null;
    /**
     * Passed to configure, so every frame released with render set to true is drawn here.
     */
    private Surface surface = null;

    //data queue
    BlockingQueue<byte[]> video_data_Queue = new ArrayBlockingQueue<byte[]>(10000);
    /**
     * Both queues cap at 10000 arrays each, and put in the setters blocks the producing thread
     * while a queue is full.
     */
    BlockingQueue<byte[]> audio_data_Queue = new ArrayBlockingQueue<byte[]>(10000);

    //for operate
    public int fps = 0;


    /**
     * The video thread always starts. The audio thread starts only when enableAudio is true. The
     * video thread reads resolution to choose its format.
     */
    public RTSPPlayer(Surface surface, int resolution, boolean enableAudio) {
        this.surface = surface;
        this.resolution = resolution;
        runVideoThread();
        if (enableAudio) {
            runAudioThread();
        }
    }//end constructor

    /**
     * The loops test isRunning only at the top of each pass, so a thread already inside a pass
     * finishes it before leaving. Clearing the queues drops every pending unit. The method returns
     * true unless clearing throws.
     */
    public boolean stopRunning() {
        boolean isSuccess = false;
        try {
            isRunning = false;
            video_data_Queue.clear();
            audio_data_Queue.clear();
            isSuccess = true;
        } catch (Exception e) {
            isSuccess = false;
        }
        return isSuccess;
    }//end stopRunning

    /**
     * The queue keeps the array itself, so the caller's later writes to it reach the decoder. If
     * the put is interrupted, the unit is dropped after its stack trace is printed.
     */
    public void setVideoData(byte[] data) {
        try {
            this.video_data_Queue.put(data);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }//end setVideoData

    /**
     * Same blocking and drop-on-interrupt rules as setVideoData, applied to the audio queue.
     */
    public void setAudioData(byte[] data) {
        try {
            this.audio_data_Queue.put(data);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }//end setAudioData

    /**
     * Zeroes fps. The video thread overwrites it at the end of its next measuring window longer
     * than one second.
     */
    public void setFPS() {
        this.fps = 0;
    }//end setFPS


    /*
    * Create new video thread to decode.
    * 33 mean 30fps
    * */
    private void runVideoThread() {
        // Format choice, decoder setup, the loop and teardown all run on this thread, so the
        // constructor returns without waiting for the decoder.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    MediaFormat format;
                    // Resolution 3 selects 640x360 at 15 fps and resolution 4 selects 1280x720 at
                    // 15 fps. Every other resolution uses 1920x1080 at 30 fps. Each branch supplies
                    // its own SPS as csd-0 and the same PPS as csd-1.
                    if (resolution == 3) {
                        format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360);

                        byte[] header_sps = {0, 0, 0, 1, 0x67, 0x64, 0x40, 0x29, (byte) 0xac, 0x2c, (byte) 0xa8, 0xa, 0x2, (byte) 0xff, (byte) 0x95};
                        byte[] header_pps = {0, 0, 0, 1, 0x68, (byte) 0xee, 0x38, (byte) 0x80};

                        format.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
                        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 640 * 360);

                        format.setInteger(MediaFormat.KEY_DURATION, 63446722);
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
                    } else if (resolution == 4) {
                        format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);

                        byte[] header_sps = {0, 0, 0, 1, 0x67, 0x64, 0x40, 0x29, (byte) 0xac, 0x2c, (byte) 0xa8, 0x5, 0x0, (byte) 0x5b, (byte) 0x90};
                        byte[] header_pps = {0, 0, 0, 1, 0x68, (byte) 0xee, 0x38, (byte) 0x80};

                        format.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
                        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1280 * 720);

                        format.setInteger(MediaFormat.KEY_DURATION, 63446722);
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
                    } else {
                        //fhd 1080P and frameRate is 30
                        format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);

                        byte[] header_sps = {0, 0, 0, 1, 0x67, 0x64, 0x40, 0x29, (byte) 0xac, 0x2c, (byte) 0xa8, 7, (byte) 0x80, 0x22, 0x7e, (byte) 0x54};
                        byte[] header_pps = {0, 0, 0, 1, 0x68, (byte) 0xee, 0x38, (byte) 0x80};

                        format.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
                        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1080 * 1920);

                        format.setInteger(MediaFormat.KEY_DURATION, 63446722);
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                    }

                    // Decoder setup, the loop and teardown all run on this worker thread. Any
                    // exception that escapes is logged, the decoder is released, and the thread
                    // ends.
                    video_decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    if (video_decoder != null) {
                        video_decoder.configure(format, surface, null, 0);
                        video_decoder.start();
                        video_decoder.flush();

                        // These arrays are indexed by the indices that dequeue returns. Only the
                        // output array is refreshed, on INFO_OUTPUT_BUFFERS_CHANGED.
                        ByteBuffer[] inputBuffers = video_decoder.getInputBuffers();
                        ByteBuffer[] outputBuffers = video_decoder.getOutputBuffers();
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

                        // frameNum counts the frames rendered since fpsCalculateTimer was last
                        // reset, and the two together give the rate computed below.
                        int frameNum = 0;
                        long fpsCalculateTimer = System.currentTimeMillis();
                        while (isRunning) {
                            long lStartTime = System.currentTimeMillis();
                            int inIndex = -1;

                            try {
                                // This blocks until an input buffer frees up. An exception here
                                // ends the loop, and the decoder is released below.
                                inIndex = video_decoder.dequeueInputBuffer(-1);
                            } catch (Exception e) {
                                break;
                            }
                            // The blocking dequeue above returns a buffer index, so this branch
                            // fills that buffer. The else branch queues an end-of-stream flag.
                            if (inIndex >= 0) {
                                ByteBuffer buffer = inputBuffers[inIndex];
                                buffer.clear();


                                // Testing isEmpty before take keeps take from blocking while this
                                // thread holds an input buffer. With no data, a zero-length buffer
                                // is queued, which hands the buffer back and lets the pass go on
                                // to drain output.
                                if (!video_data_Queue.isEmpty()) {
                                    try {
                                        byte[] data = video_data_Queue.take();
                                        buffer.put(data);
                                        // The timestamp is a constant: 66 when resolution is 0 and
                                        // 33 otherwise, and the same value goes with every buffer.
                                        if (resolution == 0) {
                                            video_decoder.queueInputBuffer(inIndex, 0, data.length, 66, 0);
                                        } else {
                                            video_decoder.queueInputBuffer(inIndex, 0, data.length, 33, 0);
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    if (resolution == 0) {
                                        video_decoder.queueInputBuffer(inIndex, 0, 0, 66, 0);
                                    } else {
                                        video_decoder.queueInputBuffer(inIndex, 0, 0, 33, 0);
                                    }

                                }
                            } else {
                                video_decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            }

                            // A timeout of 0 returns at once. Since only one output buffer is
                            // drained per pass, output can fall behind when the decoder has
                            // several frames ready.
                            int outIndex = video_decoder.dequeueOutputBuffer(info, 0);
                            ByteBuffer outBuffer;
                            switch (outIndex) {
                                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                    Log.d("RTSP Player", "INFO_OUTPUT_BUFFERS_CHANGED");
                                    outputBuffers = video_decoder.getOutputBuffers();
                                    break;

                                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                    Log.d("RTSP Player", "New format " + video_decoder.getOutputFormat());
                                    break;

                                case MediaCodec.INFO_TRY_AGAIN_LATER:
                                    break;

                                // A non-negative index is a decoded frame. Releasing it with true
                                // renders it to the surface instead of reading its bytes.
                                default:
                                    outBuffer = outputBuffers[outIndex];
                                    video_decoder.releaseOutputBuffer(outIndex, true);
                                    frameNum++;
                                    // Example: 45 frames over 1500 ms gives (45 / 1500) * 1000 =
                                    // 30 fps, after which the count and the timer restart.
                                    long handlingDataTmp = System.currentTimeMillis() - fpsCalculateTimer;
                                    if (handlingDataTmp > 1000) {
                                        fps = ((int) ((((float) frameNum) / (float) handlingDataTmp) * 1000));
                                        fpsCalculateTimer = System.currentTimeMillis();
                                        frameNum = 0;
                                    }
                                    break;
                            }


                            // All decoded frames have been rendered, we can stop playing now
                            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                Log.d("RTSP Player", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                                break;
                            }

                            // Only resolution 3 paces the loop to roughly 66 ms per pass. It sleeps
                            // 66 minus the time the pass took, and skips sleeping when the pass
                            // already took 66 ms or more.
                            if (resolution == 3) {
                                long lEndTime = System.currentTimeMillis();
                                long lTmpSleepTime = (66 - (lEndTime - lStartTime));
                                // Example: a pass that took 10 ms sleeps 66 - 10 = 56 ms. The
                                // upper bound of 66 also skips the sleep if the clock went
                                // backwards and the elapsed time came out negative.
                                if (lTmpSleepTime <= 66 && lTmpSleepTime > 0) {
                                    try {
                                        Thread.sleep(lTmpSleepTime);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // Teardown runs only after the loop exits normally or on end of stream.
                        // Flushing before stop drops any buffers the codec still holds.
                        video_decoder.flush();
                        video_decoder.stop();
                        video_decoder.release();
                        video_decoder = null;
                    }
                } catch (Exception e) {
                    // Anything thrown outside the inner dequeue try, including a failed
                    // createDecoderByType or configure, ends the thread here, and the decoder is
                    // released only if it was created.
                    Log.d("HW Decorder Exception", "Exception =" + e.toString());
                    if (video_decoder != null) {
                        video_decoder.release();
                        video_decoder = null;
                    }
                }
            }
        };
        t.start();
    }//end runVideoThread

    /*
    * Create new audio thread to decode.
    * 20 mean 50fps
    * */
    private void runAudioThread() {
        // Runs only when enableAudio was true. It decodes into PCM that this thread writes to its
        // own AudioTrack.
        Thread t = new Thread() {
            @Override
            public void run() {
                // 11025 is in the helper's table and the channel count is 1, so the format built
                // below is never null for these arguments.
                int sampleRate = 11025;
                MediaFormat format;

                format = makeAACCodecSpecificData(MediaCodecInfo.CodecProfileLevel.AACObjectLC, sampleRate, 1);
                if (format != null) {

                    AudioTrack audioTrack;
                    int buffsize = 0;
                    try {
                        // If creation throws, the error is logged and audio_decoder stays null, so
                        // the thread ends without building an AudioTrack.
                        audio_decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                    } catch (Exception e) {
                        Log.e("RTSP Player", "AAC create decoder Exception : " + e.toString());
                    }
                    if (audio_decoder == null) {
                        Log.e("RTSP Player", "Can't find audio info!");
                    } else {
                        // No surface is given, so decoded samples come back as bytes in the output
                        // buffers.
                        audio_decoder.configure(format, null, null, 0);
                        audio_decoder.start();

                        ByteBuffer[] inputBuffersAudio = audio_decoder.getInputBuffers();
                        ByteBuffer[] outputBuffersAudio = audio_decoder.getOutputBuffers();

                        MediaCodec.BufferInfo infoAudio = new MediaCodec.BufferInfo();
                        // The track takes the channels of the decoder's format, which is built
                        // with one channel, so its PCM is mono.
                        if (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1) {
                            // The buffer size is the platform minimum for 16-bit PCM at this rate,
                            // and MODE_STREAM lets the loop write chunks as they are decoded.
                            buffsize = AudioTrack.getMinBufferSize(sampleRate,
                                    AudioFormat.CHANNEL_OUT_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT);
                            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT, buffsize, AudioTrack.MODE_STREAM);
                        } else {
                            buffsize = AudioTrack.getMinBufferSize(sampleRate,
                                    AudioFormat.CHANNEL_OUT_STEREO,
                                    AudioFormat.ENCODING_PCM_16BIT);
                            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                                    AudioFormat.ENCODING_PCM_16BIT, buffsize, AudioTrack.MODE_STREAM);
                        }
                        // Playback starts before the loop so each written chunk plays as it
                        // arrives.
                        audioTrack.play();

                        while (isRunning) {
                            try {
                                // Blocks until an input buffer frees up. The fill steps then
                                // follow the same empty-queue rule as the video loop.
                                int inIndexAudio = audio_decoder.dequeueInputBuffer(-1); // measure in Us
                                if (inIndexAudio >= 0) {
                                    ByteBuffer buffer = inputBuffersAudio[inIndexAudio];
                                    buffer.clear();
                                    if (!audio_data_Queue.isEmpty()) {
                                        try {
                                            byte[] data = audio_data_Queue.take();
                                            buffer.put(data);
                                            // Every audio buffer carries the same timestamp of 20.
                                            audio_decoder.queueInputBuffer(inIndexAudio, 0, data.length, 20, 0);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        audio_decoder.queueInputBuffer(inIndexAudio, 0, 0, 20, 0);
                                    }
                                } else {
                                    audio_decoder.queueInputBuffer(inIndexAudio, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                }

                                int outIndexAudio = audio_decoder.dequeueOutputBuffer(infoAudio, 0);
                                ByteBuffer outBuffer;
                                switch (outIndexAudio) {
                                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                        Log.d("RTSP Player", "INFO_OUTPUT_BUFFERS_CHANGED");
                                        outputBuffersAudio = audio_decoder.getOutputBuffers();
                                        break;
                                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                        MediaFormat new_format = audio_decoder.getOutputFormat();
                                        Log.d("RTSP Player", "New format " + new_format);
                                        // Switches the track's playback rate to the sample rate
                                        // the decoder reports, so the track follows the decoder's
                                        // actual output rate.
                                        audioTrack.setPlaybackRate(new_format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                                        break;
                                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                                        break;

                                    default:
                                        outBuffer = outputBuffersAudio[outIndexAudio];

                                        // The chunk is sized from infoAudio.size and filled from
                                        // the output buffer's current position. The buffer is then
                                        // cleared and handed back without rendering.
                                        final byte[] chunk = new byte[infoAudio.size];
                                        outBuffer.get(chunk);
                                        outBuffer.clear();
                                        audioTrack.write(chunk, infoAudio.offset, infoAudio.offset + infoAudio.size);
                                        audio_decoder.releaseOutputBuffer(outIndexAudio, false);
                                        break;
                                }

                                // All decoded frames have been rendered, we can stop playing now
                                if ((infoAudio.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    Log.d("RTSP Player", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                                    break;
                                }
                            } catch (Exception e) {
                                // Unlike the video loop, an exception here is logged and the loop
                                // goes on to the next pass while isRunning holds.
                                Log.e("RTSP Player", "runAudioThread Exception: " + e.toString());
                                continue;
                            }
                        }
                        // The decoder is stopped and released before the track, and audio_decoder
                        // is reset to null.
                        audio_decoder.stop();
                        audio_decoder.release();
                        audio_decoder = null;
                        audioTrack.stop();
                        audioTrack.release();
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Builds an AAC MediaFormat whose csd-0 holds the AudioSpecificConfig
     * for the given profile, sample rate and channel count.
     *
     * @return the audio format, or null if the sample rate is not supported
     */
    private MediaFormat makeAACCodecSpecificData(int audioProfile, int sampleRate,
                                                 int channelConfig) {
        // The format names AAC, the given rate and the given channel count. The bit rate is fixed
        // at 16000 and KEY_AAC_PROFILE is set to LC whatever audioProfile is.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);

        format.setInteger(MediaFormat.KEY_BIT_RATE, 16000);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelConfig);

        // The position of each rate in this table is its MPEG-4 sampling frequency index, which is
        // packed into csd-0 below.
        int samplingFreq[] = {
                96000, 88200, 64000, 48000,
                44100, 32000, 24000, 22050,
                16000, 12000, 11025, 8000
        };

        // Search the Sampling Frequencies
        int sampleIndex = -1;
        // The rates are distinct, so at most one entry matches even though the loop does not
        // break. Any rate missing from the table leaves the index at -1.
        for (int i = 0; i < samplingFreq.length; ++i) {
            if (samplingFreq[i] == sampleRate) {
                Log.d("TAG", "kSamplingFreq " + samplingFreq[i] + " i : " + i);
                sampleIndex = i;
            }
        }

        if (sampleIndex == -1) {
            format = null;
        } else {
            // Packs a two-byte AudioSpecificConfig: a 5-bit object type, a 4-bit frequency index,
            // a 4-bit channel config and three zero bits. Example with LC (2), 11025 Hz (index 10)
            // and mono: byte 0 = (2<<3)|(10>>1) = 16|5 = 0x15, and byte 1 = ((10<<7)&0x80)|(1<<3)
            // = 0|8 = 0x08.
            ByteBuffer csd = ByteBuffer.allocate(2);
            csd.put((byte) ((audioProfile << 3) | (sampleIndex >> 1)));

            csd.position(1);
            csd.put((byte) ((byte) ((sampleIndex << 7) & 0x80) | (channelConfig << 3)));
            // flip sets the limit to 2 and the position to 0, so the codec reads both bytes of
            // csd-0.
            csd.flip();
            format.setByteBuffer("csd-0", csd); // add csd-0
        }
        return format;
    }
}
