/*
 * Static helpers that drive Android MediaCodec for mono AAC at 16000 Hz. The usual order is:
 * createCodec, then configure, then startEncoder or startDecoder, then repeated decode calls or
 * one pollAudioSpecificConfig. Configuring a decoder needs the encoder's audio specific config.
 * That config is fetched once through a short-lived encoder and cached in static state shared by
 * all callers. The bitrate comes from one static value set from the supported-bitrate table.
 */
package app.notification;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import app.util.DebugLog;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Encode/Decode class
 *
 * 编解码类
 *
 */

public abstract class AacCodecHelper {

    private static final String TAG = "#_CasPhCodecHelper";

    private static boolean DEBUG = false;

    private static final int[] AMR_NB_BITRATES = {4750, 5150, 5900, 6700, 7400, 7950, 10200, 12200};
    private static final int[] AMR_WB_BITRATES = {6600, 8850, 12650, 14250, 15850, 18250, 19850, 23050, 23850};
    private static final int[] FULL_BAND_BITRATES = {24000};

    public static final int SAMPLE_RATE = 16000;

    public static final int[] SUPPORTED_BITRATES = FULL_BAND_BITRATES;
    private static final int INITIAL_INDEX = 0;

    public static final int FRAME_SIZE = 1024;
    public static final int HALF_FRAME_SIZE = FRAME_SIZE / 2;

    /**
     * 512 * 1000 / 16000 = 32. decode waits a third of this on each output poll, which is 10 by
     * integer division, passed as MediaCodec's microsecond timeout.
     */
    public static int OUTPUT_TIMEOUT = HALF_FRAME_SIZE * 1000 / SAMPLE_RATE;

    public static boolean READY = false;
    private static int pendingFrames = 0;

    /**
     * The supported table holds a single entry, so this starts as 24000. configure writes it into
     * every format it builds.
     */
    private static int BITRATE = SUPPORTED_BITRATES[INITIAL_INDEX];

    public static final Object ENCODER_LOCK = new Object();
    public static final Object DECODER_LOCK = new Object();


    /**
     * Filled by the decoder branch of configure and reused by every later decoder configuration.
     * It stays null while polling fails, so each later decoder configure tries again.
     */
    private static byte[] CACHED_ASC = null;

    private static int SAMPLE_COUNT = 0;

    public static void startDecoder(MediaCodec codec) {
        codec.start();
        Log.i(TAG, "decoder started");
    }

    public static void startEncoder(MediaCodec encoder) {
        encoder.start();
        Log.i(TAG, "encoder started");
        // The sample counter restarts on each encoder start.
        SAMPLE_COUNT = 0;
    }

    public static byte[] pollAudioSpecificConfig(MediaCodec encoder) {

        Log.i(TAG, "poll asc");

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] csd = null;
        int index = -1;

