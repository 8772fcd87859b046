package com.zalrotia.streamingV2.encoder.utils;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Turns a YUV_420_888 camera image into JPEG bytes.
 */
public class YUVtoJpeg {

    /**
     * @param quality JPEG quality, 0 to 100
     */
    public static byte[] imageToByteArray(Image image, int quality) {
        int width = image.getWidth();
        int height = image.getHeight();
        YuvImage yuvImage = new YuvImage(toNv21(image), ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), quality, out);
        return out.toByteArray();
    }

    /**
     * The Y plane, then V and U interleaved at half resolution, whatever the planes' strides.
     */
    private static byte[] toNv21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] nv21 = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        int pos = copyPlane(planes[0], width, height, nv21, 0, 1);
        // V first, then U, each every second byte
        copyPlane(planes[2], width / 2, height / 2, nv21, pos, 2);
        copyPlane(planes[1], width / 2, height / 2, nv21, pos + 1, 2);
        return nv21;
    }

    private static int copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int step) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        int pos = offset;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                out[pos] = buffer.get(row * rowStride + col * pixelStride);
                pos += step;
            }
        }
        return pos;
    }
}
