package com.ixdetro.screenrecorder.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AacEncodeTest {

    @Test
    public void codecConfigIsNoAudioFrame() throws Exception {
        // The device's encoder as TestApp plays it: the PCM passes through as the frame.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(10000, 10000, (in, out) -> out.put(in)));
        AacEncode encode = new AacEncode();
        // An AAC encoder hands out its AudioSpecificConfig first, flagged as codec config.
        MediaCodec codec = ReflectionHelpers.getField(encode, "mediaCodec");
        int index = codec.dequeueInputBuffer(-1);
        codec.getInputBuffers()[index].put(new byte[]{0x12, 0x10});
        codec.queueInputBuffer(index, 0, 2, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);

        // The first drain meets the output format change; the second drains what was queued.
        encode.offerEncoder(new byte[]{1, 2, 3, 4});
        byte[] out = encode.offerEncoder(new byte[]{5, 6, 7, 8});
        assertEquals(2 * (7 + 4), out.length);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xF9}, Arrays.copyOfRange(out, 0, 2));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Arrays.copyOfRange(out, 7, 11));
    }
}
