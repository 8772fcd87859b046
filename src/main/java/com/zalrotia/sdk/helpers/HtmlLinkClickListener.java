/*
 * Sends taps on links in a TextView to a callback instead of the default link handling. Each touch
 * point is mapped to a character offset, and the clickable span at that offset is found. The span
 * is highlighted on press and reported with its URL span and visible text on release. With no
 * callback set, LinkMovementMethod's own behaviour is used.
 */
package com.zalrotia.sdk.helpers;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class HtmlLinkClickListener extends LinkMovementMethod {

    private EventCallback callback;

    public HtmlLinkClickListener(EventCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        if (callback != null) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates into layout coordinates: padding is subtracted, then the
            // scroll is added so that lines scrolled off the top are still counted.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int touchOffset = layout.getOffsetForHorizontal(line, x);

            // A zero-width range finds the spans that cover the touched character; when several
            // overlap, only the first is used.
            ClickableSpan[] link = buffer.getSpans(touchOffset, touchOffset, ClickableSpan.class);

            if (link.length != 0) {
                int selectionEnd = buffer.getSpanEnd(link[0]);
                int selectionStart = buffer.getSpanStart(link[0]);

                URLSpan urlSpan = (URLSpan) link[0];
                String linkText = buffer.subSequence(selectionStart, selectionEnd).toString();

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    callback.linkClicked(urlSpan, linkText, widget);
                    // Toggle text selection
                    Selection.removeSelection(buffer);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Toggle text selection
                    Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                }
            }

            // With a callback set, every touch is consumed, including those that hit no link, so
            // the TextView does no further handling of them.
            return true;
        } else {
            return super.onTouchEvent(widget, buffer, event);
        }
    }

    public interface EventCallback {
        void linkClicked(URLSpan urlSpan, String link, TextView textView);
    }
}
