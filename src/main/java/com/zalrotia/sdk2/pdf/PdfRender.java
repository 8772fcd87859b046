package com.zalrotia.sdk2.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.TextPaint;
import android.text.TextUtils;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.utils.FileUtils;
import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import restmodule.models.ticket.photos.Photo;
import restmodule.models.ticket.report.ReportModel;
import restmodule.net.wrappers.ReportWrapper;

/**
 * Builds a report PDF: header and footer repeat on every page, questionnaire text flows first, and
 * photos start on a fresh page after the text.
 */
public class PdfRender
{
    /**
     * A4 size in PDF points (1/72 inch): 595 x 842.
     */
    private static final int PDF_WIDTH = 595;
    private static final int PDF_HEIGHT = 842;
    private static final int ZALROTIA_LOGO_WIDTH = 16;
    private static final int ZALROTIA_LOGO_HEIGHT = 16;


    private final PdfModel pdfModel;

    public static final Typeface TYPEFACE_NORMAL = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    public static final Typeface TYPEFACE_ITALIC = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC);


    public PdfRender(PdfModel pdfModel)
    {
        this.pdfModel = pdfModel;
    }



    /**
     * Returns the written file, or null when the file cannot be created or written.
     */
    public File drawPdfWithDecor()
    {
        final PdfDocument document = new PdfDocument();

        Rect drawableRect = new Rect();
        Rect pageNumberRect = new Rect();
        // startPage fills drawableRect and pageNumberRect as out parameters, so both must be
        // allocated here before the call.
        PdfDocument.Page page = startPage(document, 1, drawableRect, pageNumberRect);

        //get content size
        final int contentWidth = drawableRect.width();
        // Every page gets the same header and footer, so the first page's content size is reused
        // to measure all elements.
        final int contentHeight = drawableRect.height();

        //prepare elements (parse model)
        final List<PdfTextElement> textElements = new ArrayList<>();
        for(PdfTextElement element : getAllTextElements(contentWidth)) textElements.addAll(element.splitToPages(contentHeight));
        final List<PdfPhotoElement> photoElements = getAllPhotoElements(contentWidth, contentHeight);

        // The total is needed before any page is drawn, because each page prints "n of total".
        // Photos are counted at two per page, for example 5 photos give ceil(5/2) = 3 pages.
        final int pageCount = PdfTextElement.countPages(textElements, contentHeight) +
                (int) Math.ceil((double) photoElements.size() / 2); //2 photos per page

        drawPageNumber(page, pageNumberRect, pageCount);

        //===text elements====//
        int currentContentHeight = 0;
        for(PdfTextElement element : textElements)
        {
            // Strict "<" means an element that exactly fills the remaining space still moves to
            // the next page.
            if(element.getHeight() + currentContentHeight < contentHeight) //we have space here
            {
                drawElement(page.getCanvas(), element, currentContentHeight, drawableRect);
                currentContentHeight += element.getHeight();
            }
            else //we need new page
            {
                // Texts were cut to fit a page (splitToPages), so only an element that cannot be cut,
                // taller than a whole page, is dropped here. countPages instead clamps it to one
                // page, so the printed total can differ from the real page count.
                if(element.getHeight() > contentHeight) continue; //this element will never fit to page, overflow, skip
                final int pageNumber = page.getInfo().getPageNumber();
                // A page must be finished before the next startPage; PdfDocument allows only one
                // open page at a time.
                document.finishPage(page);
                // A fresh Rect is used because startPage writes the new page's region into it.
                drawableRect = new Rect();
                page = startPage(document, pageNumber + 1, drawableRect, pageNumberRect);
                drawPageNumber(page, pageNumberRect, pageCount);
                drawElement(page.getCanvas(), element, 0, drawableRect);
                currentContentHeight = element.getHeight();
            }
        }


        //==photo elements==//
        int nextPageNumber = page.getInfo().getPageNumber(); //use last page number
        // Photos always begin on a new page, even when no text elements were drawn. In that case
        // the first page is left with only header and footer.
        document.finishPage(page); //finish previous page

        //start new page drawing
        drawableRect = new Rect();
        page = startPage(document, nextPageNumber + 1, drawableRect, pageNumberRect);
        drawPageNumber(page, pageNumberRect, pageCount);

        currentContentHeight = 0;
        for(PdfPhotoElement element : photoElements)
        {
            if(element.getHeight() + currentContentHeight < contentHeight) //we have space here
            {
                drawElement(page.getCanvas(), element, currentContentHeight, drawableRect);
                currentContentHeight += element.getHeight();
            }
            else //we need new page
            {
                // Page numbers stay sequential because each one is taken from the page just
                // finished.
                nextPageNumber = page.getInfo().getPageNumber() + 1;
                document.finishPage(page);

                drawableRect = new Rect();
                page = startPage(document, nextPageNumber, drawableRect, pageNumberRect);
                drawPageNumber(page, pageNumberRect, pageCount);

                drawElement(page.getCanvas(), element, 0, drawableRect);
                currentContentHeight = element.getHeight();
            }
        }

        // The last open page must be finished before writeTo, or the document cannot be written.
        document.finishPage(page);

        return savePdfDocument(document);
    }

    /**
     * Create PDF elements from photo model object
     * @param specWidth - width of photo element
     * @param specHeight - max height of photo element
     * @return generated photo elements
     */
    private List<PdfPhotoElement> getAllPhotoElements(int specWidth, int specHeight)
    {
        final List<PdfPhotoElement> result = new ArrayList<>();

        // This is a nested scan costing photos x report entries. When several entries share a uuid
        // hash, the last match wins. With no match the title stays "".
        for(Photo photo : pdfModel.getPhotos())
        {
            final String uuidHash = photo.getUuidHash();
            String title = "";
            for(ReportWrapper.ReportPhotos photoData : pdfModel.getReportPhotoData())
            {
                if(photoData.getUuidHash().equals(uuidHash)) //find photo data by uuid hash
                {
                    title = photoData.getTitle(); //get title
                }
            }

            result.add(new PdfPhotoElement(photo, title, specWidth, specHeight));
        }

        return result;
    }

    /**
     * Create PDF elements from questionnaire model
     * @param specWidth - width of text element
     * @return generated text elements
     */
    private List<PdfTextElement> getAllTextElements(int specWidth)
    {
        final List<PdfTextElement> result = new ArrayList<>();
        final List<ReportModel.Questionary.QuestionnaireUnit> units = pdfModel.getQuestionnaireUnits();
        final List<ReportWrapper.ReportAnswers> answers = pdfModel.getAnswersPreparedForServer();

        for(ReportModel.Questionary.QuestionnaireUnit unit : units)
        {
            switch (unit.unitType)
            {
                // Each question adds three elements: the question, its answer or an italic "No
                // Answer" placeholder, and an empty spacer line.
                case "Question": //is QUESTION

                    ReportWrapper.ReportAnswers questionAnswer = ReportWrapper.findAnswerFromUnits(unit.unitId, answers);
                    if(questionAnswer == null) //we don't answer this question
                    {
                        questionAnswer = new ReportWrapper.ReportAnswers(unit.unitId, "");
                    }
                    String questionStr = (unit.unitName == null ? "" : unit.unitName);
                    result.add(new PdfTextElement(questionStr, PdfTextElement.DEFAULT_QUESTION_PAINT, specWidth));

                    //answer create
                    final boolean hasAnswer = !TextUtils.isEmpty(questionAnswer.content);
                    String answerStr = hasAnswer ? questionAnswer.content : "No Answer";
                    final TextPaint answerPaint = hasAnswer ? PdfTextElement.DEFAULT_ANSWER_PAINT : PdfTextElement.EMPTY_ANSWER_PAINT;
                    result.add(new PdfTextElement(answerStr, answerPaint, specWidth));

                    //add spacing element in document result
                    result.add(new PdfTextElement("", PdfTextElement.DEFAULT_ANSWER_PAINT, specWidth));
                    break;

                case "Heading":

                    String headingStr = (unit.unitName == null ? "" : unit.unitName);
                    result.add(new PdfTextElement(headingStr, PdfTextElement.DEFAULT_HEADING_PAINT, specWidth));
                    // Empty spacer line placed after a heading.
                    result.add(new PdfTextElement("", PdfTextElement.DEFAULT_ANSWER_PAINT, specWidth));
                    break;

                // Unit types other than "Question" and "Heading" produce no output.
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Draw all header, footer for pdf item, return drawable rect and page number rect
     * @param document - document for draw
     * @param pageNumber - new page number
     * @param drawableRect - will filled with drawable region rect (without 'powered by' and header)
     * @param retPageNumberRect - page number rect
     * @return new open page
     */
    private PdfDocument.Page startPage(PdfDocument document, int pageNumber, Rect drawableRect, Rect retPageNumberRect)
    {
        if(drawableRect == null) drawableRect = new Rect();
        if(retPageNumberRect == null) retPageNumberRect = new Rect();

        final PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(PDF_WIDTH, PDF_HEIGHT, pageNumber).create();
        final PdfDocument.Page page = document.startPage(pageInfo);
        final Canvas canvas = page.getCanvas();

        float offsetX;
        float offsetY;

        canvas.drawColor(LvgApplication.toColor(R.color.white));

        // The right content edge sits 30 pt from the page edge, mirroring the 30 pt left margin:
        // 595 - 30 = 565.
        final int mLineWidthRight = PDF_WIDTH - 30;
        final int mLineWidthRight2 = 297; //right edge of the recipient panel

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(TYPEFACE_NORMAL);
        textPaint.setColor(LvgApplication.toColor(R.color.pdf_offline_report_text_color));
        textPaint.setTextAlign(Paint.Align.LEFT);

        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(LvgApplication.toColor(R.color.pdf_offline_report_text_color));
        linePaint.setTextAlign(Paint.Align.LEFT);

        //text size textPaint
        TextPaint textPaintReportTitle = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaintReportTitle.setTypeface(TYPEFACE_NORMAL);
        float textSize = 12;
        textPaintReportTitle.setTextSize(textSize);
        textPaintReportTitle.setColor(LvgApplication.toColor(R.color.pdf_offline_report_text_color));
        textPaintReportTitle.setTextAlign(Paint.Align.LEFT);
        
        offsetX = 30; //left margin
        offsetY = 12; //top margin

        //title create
        PdfTextElement title = new PdfTextElement(pdfModel.getReportTitle(), textPaintReportTitle, mLineWidthRight2 - 30);
        // drawableRect is still empty at this point, so only left and top matter. drawElement uses
        // nothing else.
        Rect titleRect = new Rect(drawableRect);
        titleRect.left = (int) offsetX;
        titleRect.top = 0;

        drawElement(canvas, title, (int) offsetY, titleRect);
        offsetY += 10; //spacing below title

        //=== recipient left part start ===========//
        List<String> keysList = new ArrayList<>();
        keysList.add("Address:");
        keysList.add(pdfModel.getAccountUidLabel() + ":");
        keysList.add(pdfModel.getReferenceUIDLabel() + ":");
        keysList.add("Report Type:");
        keysList.add(pdfModel.getCustomTicketLabel() + " File:");

        textPaint.setTextSize(10);
        textPaint.setTypeface(TYPEFACE_ITALIC);
        textPaint.setColor(LvgApplication.toColor(R.color.pdf_offline_report_text_color_light));
        offsetY += title.getHeight(); //next line start position

        // Keys are measured at the italic 10 pt size they are drawn with, so the value column
        // starts just past the widest key.
        int maxKeyWidth = 0;
        for(String key : keysList)
        {
            Rect textBounds = new Rect();
            textPaint.getTextBounds(key, 0, key.length(), textBounds);

            if(textBounds.width() > maxKeyWidth)
            {
                maxKeyWidth = textBounds.width();
            }
        }

        //recipient text create
        final List<String> valueStrings = new ArrayList<>();
        valueStrings.add(pdfModel.getAddress());
        valueStrings.add(pdfModel.getPolicy());
        valueStrings.add(pdfModel.getReference());
        valueStrings.add(pdfModel.getReportType());
        valueStrings.add(pdfModel.getTicketLink());

        final TextPaint recipientValuePaint = new TextPaint(textPaint);
        recipientValuePaint.setTextSize(10);
        recipientValuePaint.setTypeface(TYPEFACE_NORMAL);
        recipientValuePaint.setColor(LvgApplication.toColor(R.color.pdf_offline_report_text_color));

        // Values wrap inside the left half of the page: 297 - 30 - widest key.
        final int maxValueWidth = mLineWidthRight2 - 30 - maxKeyWidth;

        final Rect keyRect = new Rect(drawableRect);
        keyRect.left = (int) offsetX;
        final Rect valueRect = new Rect(drawableRect);
        valueRect.left = (int) offsetX + maxKeyWidth + 10;

        // keysList and valueStrings are matched by index, so both must keep the same order and
        // length.
        for(int i=0; i<keysList.size(); i++)
        {
            final String key = keysList.get(i);
            final String value = valueStrings.get(i);

            PdfTextElement keyElement = new PdfTextElement(key, textPaint, maxKeyWidth);
            PdfTextElement valueElement = new PdfTextElement(value, recipientValuePaint, maxValueWidth);

            drawElement(canvas, keyElement, (int) offsetY, keyRect);
            drawElement(canvas, valueElement, (int) offsetY, valueRect);

            // Each row is at least 10 pt tall, so a row with an empty value still advances.
            int maxHeight = valueElement.getHeight() > 10 ? valueElement.getHeight() : 10;
            offsetY += 3 + maxHeight;
        }
        final float recipientEndY = offsetY;
        //=== recipient left panel end ============//

        int logoWidth = pdfModel.getTenantLogoWidth();
        int logoHeight = pdfModel.getTenantLogoHeight();

        //=== tenant right panel start ===========//
        File customLogo = FileUtils.getCachedFileOrDownload(pdfModel.getTenantLogoPath());
        Bitmap customLogoBitmap = null;

        // A logo that fails to download gets zero size, which moves the "Prepared" and footer
        // layout up.
        if(customLogo == null) //failed load - need set sizes to 0
        {
            logoWidth = 0;
            logoHeight = 0;
        }
        else
        {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inPreferredConfig = Bitmap.Config.ARGB_8888;
            customLogoBitmap = BitmapFactory.decodeFile(customLogo.getPath(), option);
        }

        // Right-aligns the logo to the content edge, so the logo ends at 565.
        offsetX = logoWidth == 0 ? 0 : mLineWidthRight - logoWidth; //align right
        offsetY = 12; //top margin

        Bitmap circleLogoBitmap = null;
        if(customLogoBitmap != null && logoWidth != 0 && logoHeight != 0)
        {
            final Bitmap scaledLogoBitmap = Bitmap.createScaledBitmap(customLogoBitmap, logoWidth, logoHeight, true);
            // The source bitmap is released once a separate scaled copy exists. Only scaledLogoBitmap and
            // the circle bitmap are still used after this.
            if(scaledLogoBitmap != customLogoBitmap) ImageUtils.recycleBitmap(customLogoBitmap);
            textPaint.setColor(LvgApplication.toColor(R.color.pdf_offline_report_text_color));
            linePaint.setColor(LvgApplication.toColor(R.color.pdf_offline_report_text_color));
            circleLogoBitmap = ImageUtils.getCircleBitmap(scaledLogoBitmap);
            if(circleLogoBitmap != null)
            {
                canvas.drawBitmap(circleLogoBitmap, offsetX, offsetY, linePaint);

                TextPaint tenantNamePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                tenantNamePaint.setTextSize(textSize);
                tenantNamePaint.setTypeface(TYPEFACE_NORMAL);
                tenantNamePaint.setColor(LvgApplication.toColor(R.color.pdf_offline_report_text_color));

                // The tenant name must fit between the recipient panel edge (297) and the logo's
                // left side, and is cut with an ellipsis at the end.
                float maxNameWidth = offsetX - mLineWidthRight2;
                String tenantNameStr = TextUtils.ellipsize(pdfModel.getTenantName(), tenantNamePaint, maxNameWidth, TextUtils.TruncateAt.END).toString();
                Rect tenantNameBounds = new Rect();
                tenantNamePaint.getTextBounds(tenantNameStr, 0, tenantNameStr.length(), tenantNameBounds);

                // Places the name 3 pt left of the logo, vertically centered on it.
                canvas.drawText(tenantNameStr, offsetX - tenantNameBounds.width() - 3,
                        offsetY + logoHeight / 2f + textSize / 2, tenantNamePaint);
            }
        }

        //draw "Prepared:"
        offsetY = 24;
        if(logoHeight != 0)
        {
            offsetY = 24 + logoHeight + 3; //below the logo
        }

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(8);
        textPaint.setTypeface(TYPEFACE_ITALIC);
        textPaint.setColor(LvgApplication.toColor(R.color.pdf_offline_report_text_color_light));

        String preparedStr = pdfModel.getPrepared();
        Rect preparedRect = new Rect();
        textPaint.getTextBounds(preparedStr, 0, preparedStr.length(), preparedRect);

        // RIGHT alignment makes x the text's right edge, so the lines stay right-aligned at 565.
        canvas.drawText(preparedStr, mLineWidthRight, offsetY, textPaint);
        offsetY += 8 + 6 + preparedRect.bottom;


        //prepare user info text
        textPaint.setTextSize(14);
        textPaint.setTypeface(TYPEFACE_NORMAL);
        textPaint.setColor(LvgApplication.toColor(R.color.pdf_offline_report_text_color));

        final List<String> userInfoList = new ArrayList<>();
        userInfoList.add(pdfModel.getUserName());
        userInfoList.add(pdfModel.getUserEmail());
        userInfoList.add(pdfModel.getUserPhone());

        for(String info : userInfoList)
        {
            canvas.drawText(info, mLineWidthRight, offsetY, textPaint);
            offsetY += 14 + 5;
        }
        //=== tenant right panel end =============//


        //=== horizontal line before content ====//
        float minOffsetY = recipientEndY + 15;

        // Keeps the divider below whichever header column ends lower.
        if(offsetY < minOffsetY) //keep the line below the recipient panel
        {
            offsetY = minOffsetY;
        }

        textPaint.setColor(LvgApplication.toColor(R.color.black));
        linePaint.setColor(LvgApplication.toColor(R.color.black));
        textPaint.setTextSize(8);

        // The page number is anchored above the header line, right-aligned at the content edge.
        retPageNumberRect.left = mLineWidthRight; //right align
        retPageNumberRect.top = (int) offsetY;

        offsetY += 3;
        final float headerLineY = offsetY;

        //draw line
        canvas.drawLine(30, offsetY, mLineWidthRight, offsetY, linePaint);
        //===================================    //

        //=== footer start ===========//
        offsetX = 30;
        // The footer sits 25 pt above the page bottom, moved up by the logo height.
        offsetY = PDF_HEIGHT - 25 - logoHeight;
        final float logoY = offsetY;

        //logo
        if(circleLogoBitmap != null)
        {
            canvas.drawBitmap(circleLogoBitmap, offsetX, offsetY, linePaint);
        }

        //tenant info start
        textPaint.setTextSize(10);
        textPaint.setTypeface(TYPEFACE_NORMAL);
        textPaint.setColor(LvgApplication.toColor(R.color.pdf_offline_report_text_color));
        textPaint.setTextAlign(Paint.Align.LEFT);

        offsetX = offsetX + logoWidth + (logoWidth == 0 ? 0 : 6);
        offsetY = logoY + logoHeight / 2f;

        float midY = PDF_HEIGHT - 25;
        // With a zero-height logo the midpoint equals the baseline, so the text is moved up by an
        // extra half line.
        if(offsetY == midY) //no logo
        {
            offsetY -= 10 / 2f;
        }

        offsetY -= 10 / 2f; //half size of text size
        final float tenantNameY = offsetY;
        offsetY += 10 + 3;
        final float tenantPhoneY = offsetY;

        //draw tenant name and phone
        canvas.drawText(pdfModel.getTenantName(), offsetX, tenantNameY, textPaint);
        canvas.drawText(pdfModel.getTenantPhone(), offsetX, tenantPhoneY, textPaint);

        //calculate content region top offset
        //(min from tenantTextY and logoY minus half letter))
        float contentMinHeight = logoY;
        float tenantMinHeight = tenantNameY - 10;
        contentMinHeight = contentMinHeight < tenantMinHeight ? contentMinHeight : tenantMinHeight;

        final Bitmap logo = BitmapFactory.decodeResource(LvgApplication.getContext().getResources(), R.drawable.zalrotia_logo);
        final Bitmap logoScaled = Bitmap.createScaledBitmap(logo, ZALROTIA_LOGO_WIDTH, ZALROTIA_LOGO_HEIGHT, true);
        ImageUtils.recycleBitmap(logo);

        final float poweredLogoX = mLineWidthRight - ZALROTIA_LOGO_WIDTH;

        //draw zalrotia powered by here
        linePaint.setColor(LvgApplication.toColor(R.color.pdf_offline_report_text_color));
        // The powered-by mark is aligned with the top of the footer.
        canvas.drawBitmap(logoScaled, poweredLogoX, contentMinHeight, linePaint);

        //powered by string
        String refStr = pdfModel.getPoweredText();

        textPaint.setColor(LvgApplication.toColor(R.color.pdf_offline_report_text_color));
        Rect bounds = new Rect();
        textPaint.getTextBounds(refStr, 0, refStr.length(), bounds);
        textPaint.setTextAlign(Paint.Align.RIGHT);

        canvas.drawText(refStr, poweredLogoX - 6,
                contentMinHeight + ZALROTIA_LOGO_HEIGHT / 2f + 3, textPaint);

        linePaint.setColor(LvgApplication.toColor(R.color.black));
        textPaint.setTextAlign(Paint.Align.LEFT);
        offsetY = contentMinHeight - 6;

        //draw line above footer panel
        canvas.drawLine(30, offsetY, mLineWidthRight, offsetY, linePaint);
        //===========================//


        //set content drawable region
        drawableRect.left = 30;
        drawableRect.right = mLineWidthRight;
        // The content region runs from 10 pt below the header line to 6 pt above the footer line.
        drawableRect.top = (int) headerLineY + 10;
        drawableRect.bottom = (int) (offsetY - 6);

        return page;
    }

    /**
     * Draw page number to region
     * @param page - drawable page
     * @param position - drawable region
     * @param pageCount - max pages count
     */
    private void drawPageNumber(PdfDocument.Page page, Rect position, int pageCount)
    {
        // Does nothing when there is no page.
        if(page == null) return; //we do not have new page

        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(9);
        paint.setTextAlign(Paint.Align.RIGHT);

        final String text = String.format(Locale.getDefault(),
                LvgApplication.toString(R.string.offline_report_page_number),
                page.getInfo().getPageNumber(), pageCount);

        page.getCanvas().drawText(text, position.left, position.top, paint);
    }

    /**
     * Draw element in canvas to region by drawable rect
     * @param canvas - canvas. ready for draw
     * @param element - drawable element
     * @param contentRel - offset by y
     * @param drawableRect - drawable region
     */
    private void drawElement(Canvas canvas, PdfElement element, int contentRel, Rect drawableRect)
    {
        if(canvas == null || element == null || drawableRect == null) return; //nothing to do
        canvas.save();
        // contentRel is measured from the top of the drawable region. save and restore keep the
        // translation from affecting later drawing.
        canvas.translate(drawableRect.left, drawableRect.top + contentRel); //contentRel relative to drawable rect top
        element.draw(canvas);
        canvas.restore();
    }

    /**
     * Save document into file and return it
     * @return result file
     */
    private File savePdfDocument(PdfDocument document)
    {
        String fileName = pdfModel.getFileName();
        File file = FileUtils.getPdfFile(fileName == null ? null : fileName);

        if(file.exists())
        {
            // Only reached when the first file exists. A null fileName here would throw a
            // NullPointerException.
            file = FileUtils.getPdfFile(fileName.replace(".pdf", " (2).pdf"));
        }

        if(file.exists()) //still exist? New name
        {
            file = FileUtils.getPdfFile(null);
        }

        try
        {
            if(file.createNewFile())
            {
                final OutputStream output = new FileOutputStream(file);
                // The document is closed right after writing, so the same renderer run cannot
                // write it again.
                document.writeTo(output);
                document.close();
                output.flush();
                output.close();

                return file;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return null; //can't create document
    }
}
