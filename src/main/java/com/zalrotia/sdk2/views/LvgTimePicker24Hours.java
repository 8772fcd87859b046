/*
 * Time picker that switches itself to 24-hour display in every constructor, so that setting holds
 * whether the view is created in code or inflated from XML.
 */
package com.zalrotia.sdk2.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.TimePicker;

public class LvgTimePicker24Hours extends TimePicker {

    Resources system;

    public LvgTimePicker24Hours(Context context) {
        super(context);
        init();
    }

    public LvgTimePicker24Hours(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LvgTimePicker24Hours(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        this.setIs24HourView(true);
    }
}
