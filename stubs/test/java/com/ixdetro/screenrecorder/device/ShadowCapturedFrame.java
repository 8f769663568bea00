/*
 * Stand-in for the frame that the device's screen draws into an ImageReader: Robolectric's reader
 * yields no image until something draws, and its images have no pixel planes. This one hands out
 * an RGBA_8888 image of the reader's size, each row padded as a device's buffers are, filled with
 * the colour given to setScreenColor.
 */
package com.ixdetro.screenrecorder.device;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;

@Implements(ImageReader.class)
public class ShadowCapturedFrame extends ShadowImageReader {
    private static final int ROW_PADDING = 16;
    private static int screenColor = 0xFF2196F3;
    @RealObject
    private ImageReader reader;

    public static void setScreenColor(int argb) {
        screenColor = argb;
    }

    @Implementation
    protected Image acquireLatestImage() {
        int width = reader.getWidth();
        int height = reader.getHeight();
        int rowStride = width * 4 + ROW_PADDING;
        ByteBuffer pixels = ByteBuffer.allocate(rowStride * height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels.put(y * rowStride + x * 4, (byte) (screenColor >> 16));
                pixels.put(y * rowStride + x * 4 + 1, (byte) (screenColor >> 8));
                pixels.put(y * rowStride + x * 4 + 2, (byte) screenColor);
                pixels.put(y * rowStride + x * 4 + 3, (byte) (screenColor >> 24));
            }
        }
        Image.Plane plane = new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 4; }
            @Override public ByteBuffer getBuffer() { return pixels; }
        };
        return new Image() {
            @Override public int getFormat() { return PixelFormat.RGBA_8888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[]{plane}; }
            @Override public void close() { }
        };
    }
}
