/*
 * Holds the paint, bounds and maximum content width shared by page elements; each subclass
 * supplies draw, which paints onto a Canvas, and getHeight.
 */
package com.zalrotia.sdk2.pdf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Base class for elements drawn onto a PDF page.
 */
public abstract class PdfElement {

    private final Paint paint;
    private final Rect bounds;
    private final int maxContentWidth;

    public PdfElement(final Paint paint, final Rect bounds, final int maxContentWidth) {
        this.paint = paint;
        this.bounds = bounds;
        this.maxContentWidth = maxContentWidth;
    }

    public Paint getPaint() {
        return paint;
    }

    /**
     * Returns the stored Rect itself, so subclasses set its coordinates through this getter, as
     * PdfPhotoElement does.
     */
    public Rect getBounds() {
        return bounds;
    }

    public int getMaxContentWidth() {
        return maxContentWidth;
    }

    public abstract void draw(Canvas canvas);
    public abstract int getHeight();
}
