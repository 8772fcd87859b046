/*
 * Slide-to-confirm control: a SeekBar with a label over it, inflated from a layout and styled from
 * attributes. Progress is held between 5 and 95, and the label fades as the thumb advances. A
 * release short of the end animates the thumb back. Reaching 95 locks the bar, shows the confirm
 * text and calls the unlock listener, and reset() returns the bar to the start for another
 * attempt.
 */
package com.zalrotia.sdk2.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatDrawableManager;

import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;

public class LvgSlider extends RelativeLayout {
    private TextView assignmentStatus;
    private SeekBar seekbar;

    /**
     * Overwritten by the LvgSlider attributes in init; either is null when its attribute is
     * absent.
     */
    private String text = "";
    private String textConfirm = "";

    /**
     * Intrinsic width of the thumb drawable, used to decide whether a touch starts on the thumb.
     */
    private int thumbWidth;

    private OnUnlockListener listener;

    public LvgSlider(Context context) {
        super(context);
        init(context, null);
    }

    public LvgSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LvgSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setOnUnlockListener(OnUnlockListener onUnlockListener) {
        listener = onUnlockListener;
    }

    public void reset() {
        // Moving from 95 back to 5 goes through the change listener, which sets the label alpha to
        // 0.9.
        seekbar.setProgress(5);
        seekbar.setEnabled(true);
        assignmentStatus.setText(text);
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout editor nothing is inflated and the view fields stay null.
        if (isInEditMode()) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LvgSlider);
        text = a.getString(R.styleable.LvgSlider_text);
        textConfirm = a.getString(R.styleable.LvgSlider_textConfirm);
        int textColor = a.getColor(R.styleable.LvgSlider_textColor, Color.TRANSPARENT);
        Drawable background = a.getDrawable(R.styleable.LvgSlider_backgroundSeekBar);
        int thumbResId = a.getResourceId(R.styleable.LvgSlider_thumb, R.drawable.ic_slider_thumb_accept_assigment);
        Drawable thumb = AppCompatDrawableManager.get().getDrawable(context, thumbResId);
        a.recycle();

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.lvg_slider, this, true);

        assignmentStatus = (TextView) findViewById(R.id.slider_label);
        assignmentStatus.setText(text);
        assignmentStatus.setTextColor(textColor);
        TypefaceUtils.setTypeface(R.string.helveticaneue_roman, assignmentStatus);

        seekbar = (SeekBar) findViewById(R.id.slider_seekbar);
        seekbar.setBackground(background);
        seekbar.setThumb(thumb);
        thumbWidth = thumb.getIntrinsicWidth();

        seekbar.setOnTouchListener(new OnTouchListener() {

            private boolean isInvalidMove;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A press farther than one thumb width from the bar's left edge is
                        // consumed here, so the SeekBar ignores that whole gesture; only drags
                        // starting within that first width move it.
                        isInvalidMove = event.getX() > thumbWidth;
                        return isInvalidMove;
                    case MotionEvent.ACTION_MOVE:
                        return isInvalidMove;
                    case MotionEvent.ACTION_UP:
                        return isInvalidMove;
                }
                return false;
            }
        });

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                               @Override
                                               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                   // The label fades linearly with progress: 5 gives
                                                   // alpha 0.9, 30 gives 0.4 and 50 gives 0.
                                                   assignmentStatus.setAlpha(1f - progress * 0.02f);

                                                   // Clamps the low end, so the thumb cannot rest below
                                                   // 5.
                                                   if (progress <= 5) {
                                                       seekBar.setProgress(5);
                                                   } else if (progress >= 95) {
                                                       // Disabling at the end keeps the bar from being
                                                       // dragged back until reset.
                                                       seekBar.setEnabled(false);
                                                       seekBar.setProgress(95);
                                                       assignmentStatus.setAlpha(1f);
                                                       assignmentStatus.setPadding(0, 0, 20, 0);
                                                       assignmentStatus.setText(textConfirm);
                                                       // Past 95 the thumb is set back to 95, which comes
                                                       // here again and unlocks: the listener is called once.
                                                       if (listener != null && progress == 95) {
                                                           listener.unlock();
                                                       }
                                                   }
                                               }

                                               @Override
                                               public void onStartTrackingTouch(SeekBar seekBar) {
                                               }

                                               @Override
                                               public void onStopTrackingTouch(SeekBar seekBar) {
                                                   // A release at 94 or less animates progress back to
                                                   // 5 over the platform's short animation time. Each
                                                   // animated step passes through onProgressChanged,
                                                   // which brings the label's alpha back up on the way.
                                                   if (seekBar.getProgress() <= 94) {
                                                       ObjectAnimator animation = ObjectAnimator.ofInt(seekBar, "progress", 5);
                                                       animation.setInterpolator(new AccelerateDecelerateInterpolator());
                                                       animation.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                                                       animation.start();
                                                   }
                                               }
                                           }
        );
    }

    /**
     * Called once, when the thumb reaches the end.
     */
    public interface OnUnlockListener {
        void unlock();
    }
}
