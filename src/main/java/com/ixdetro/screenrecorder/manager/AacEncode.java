/*
 * Encodes raw audio chunks to AAC with MediaCodec, set up in the constructor for 44100 Hz, two
 * channels and the AAC LC profile. Each offerEncoder call queues one input chunk, drains every
 * output buffer ready at that moment and puts a seven-byte header from addADTStoPacket in front of
 * each. It collects the packets in outputStream, which is emptied before the call returns. The
 * constructor runs first and close runs last, and after close the codec field is null.
 */
package com.ixdetro.screenrecorder.manager;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AacEncode {

    private MediaCodec mediaCodec = null;
    MediaCodec.BufferInfo bufferInfo = null;
    ByteBuffer[] inputBuffers = null;
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    public AacEncode() {
        try {
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);

        } catch (IOException e) {
            e.printStackTrace();
        }
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,
            MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(
            MediaFormat.KEY_BIT_RATE, 1411200);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,
            10000);
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();
        // Read after start because the codec hands out its buffers only once started; offerEncoder
        // picks from this array by index.
        inputBuffers = mediaCodec.getInputBuffers();
        bufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * Stops the codec before releasing it; any exception, including one from a null codec, is only
     * printed.
     */
    public void close() {
        try {
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public byte[] offerEncoder(byte[] input) throws Exception {
        // A timeout of -1 waits without limit for a free input buffer, so this call blocks while
        // the codec is full; input must fit that buffer's capacity or put throws.
        int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
        int outputBufferIndex;
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(input);
            inputBuffer.limit(input.length);
            // Each chunk is queued at offset 0 with presentation time 0 and no flags.
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, input.length, 0, 0);
        }

        // A timeout of 0 only takes output that is already encoded, so a chunk's frames may come
        // out on a later call; any negative index, such as try-again or a format change, ends the
        // drain.
        outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);

        while (outputBufferIndex >= 0) {

            int outBitsSize = bufferInfo.size;
            // The length counts the seven header bytes, e.g. an encoded size of 371 gives a
            // 378-byte packet.
            int outPacketSize = outBitsSize + 7;

            // Asked for by index, so a change of the codec's output buffers does not leave a stale
            // array in use.
            ByteBuffer outBuffer = mediaCodec.getOutputBuffer(outputBufferIndex);

            outBuffer.position(bufferInfo.offset);
            outBuffer.limit(bufferInfo.offset + outBitsSize);

            byte[] packet = new byte[outPacketSize];
            addADTStoPacket(packet, outPacketSize);
            outBuffer.get(packet, 7, outBitsSize);

            outBuffer.position(bufferInfo.offset);
            // The codec's configuration data is no audio frame; ADTS headers carry it instead.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                outputStream.write(packet);
            }
            mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        }

        // Returning and resetting together leave outputStream empty for the next call; an empty
        // array means no output was ready.
        byte[] chunkAudio = outputStream.toByteArray();
        outputStream.flush();
        outputStream.reset();
        return chunkAudio;
    }


    /**
     * Profile, rate and channel values here must match the constructor's format. For packetLen
     * 378, byte 2 is 64+16+0=80, byte 3 is 128+0=128, byte 4 is (378 & 0x7FF)>>3=47 and byte 5 is
     * (2<<5)+0x1F=95.
     */
    private void addADTStoPacket(byte[] packet, int packetLen) {
        int profile = 2; // AAC LC -AACObjectLC
        int freqIdx = 4; //  44.1KHz -4
        int chanCfg = 2; //CPE( Channel Pair Element ) - 2

        // fill in ADTS data
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF9;
        packet[2] = (byte)(((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
        packet[3]= (byte)(((chanCfg & 3) << 6) + (packetLen >> 11));
        packet[4] = (byte)((packetLen & 0x7FF) >> 3);
        packet[5] = (byte)(((packetLen & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }

}
