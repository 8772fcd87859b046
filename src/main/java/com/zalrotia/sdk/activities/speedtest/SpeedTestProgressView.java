/*
 * Draws a speed-test gauge straight onto the SurfaceView's surface: a background fill, a fixed
 * 220-degree track and a progress arc over it, with filled dots at the arc ends. surfaceChanged
 * measures the view, stores the arc bounds in rect and radiusOfCircle, and draws the empty gauge.
 * update, start, stop and complete then lock the surface themselves and redraw from those stored
 * values, so they rely on surfaceChanged having run first. Each update adds a fixed step to
 * currentProgress, and the status callback is told when a test starts and when it completes.
 */
package com.zalrotia.sdk.activities.speedtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.content.ContextCompat;

import com.zalrotia.sdk2.R;

public class SpeedTestProgressView extends SurfaceView implements SurfaceHolder.Callback {
    public static final float TOP_OFFSET = 0.11f;
    public static final int WIDTH_OF_LINE = 30;
    /**
     * Angles are canvas degrees, clockwise from 3 o'clock. END_ANGLE is passed as a sweep, so the
     * track runs from 160 to 380 (that is, 20) degrees, an arc open at the bottom.
     */
    public static final int START_ANGLE = 160;
    public static final int END_ANGLE = 220;

    private float currentProgress = 0;

    /**
     * The radius is width / 3.2, so the arc's diameter spans 62.5% of the view width.
     */
    private static final float widthCoefficient = 3.2f;
    private int radiusOfCircle;

    private Point screenSize;
    private Context context;
    private RectF rect;
    private OnTestStatusCallback statusTestCallback;
    /**
     * Degrees added per update; 220 / 0.6875 = 320, which matches the 320 ticks of 100 ms in
     * WebRTCSpeedTest's 32000 ms test.
     */
    private static final float sScaleCoefficient = 0.6875f;

    public SpeedTestProgressView(Context context) {
        super(context);
        init(context);
    }

