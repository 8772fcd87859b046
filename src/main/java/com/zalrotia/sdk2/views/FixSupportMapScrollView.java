package com.zalrotia.sdk2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that never intercepts touch events from its children.
 * <p>
 * ACTION_DOWN and ACTION_CANCEL are still forwarded to the scroll handling, while all other
 * events are left to the children.
 */
public class FixSupportMapScrollView extends ScrollView {
    public FixSupportMapScrollView(Context context) {
        super(context);
    }

    public FixSupportMapScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixSupportMapScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only DOWN and CANCEL reach the scroll handling here, so the scroll state is reset per
     * gesture while moves stay with children such as an embedded map.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                super.onTouchEvent(ev);
                break;

            case MotionEvent.ACTION_CANCEL:
                super.onTouchEvent(ev);
                break;
        }
        // Returning false means this view never steals a gesture from its children.
        return false;
    }

    /**
     * Always consumes the event so the gesture stays with this view once it gets here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        return true;
    }
}