        int count = 0;
        // Makes up to ten dequeue attempts of 10 microseconds each and stops at the first
        // codec-config buffer. A buffer qualifies only when its flags equal exactly
        // BUFFER_FLAG_CODEC_CONFIG. The method returns null if no such buffer appears.
        while (count < 10 && csd == null) {
            index = encoder.dequeueOutputBuffer(info, 10);
            if (index >= 0) {
                if (info.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    csd = new byte[info.size];
                    encoder.getOutputBuffers()[index].get(csd, 0, info.size);
                    ((Buffer) encoder.getOutputBuffers()[index]).position(0);
                    encoder.releaseOutputBuffer(index, false);
                }
            }
            count++;
        }
        if (csd != null) {
            DebugLog.logInfoIfEnabled(TAG, "encoder initialized"
                    + ", idx:" + index
                    + ",asc:" + BytesFormatter.format(csd)
            );
        }
        return csd;
    }

    public static byte[] decode(MediaCodec decoder, byte[] dataBytes, int offset, long pts) {

        // The input dequeue does not block. If no input buffer is free, this frame is not queued,
        // but output is still polled, so data queued earlier can still come out.
        int inputBufIndex = decoder.dequeueInputBuffer(0);
        if (inputBufIndex >= 0) {
            if (DEBUG) {
                Log.d(TAG, "decode, dequeue input buffer, idx:" + inputBufIndex);
            }
            decoder.getInputBuffer(inputBufIndex).put(dataBytes);
            decoder.queueInputBuffer(inputBufIndex, 0, dataBytes.length - offset, pts, 0);
        } else {
            if (DEBUG) {
                Log.w(TAG, "decode, dequeue input buffer, idx:" + inputBufIndex);
            }
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputBufferIndex;
        int count = 0;
        // Makes at most three output polls. A format-changed or buffers-changed notice uses up an
        // attempt. The first real output buffer is copied into a new array of bufferInfo.size
        // bytes and returned. If there is none, the method logs and returns null.
        while (count < 3) {
            outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, OUTPUT_TIMEOUT / 3);
            switch (outputBufferIndex) {
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Log.w(TAG, "New format " + decoder.getOutputFormat());
                    break;
                default:
                    if (outputBufferIndex >= 0) {
                        ByteBuffer outputBuffer = decoder.getOutputBuffer(outputBufferIndex);
                        byte[] outDataBytes = new byte[bufferInfo.size];
                        outputBuffer.get(outDataBytes);
                        ((Buffer) outputBuffer).clear();

                        decoder.releaseOutputBuffer(outputBufferIndex, false);
                        if (DEBUG) {
                            DebugLog.logDebugIfEnabled(TAG, "decode, dequeue output buffer, idx:" + outputBufferIndex + ",count:" + count + ",media size:" + bufferInfo.size);
                        }
                        return outDataBytes;
                    }
            }
            count++;
        }
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
        }
        Log.w(TAG, "decode, null, poll count:" + count);
        return null;
    }

    public static MediaCodec createCodec(boolean isEncoder, String mimeType) {

        MediaCodec canDecoder = null;

        try {
            if (isEncoder) {
                // For AAC a codec is chosen by the fixed software codec name, and for other MIME
                // types by type. An IOException is only logged, so callers get null and must
                // check.
                canDecoder = (!MediaFormat.MIMETYPE_AUDIO_AAC.equals(mimeType)) ? MediaCodec.createEncoderByType(mimeType) : MediaCodec.createByCodecName("OMX.google.aac.encoder");
                Log.i(TAG, "encoder: " + canDecoder.getCodecInfo().getName());
            } else {
                canDecoder = (!MediaFormat.MIMETYPE_AUDIO_AAC.equals(mimeType)) ? MediaCodec.createDecoderByType(mimeType) : MediaCodec.createByCodecName("OMX.google.aac.decoder");
                Log.i(TAG, "decoder: " + canDecoder.getCodecInfo().getName());
            }
        } catch (IOException e) {
            Log.w(TAG, Log.getStackTraceString(e));
        }
        return canDecoder;
    }

    public static void configure(MediaCodec codec, boolean isEncoder) {
        // The format is one channel at SAMPLE_RATE. The encoder and decoder branches differ only
        // in the profile key versus the csd-0 buffer.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
        if (isEncoder) {
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, 0x27);
        } else {
            // The decoder needs the audio specific config; obtain it once from a temporary encoder
            byte[] csd = CACHED_ASC;
            if (csd == null) {
                // Uses a temporary encoder, configured and started through the same helpers. It is
                // stopped and released whether or not a config came back; only a non-null result
                // is cached.
                MediaCodec encoder = createCodec(true, MediaFormat.MIMETYPE_AUDIO_AAC);
                configure(encoder, true);
                startEncoder(encoder);
                csd = pollAudioSpecificConfig(encoder);
                if (csd != null) {
                    CACHED_ASC = csd;
                    Log.i(TAG, "assign asc cache:" + BytesFormatter.format(csd));
                }
                encoder.stop();
                encoder.release();
            }
            // When no config could be obtained, a fixed byte sequence is supplied instead, so the
            // decoder is still configured.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(csd == null ? BytesFormatter.parseHex("f8f0212c00bc00") : csd));
        }

        // There is no surface or crypto. The encode flag is set only for encoders, and decoders
        // pass 0.
        codec.configure(format, null, null, isEncoder ? MediaCodec.CONFIGURE_FLAG_ENCODE : 0);
        DebugLog.logInfoIfEnabled(TAG, (isEncoder ? "encoder" : "decoder") + " configured"
                + ", bitrate:" + BITRATE
        );
    }

}
