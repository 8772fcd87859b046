/*
 * View helpers for bulk visibility changes, delayed scrolling, HTML text and cursor placement.
 */
package com.zalrotia.sdk2.utils;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LvgViewUtils {

    /**
     * Limits visibility arguments to VISIBLE, INVISIBLE or GONE for lint checks; the annotation is
     * not kept at runtime.
     */
    @IntDef({View.VISIBLE, View.INVISIBLE, View.GONE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Visibility {
    }

    public static void changeControlsVisibility(@Visibility int visibility, View... controls) {
        for (View control : controls) {
            control.setVisibility(visibility);
        }
    }

    /**
     * Always runs on the main looper, so it can be called from any thread; the delay is in
     * milliseconds.
     */
    public static void setScrollToTop(ScrollView scrollView, int delay) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            scrollView.scrollTo(0, 0);
        }, delay);
    }

    public static void htmlToTextView(TextView textView, String description) {
        // From Android N onward the legacy HTML mode is passed explicitly; older versions use the
        // single-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(description));
        }
    }

    public static void cursorToEnd(EditText editText) {
        // Moves the caret past the last character of the current text.
        editText.setSelection(editText.getText().toString().length());
    }
}
