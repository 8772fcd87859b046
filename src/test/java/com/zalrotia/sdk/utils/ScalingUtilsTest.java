package com.zalrotia.sdk.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The PDF report fits photos into its column (FIT may come out smaller than the box), the
 * snapshot overlay must cover the photo exactly (CROP), and previews decode no smaller than asked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScalingUtilsTest {

    @Test
    public void fitKeepsTheAspectInsideTheBoxAndCropFillsIt() {
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);

        // the report's case: width from the height limit, height still too tall
        Bitmap fitted = ScalingUtils.createScaledBitmap(photo, 200, 200, ScalingUtils.ScalingLogic.FIT);
        // The width limit wins: 400x300 scaled by 200/400 = 0.5 gives 200x150, inside the 200x200
        // box.
        assertEquals(200, fitted.getWidth());
        assertEquals(150, fitted.getHeight());
        // 300 * 200 / 400 = 150, and back, 400 * 150 / 300 = 200.
        assertEquals(150, ScalingUtils.calculateScaledHeight(400, 300, 200));
        assertEquals(200, ScalingUtils.calculateScaledWidth(400, 300, 150));

        // CROP returns exactly the box size even though the aspect differs, so part of the photo
        // is cut off.
        Bitmap cropped = ScalingUtils.createScaledBitmap(photo, 100, 200, ScalingUtils.ScalingLogic.CROP);
        assertEquals(100, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
    }

    @Test
    public void sampleSizeNeverDecodesBelowTheRequestedSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // A sample size of 4 gives 1000x750, still at least 640x480; 8 would give 500x375, below
        // it. The answer is 4, not 4000/640 = 6.
        assertEquals(4, ScalingUtils.calculateSampleSizeByOptions(options, 640, 480));
        // The full width is wanted, so 1, even though a height of 100 alone would allow far more.
        assertEquals(1, ScalingUtils.calculateSampleSizeByOptions(options, 4000, 100));
    }
}
