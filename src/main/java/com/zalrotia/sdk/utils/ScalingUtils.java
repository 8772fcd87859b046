package com.zalrotia.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Bitmap scaling that keeps the aspect ratio.
 */
public class ScalingUtils {

    /**
     * FIT keeps the whole picture inside the box, so the result may be smaller than the box on one
     * side; CROP fills the box exactly and cuts the overflow off both edges equally.
     */
    public enum ScalingLogic {
        FIT, CROP
    }

    /**
     * The height that keeps the aspect at the given width: 4000x3000 to width 800 gives 600.
     */
    public static int calculateScaledHeight(int width, int height, int scaledWidth) {
        // The product is taken in long, since 50000 x 50000 overflows int. The result truncates:
        // 1001x750 to width 800 gives 599. A width of 0 throws ArithmeticException.
        return (int) ((long) height * scaledWidth / width);
    }

    /**
     * The width that keeps the aspect at the given height: 4000x3000 to height 600 gives 800.
     */
    public static int calculateScaledWidth(int width, int height, int scaledHeight) {
        return (int) ((long) width * scaledHeight / height);
    }

    /**
     * The largest power-of-two sample size that still decodes at least dstWidth x dstHeight, so
     * the later scaling never enlarges: 4000x3000 for 640x480 gives 4 (1000x750).
     */
    public static int calculateSampleSizeByOptions(BitmapFactory.Options options, int dstWidth, int dstHeight) {
        int sampleSize = 1;
        // Doubles while half the current size still covers the target. If the bounds could not be
        // read, outWidth is -1 and the result stays 1.
        while (options.outWidth / (sampleSize * 2) >= dstWidth && options.outHeight / (sampleSize * 2) >= dstHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Decodes JPEG (or any image) bytes fitted into dstWidth x dstHeight; null for bytes that are
     * not an image.
     */
    public static Bitmap createScaledBitmap(byte[] data, int dstWidth, int dstHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateSampleSizeByOptions(options, dstWidth, dstHeight);
        options.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (decoded == null) {
            return null;
        }
        Bitmap scaled = createScaledBitmap(decoded, dstWidth, dstHeight, ScalingLogic.FIT);
        // The intermediate decoded bitmap is freed; the caller gets only the scaled one.
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }

    /**
     * A new bitmap; the source stays as it is.
     */
    public static Bitmap createScaledBitmap(Bitmap source, int dstWidth, int dstHeight, ScalingLogic logic) {
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();
        float srcAspect = (float) srcWidth / srcHeight;
        float dstAspect = (float) dstWidth / dstHeight;

        Rect srcRect = new Rect(0, 0, srcWidth, srcHeight);
        Rect dstRect;
        if (logic == ScalingLogic.CROP) {
            // The source part with the box's aspect, centred.
            if (srcAspect > dstAspect) {
                // 4000x3000 into 100x100: width 3000, left 500, so columns 500 to 3500 are used.
                int width = Math.round(srcHeight * dstAspect);
                int left = (srcWidth - width) / 2;
                srcRect = new Rect(left, 0, left + width, srcHeight);
            } else {
                int height = Math.round(srcWidth / dstAspect);
                int top = (srcHeight - height) / 2;
                srcRect = new Rect(0, top, srcWidth, top + height);
            }
            dstRect = new Rect(0, 0, dstWidth, dstHeight);
        } else {
            if (srcAspect > dstAspect) {
                // 4000x3000 into 800x800 gives 800x600. The max(1) keeps a very thin picture at
                // least one pixel high, since createBitmap rejects 0.
                dstRect = new Rect(0, 0, dstWidth, Math.max(1, Math.round(dstWidth / srcAspect)));
            } else {
                dstRect = new Rect(0, 0, Math.max(1, Math.round(dstHeight * srcAspect)), dstHeight);
            }
        }

        Bitmap result = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Bitmap filtering smooths the result when scaling.
        canvas.drawBitmap(source, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
