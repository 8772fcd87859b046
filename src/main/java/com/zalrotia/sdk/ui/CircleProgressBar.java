/*
 * Draws the ring in the largest square that fits inside the padding, centred in the view: a full
 * grey circle first, then an arc whose sweep follows the stored progress. Both paints use one
 * stroke width fixed in the constructor. setProgress stores a clamped value and asks for a redraw,
 * and onDraw works out the square again from the current size on every draw.
 */
package com.zalrotia.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress in percent (0-100): a light grey
 * track under an arc in the theme's accent colour.
 */
public class CircleProgressBar extends View {
    private static final float STROKE_WIDTH_DP = 8;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8 dp in pixels, for example 24 px at density 3.
        float strokeWidth = STROKE_WIDTH_DP * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.rgb(0xE0, 0xE0, 0xE0));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        // Round caps give the arc rounded ends.
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        TypedValue accent = new TypedValue();
        // The theme's accent is used only if it resolves to a colour value; any other type falls
        // back to the fixed blue.
        boolean hasAccent = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT;
        progressPaint.setColor(hasAccent ? accent.data : Color.rgb(0x19, 0x76, 0xD2));
    }

    /**
     * Values outside 0-100 are clamped.
     */
    public void setProgress(float progress) {
        // Example: 120 is stored as 100 and -5 as 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the stroke width is moved inwards so the ring's outer edge stays inside the square
        // and is not cut off.
        float inset = trackPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Centres the square: in a 200x100 view without padding, size is 100 and left is 50.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        oval.set(left + inset, top + inset, left + size - inset, top + size - inset);
        canvas.drawOval(oval, trackPaint);
        // The arc starts at -90 degrees, which is the top; a progress of 25 sweeps 90 degrees
        // clockwise to the right side.
        canvas.drawArc(oval, -90, 360 * progress / 100, false, progressPaint);
    }
}
