/*
 * Lays out one photo row: a thumbnail on the left and its description, wrapped by a
 * PdfTextElement, to the right. The constructor does all the preparation, decoding the photo's
 * small view from a file path or falling back to a broken-image drawable, shrinking it to fit,
 * choosing the text paint and setting bounds. draw then only paints the prepared bitmap and text.
 */
package com.zalrotia.sdk2.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk.utils.ScalingUtils;
import com.zalrotia.sdk2.R;

import restmodule.models.ticket.photos.Photo;

public class PdfPhotoElement extends PdfElement {

    private static final double PHOTO_WIDTH_COEFFICIENT = 0.6f;
    private static final int PHOTO_PADDING = 20;

    private final PdfTextElement textElement;
    private final Photo photo;
    private final int mScaledPhotoWidth, maxContentHeight;
    private Bitmap bitmap;

    public PdfPhotoElement(final Photo photo,
                           final String description,
                           final int maxContentWidth,
                           final int maxContentHeight) {
        super(new Paint(), new Rect(), maxContentWidth);

        this.photo = photo;
        // Half the given height minus the 20 px padding; a height of 800 gives 380, which also
        // becomes the bounds bottom.
        this.maxContentHeight = maxContentHeight / 2 - PHOTO_PADDING;
        String desc = description;
        // A null or blank description falls back to the no-description text.
        if (description == null || TextUtils.isEmpty(description.trim())) {
            desc = LvgApplication.toString(R.string.no_description);
        }
        if (photo.getContent() != null &&
                photo.getContent().getView() != null &&
                photo.getContent().getView().getSmall() != null)
            bitmap = BitmapFactory.decodeFile(photo.getContent().getView().getSmall().getUrl());
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(LvgApplication.getContext().getResources(), R.drawable.ic_broken_image);
        }


        // Sixty percent of the content width, so 500 gives 300; only wider bitmaps are resized,
        // and a narrower one keeps its size.
        mScaledPhotoWidth = (int) (getMaxContentWidth() * PHOTO_WIDTH_COEFFICIENT);
        if (bitmap.getWidth() > this.mScaledPhotoWidth) { // resize bitmap to new dimensions if it's too big
            int scaledHeight = ScalingUtils.calculateScaledHeight(bitmap.getWidth(), bitmap.getHeight(), this.mScaledPhotoWidth);
            int scaledWidth = mScaledPhotoWidth;
            // When the height computed for the target width exceeds maxContentHeight, the width is
            // recomputed from that height limit instead.
            if (scaledHeight > getMaxContentHeight()) {
                scaledWidth = ScalingUtils.calculateScaledWidth(bitmap.getWidth(), bitmap.getHeight(), getMaxContentHeight());
            }
            bitmap = ScalingUtils.createScaledBitmap(bitmap, scaledWidth, scaledHeight, ScalingUtils.ScalingLogic.FIT);
        }

        // Text gets what is left after the target photo width and padding: 500 - 300 - 20 = 180.
        int textMaxWidth = maxContentWidth - mScaledPhotoWidth - PHOTO_PADDING;

        String noDesc = LvgApplication.toString(R.string.no_description);
        boolean isEmpty = false;
        //If description is not set, it should be 'No description'
        if (TextUtils.isEmpty(desc) || noDesc.equals(desc)) {
            desc = noDesc;
            isEmpty = true;
        }

        textElement = new PdfTextElement(desc,
                isEmpty ? PdfTextElement.EMPTY_ANSWER_PAINT : PdfTextElement.DEFAULT_ANSWER_PAINT,
                textMaxWidth);

        getBounds().top = 0;
        getBounds().left = 0;
        getBounds().bottom = this.maxContentHeight;
        getBounds().right = bitmap.getWidth() + textMaxWidth + PHOTO_PADDING;
    }

    private int getMaxContentHeight() {
        return maxContentHeight;
    }

    @Override
    public void draw(final Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 10, getPaint());
        canvas.save();
        // Text starts 10 px past the target photo width, not the actual bitmap width; save and
        // restore keep this offset from reaching later drawing on the shared canvas.
        canvas.translate(mScaledPhotoWidth + 10, 10);
        textElement.draw(canvas);
        canvas.restore();
        ImageUtils.recycleBitmap(bitmap);
    }

    @Override
    public int getHeight() {
        // Depends only on the bitmap, so a description taller than the photo adds no height.
        return bitmap.getHeight() + PHOTO_PADDING;
    }
}
