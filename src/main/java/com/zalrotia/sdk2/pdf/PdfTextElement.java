/*
 * Wraps a string in a StaticLayout laid out at a fixed width with one of four shared paints, so
 * the element's height is the layout's height and drawing renders the layout at the canvas origin.
 * splitToPages cuts a tall text into line-aligned pieces, each shorter than a page, so it can
 * continue onto the next pages. countPages estimates how many pages a list of such pieces fills
 * when they are stacked top to bottom.
 */
package com.zalrotia.sdk2.pdf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk2.R;

import java.util.ArrayList;
import java.util.List;

public class PdfTextElement extends PdfElement
{
    private final static String TAG = "PdfTextElement";

    /**
     * These are single shared instances, so changing one of them changes every element built with
     * it.
     */
    public static final TextPaint EMPTY_ANSWER_PAINT = getDefaultPaint(PaintType.EMPTY_ANSWER);
    public static final TextPaint DEFAULT_ANSWER_PAINT = getDefaultPaint(PaintType.ANSWER);
    public static final TextPaint DEFAULT_HEADING_PAINT = getDefaultPaint(PaintType.HEADING);
    public static final TextPaint DEFAULT_QUESTION_PAINT = getDefaultPaint(PaintType.QUESTION);


    private enum PaintType
    {
        HEADING, QUESTION, ANSWER, EMPTY_ANSWER
    }

    /**
     * Return default textPaint
     * @return default paint. set unique params:
     * -color
     * -text size
     * -typeface
     */
    private static TextPaint getDefaultPaint(PaintType type)
    {
        TextPaint result = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        result.setColor(LvgApplication.toColor(R.color.black));
        result.setTypeface(PdfRender.TYPEFACE_NORMAL);

        switch (type)
        {
            case HEADING:
                result.setColor(LvgApplication.toColor(R.color.offline_report_heading_color));
                result.setTextSize(14);
                result.setTypeface(PdfRender.TYPEFACE_NORMAL);
                break;

            case QUESTION:
                result.setColor(LvgApplication.toColor(R.color.pdf_offline_report_text_color));
                result.setTextSize(12);
                result.setTypeface(PdfRender.TYPEFACE_NORMAL);
                break;

            case ANSWER:
                result.setTextSize(10);
                result.setColor(LvgApplication.toColor(R.color.pdf_offline_report_text_color));
                result.setTypeface(PdfRender.TYPEFACE_NORMAL);
                break;

            case EMPTY_ANSWER:
                result.setTextSize(10);
                result.setColor(LvgApplication.toColor(R.color.pdf_offline_report_text_color_light));
                result.setTypeface(PdfRender.TYPEFACE_ITALIC);
                break;
        }
        return result;
    }

    private final String text;
    private final StaticLayout staticLayout;

    public PdfTextElement(String text, TextPaint paint, int maxWidth)
    {
        // getTextBounds fills the bounds held by the base class, but the height reported by
        // getHeight comes from the layout instead. The text must not be null. An empty string
        // still produces one line of height, which is how spacer elements get their gap.
        super(paint, new Rect(), maxWidth);
        this.text = text;
        paint.getTextBounds(text, 0, text.length(), getBounds());

        staticLayout = new StaticLayout(text, paint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
    }


    public String getText(){ return text; }

    @Override
    public int getHeight()
    {
        return staticLayout.getHeight();
    }

    @Override
    public void draw(Canvas canvas)
    {
        if(canvas == null) return;
        staticLayout.draw(canvas);
    }

    /**
     * This text cut at line ends into elements shorter than pageHeight, so a text taller than a
     * page goes on over the next pages; a text that fits is returned as it is.
     */
    public List<PdfTextElement> splitToPages(int pageHeight)
    {
        final List<PdfTextElement> result = new ArrayList<>();
        int start = 0; //first line of the current piece
        for(int line = 1; line < staticLayout.getLineCount(); line++)
        {
            if(staticLayout.getLineBottom(line) - staticLayout.getLineTop(start) >= pageHeight)
            {
                // Trailing whitespace is trimmed so that a closing line break does not add an
                // empty line to the piece's own layout.
                result.add(new PdfTextElement(text.substring(staticLayout.getLineStart(start), staticLayout.getLineEnd(line - 1)).replaceAll("\\s+$", ""), (TextPaint) getPaint(), getMaxContentWidth()));
                start = line;
            }
        }
        // If no cut was made, the element itself is returned instead of a copy.
        result.add(start == 0 ? this : new PdfTextElement(text.substring(staticLayout.getLineStart(start)), (TextPaint) getPaint(), getMaxContentWidth()));
        return result;
    }

    /**
     * precalculate pages count of text elements like pdf render
     * @param pageHeight - max content height
     * @return total pages count generated for this list;
     */
    public static int countPages(List<PdfTextElement> textElements, int pageHeight)
    {
        if(textElements == null || textElements.size() == 0) return 0; //nothing to do

        int result = 1; //start
        int currentHeight = 0;

        for(int i=0; i<textElements.size(); i++)
        {
            int height = textElements.get(i).getHeight();

            // An element taller than the page is counted as exactly one page high.
            if(height > pageHeight) height = pageHeight;
            currentHeight += height;

            // Reaching exactly pageHeight also starts a new page, and the element that overflowed
            // opens that page. For example, with pageHeight 100 and heights 60 and 50, the running
            // total becomes 110, so the result is 2 and the running height resets to 50.
            if(currentHeight >= pageHeight)
            {
                result++;
                currentHeight = height;
            }
        }

        return result;
    }
}