    public SpeedTestProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SpeedTestProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        getHolder().addCallback(this);
    }

    private void init(Canvas canvas) {
        if (canvas != null) {
            getScreenSize();
            rect = calcPosition();

            drawBg(canvas);

            drawProgressBg(canvas, rect);
        }
    }

    /**
     * Repaints the full frame each time, since the contents of a locked surface are not kept
     * between frames; rect must already be set.
     */
    public void reDraw(Canvas canvas, float currentProgress) {
        if (canvas != null) {

            drawBg(canvas);

            drawProgressBg(canvas, rect);

            drawProgress(canvas, rect, currentProgress);
        }
    }

    private void drawBg(Canvas canvas) {
        if (canvas != null) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ContextCompat.getColor(context, R.color.speed_test_bg));

            canvas.drawRect(0f, 0f, screenSize.x, screenSize.y, paint);
        }
    }

    /**
     * Example: a 1080 x 1920 view gives radius (int)(1080 / 3.2) = 337, top 1920 * 0.11 = 211.2,
     * bottom 885.2, left 540 - 337 = 203 and right 877, a square centred horizontally.
     */
    private RectF calcPosition() {
        radiusOfCircle = (int) ((float)screenSize.x / widthCoefficient);

        RectF rect = new RectF();
        rect.top = screenSize.y * TOP_OFFSET;
        rect.bottom = rect.top + radiusOfCircle * 2;

        int dif = screenSize.x / 2;
        int left = dif - radiusOfCircle;
        int right = dif + radiusOfCircle;

        rect.left = left;
        rect.right = right;
        return rect;
    }

    /**
     * Stroke caps are BUTT, so the rounded ends come from dots of radius 15 (WIDTH_OF_LINE / 2 in
     * integer division), drawn at the start angle and at 160 + currentProgress.
     */
    private void drawProgress(Canvas canvas, RectF rect, float currentProgress) {
        // Progress Arc
        Paint paint = new Paint();
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(WIDTH_OF_LINE);
        paint.setColor(ContextCompat.getColor(context, R.color.speed_test_progress));

        int startAngle = START_ANGLE;
        canvas.drawArc(rect, startAngle, currentProgress, false, paint);

        paint.setStyle(Paint.Style.FILL);

        // 160 start point
        Point startPoint = getPointOnCircle(radiusOfCircle, Math.toRadians(startAngle));
        canvas.drawCircle(startPoint.x, startPoint.y, WIDTH_OF_LINE / 2, paint);

        // end point
        Point endPoint = getPointOnCircle(radiusOfCircle, Math.toRadians(progressToDegrees(currentProgress)));
        canvas.drawCircle(endPoint.x, endPoint.y, WIDTH_OF_LINE / 2, paint);
    }

    private void drawProgressBg(Canvas canvas, RectF rect) {
        // Bg Arc
        Paint paint = new Paint();
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(WIDTH_OF_LINE);
        paint.setColor(ContextCompat.getColor(context, R.color.speed_test_progress_bg));

        int startAngle = START_ANGLE;
        canvas.drawArc(rect, startAngle, END_ANGLE, false, paint);

        paint.setStyle(Paint.Style.FILL);

        // 160 start point
        Point startPoint = getPointOnCircle(radiusOfCircle, Math.toRadians(startAngle));
        canvas.drawCircle(startPoint.x, startPoint.y, WIDTH_OF_LINE / 2, paint);

        // end point
        Point endPoint = getPointOnCircle(radiusOfCircle, Math.toRadians(progressToDegrees(END_ANGLE)));
        canvas.drawCircle(endPoint.x, endPoint.y, WIDTH_OF_LINE / 2, paint);
    }

    private float progressToDegrees(float currentProgress) {
       return START_ANGLE + currentProgress;
    }

    /**
     * Uses the view's measured size, not the display size, so every coordinate is relative to this
     * view.
     */
    private void getScreenSize() {
        screenSize = new Point();
        screenSize.x = getMeasuredWidth();
        screenSize.y = getMeasuredHeight();
    }

    /**
     * The centre is the middle of rect: x = width / 2 and y = top offset + radius. Using cos and
     * sin with y growing downward follows the same clockwise angles as drawArc.
     */
    private Point getPointOnCircle(int radius, double radian) {
        Point result = new Point();

        int offsetX = screenSize.x / 2;
        double offsetY = screenSize.y * TOP_OFFSET + radiusOfCircle;

        double cos = Math.cos(radian);
        double sin = Math.sin(radian);

        int x = (int) (offsetX + (radius * cos));
        int y = (int) (offsetY + (radius * sin));

        result.x = x;
        result.y = y;
        return result;
    }

    public void stop() {
        currentProgress = 0;
        update();
    }

    public void setOnTestStatusCallback(OnTestStatusCallback statusTestCallback) {
        this.statusTestCallback = statusTestCallback;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Draws only when the surface can be locked. It runs again on every size or format change,
        // re-measuring the view and recomputing rect.
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            init(canvas);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public interface OnTestStatusCallback {
        void onTestStatusStart();
        void onTestStatusComplete();
    }

    @Override
    protected void onDraw(Canvas canvas) {

    }

    /**
     * The callback hears onTestStatusStart before the first frame of the new run is drawn.
     */
    public void start() {
        currentProgress = 0;
        if (statusTestCallback != null) {
            statusTestCallback.onTestStatusStart();
        }
        update();
    }

    public void update() {
        // lockCanvas can return null, and then progress is not advanced. The unlock in finally
        // runs even if drawing throws, and any exception it raises is printed and swallowed.
        Canvas canvas = getHolder().lockCanvas();
        try {
            if (canvas != null) {
                currentProgress += sScaleCoefficient;
                reDraw(canvas, currentProgress);
            }
        } finally {
            try {
                getHolder().unlockCanvasAndPost(canvas);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing without a callback. Otherwise it redraws without the progress arc, leaving the
     * background and empty track, and only then reports completion.
     */
    public void complete() {
        if (statusTestCallback != null) {
            Canvas canvas = getHolder().lockCanvas();
            try {
                if (canvas != null) {
                    drawBg(canvas);
                    drawProgressBg(canvas, rect);
                }
            } finally {
                try {
                    getHolder().unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            statusTestCallback.onTestStatusComplete();
        }
    }
}
