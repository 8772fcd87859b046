/*
 * Text view that fakes letter spacing by putting a non-breaking space between every pair of
 * characters and horizontally scaling each inserted space with a ScaleXSpan. setText keeps the
 * caller's text and rebuilds the displayed spannable from it, and setSpacing rebuilds it with a
 * new scale. getText hands back the unspaced text rather than what is shown.
 */
package com.zalrotia.sdk2.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalrotia.sdk2.R;

public class LetterSpacingTextView extends TextView {

    private float spacing = Spacing.NORMAL;
    private CharSequence originalText;

    public LetterSpacingTextView(Context context) {
        super(context);
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttrs(attrs);
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttrs(attrs);
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        parseAttrs(attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null is stored as empty so applySpacing can always read a length; empty text bypasses
        // spacing and is passed through unchanged.
        originalText = text == null ? "" : text;

        if (TextUtils.isEmpty(text)) {
            super.setText(text, type);
        } else {
            // Non-empty text is always shown as SPANNABLE, whatever buffer type was requested.
            applySpacing();
        }
    }

    @Override
    public CharSequence getText() {
        return originalText;
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;

        applySpacing();
    }

    private void parseAttrs(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.LetterSpacingTextView, 0, 0);
        try {
            float kerningSpacing = a.getFloat(R.styleable.LetterSpacingTextView_ltr_spacing, Spacing.NORMAL);
            setSpacing(kerningSpacing);
        } finally {
            a.recycle();
        }
    }

    private void applySpacing() {

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < originalText.length(); i++) {
            builder.append(originalText.charAt(i));
            if (i + 1 < originalText.length()) {
                builder.append("\u00A0");
            }
        }

        SpannableString finalText = new SpannableString(builder.toString());
        if (builder.toString().length() > 1) {
            // The inserted spaces sit at every odd index: abc becomes a, space, b, space, c, with
            // spans on 1 and 3. The scale is (spacing + 1) / 10, so the default 0 makes each gap a
            // tenth of a space and 9 makes it a full one.
            for (int i = 1; i < builder.toString().length(); i += 2) {
                finalText.setSpan(new ScaleXSpan((spacing + 1) / 10), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        super.setText(finalText, BufferType.SPANNABLE);
    }

    public class Spacing {
        static final float NORMAL = 0f;
    }
}
