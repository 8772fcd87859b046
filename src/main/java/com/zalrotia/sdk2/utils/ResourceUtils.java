/*
 * Renders drawable resources into new ARGB_8888 bitmaps.
 */
package com.zalrotia.sdk2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class ResourceUtils {

    /**
     * Draws a drawable resource, vector ones included, onto a bitmap of its intrinsic size.
     */
    public static Bitmap getBitmap(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        // Needs a drawable with an intrinsic size; one that reports -1, such as a plain colour
        // drawable, gives no valid bitmap size.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Without bounds the drawable would draw into an empty rectangle and leave the bitmap
        // transparent.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
