/*
 * Number picker configured from the un-namespaced layout attributes min, max and format. When a
 * format is given, each value in the range is shown through String.format instead of as a plain
 * number.
 */
package com.zalrotia.sdk2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LvgNumberPicker extends NumberPicker {
    private String format;

    private int nimValue;
    private int maxValue;

    public LvgNumberPicker(Context context) {
        super(context);
    }

    public LvgNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        processAttributeSet(attrs);
    }

    public LvgNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        processAttributeSet(attrs);
    }

    private void processAttributeSet(AttributeSet attrs) {
        // Both bounds default to 0 when absent, giving a single-value range.
        nimValue = attrs.getAttributeIntValue(null, "min", 0);
        maxValue = attrs.getAttributeIntValue(null, "max", 0);
        format = attrs.getAttributeValue(null, "format");

        setMinValue(nimValue);
        setMaxValue(maxValue);

        if (format != null) {
            List<String> displayedValues = new ArrayList<>();
            // One label per value from nimValue to maxValue inclusive, formatted with Locale.US:
            // format %02d over 0 to 3 shows 00, 01, 02, 03.
            for (int i = nimValue; i < maxValue + 1; i++) {
                displayedValues.add(String.format(Locale.US, format, i));
            }
            setDisplayedValues(displayedValues.toArray(new String[displayedValues.size()]));
        }
    }
}
