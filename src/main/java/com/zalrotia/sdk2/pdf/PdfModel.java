/*
 * Collects the text, tenant branding, photos and questionnaire data needed to produce a PDF
 * report, filled in through the nested Builder and then read through getters. The private
 * constructor leaves Builder as the only way to create an instance, and each setter writes
 * straight into the one model that build returns. Getters apply fallbacks rather than validation:
 * list getters turn null into an empty list, and getAccountUidLabel turns null into "Policy". The
 * preparedTime value feeds both getFileName and getPrepared through getDateAndTime.
 */
package com.zalrotia.sdk2.pdf;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.utils.DateUtilities;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk2.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import restmodule.models.ticket.photos.Photo;
import restmodule.models.ticket.report.ReportModel;
import restmodule.net.wrappers.ReportWrapper;

@SuppressWarnings({"WeakerAccess", "unused"})
public class PdfModel {

    private final static String TAG = PdfModel.class.getSimpleName();
    private String reportTitle, address, policy, reference, accountUIDLabel, referenceUIDLabel, reportType;
    // Milliseconds passed to DateFormat; stays 0 if setPreparedTime is never called, which formats
    // as the epoch date in the default time zone.
    private long preparedTime;
    // User contact fields default to a single space and tenant fields to an empty string, but the
    // setters accept null and overwrite these defaults.
    private String userName = " ";
    private String userEmail = " ";
    private String userPhone = " ";
    private String tenantName = "";
    private String tenantPhone = "";
    private String tenantLogoPath = "";
    private String poweredText = "";
    private String customTicketLabel = "";
    private String ticketLink = "";
    private int tenantLogoWidth = 0;
    private int tenantLogoHeight = 0;
    private List<Photo> photos;
    private List<ReportWrapper.ReportPhotos> reportPhotoData;
    private List<ReportModel.Questionary.QuestionnaireUnit> questionnaireUnits;
    private List<ReportWrapper.ReportAnswers> answersPreparedForServer;

    private PdfModel() {
    }

    // Joins label, " #", reference, " pictures ", date and time, then ".pdf"; with label "Claim",
    // reference "42" and a date that formats as "3/4/21", the name starts "Claim #42 pictures
    // 3-4-21 " followed by the time, so the dash-separated date keeps slashes out of the name.
    public String getFileName() {
        String preparedDateAndTime = getDateAndTime();
        String fileName = getCustomTicketLabel() + " #" + reference + " pictures " + preparedDateAndTime + ".pdf";
        Log.d(TAG, "filename for report is : " + fileName);
        return fileName;
    }

    public String getAccountUidLabel() {
        // Only null falls back to "Policy"; an empty string set through the builder is returned as
        // is.
        return accountUIDLabel == null ? "Policy" : accountUIDLabel;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public String getAddress() {
        return address;
    }

    public String getPolicy() {
        return policy;
    }

    public String getReference() {
        return reference;
    }

    public String getReferenceUIDLabel() {
        return referenceUIDLabel;
    }

    public String getReportType() {
        return reportType;
    }

    public String getDateAndTime() {
        // Uses the short date style of the default locale, so the separator varies; "3/4/21"
        // becomes "3-4-21" and "04.03.21" becomes "04-03-21".
        String date = DateFormat.getDateInstance(DateFormat.SHORT).format(preparedTime);
        // date separators are replaced with dashes
        if (date.contains("/")) {
            date = date.replaceAll("/", "-");
        }
        if (date.contains(".")) {
            // The dot is escaped because replaceAll takes a regular expression, where a bare dot
            // matches any character.
            date = date.replaceAll("\\.", "-");
        }
        // The time part comes from DateUtilities for the same preparedTime and is joined to the
        // date with one space.
        return date + " " + DateUtilities.getCurrentTimeBy24hoursEnabled(preparedTime);
    }

    public String getPrepared() {
        // Inserts getDateAndTime into the prepared_report format string, then turns dashes back
        // into slashes; replaceAll runs on the whole formatted text, so a dash in the resource
        // text or time is turned too.
        return String.format(Locale.getDefault(), LvgApplication.toString(R.string.prepared_report), getDateAndTime()).replaceAll("-", "/");
    }

    public String getUserName() {
        return userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public String getTenantName() {
        return tenantName;
    }

    public String getTenantPhone() {
        return tenantPhone;
    }

    public String getTenantLogoPath() {
        return tenantLogoPath;
    }

    public String getPoweredText() {
        return poweredText;
    }

    public String getCustomTicketLabel() {
        return customTicketLabel;
    }

    public String getTicketLink() {
        return ticketLink;
    }

    public int getTenantLogoWidth() {
        return tenantLogoWidth;
    }

    public int getTenantLogoHeight() {
        return tenantLogoHeight;
    }

    public List<Photo> getPhotos() {
        // For this and the other list getters, a null field yields a new empty ArrayList on each
        // call, so items added to it are not kept; a list that was set is returned itself and
        // shared with the caller.
        return photos == null ? new ArrayList<>() : photos;
    }

    public List<ReportWrapper.ReportPhotos> getReportPhotoData() {
        return reportPhotoData == null ? new ArrayList<>() : reportPhotoData;
    }

    public List<ReportModel.Questionary.QuestionnaireUnit> getQuestionnaireUnits() {
        return questionnaireUnits == null ? new ArrayList<>() : questionnaireUnits;
    }

    public List<ReportWrapper.ReportAnswers> getAnswersPreparedForServer() {
        return answersPreparedForServer == null ? new ArrayList<>() : answersPreparedForServer;
    }

    // Creates the single PdfModel in its constructor and writes every setter straight into its
    // fields, returning this for chaining. build returns that same instance without copying, so
    // setters called after build still change the returned model.
    public static class Builder {
        private final PdfModel model;

        public Builder() {
            model = new PdfModel();
        }

        public PdfModel build() {
            return model;
        }

        public Builder setReportTitle(final String reportTitle) {
            model.reportTitle = reportTitle;
            return this;
        }

        public Builder setAddress(final String address) {
            model.address = address;
            return this;
        }

        public Builder setPolicy(final String policy) {
            model.policy = policy;
            return this;
        }

        public Builder setReference(final String reference) {
            model.reference = reference;
            return this;
        }

        public Builder setReportType(final String reportType) {
            model.reportType = reportType;
            return this;
        }

        public Builder setUserName(final String userName) {
            model.userName = userName;
            return this;
        }

        public Builder setUserEmail(final String userEmail) {
            model.userEmail = userEmail;
            return this;
        }

        public Builder setUserPhone(final String userPhone) {
            model.userPhone = userPhone;
            return this;
        }

        public Builder setCustomTicketLabel(final String label) {
            model.customTicketLabel = label;
            return this;
        }

        public Builder setTicketLink(final String ticketLink) {
            model.ticketLink = ticketLink;
            return this;
        }

        public Builder setTenantName(final String tenantName) {
            model.tenantName = tenantName;
            return this;
        }

        public Builder setTenantPhone(final String tenantPhone) {
            model.tenantPhone = tenantPhone;
            return this;
        }

        public Builder setTenantLogoPath(final String logoPath) {
            model.tenantLogoPath = logoPath;
            return this;
        }

        public Builder setTenantLogoWidth(final int logoWidth) {
            model.tenantLogoWidth = logoWidth;
            return this;
        }

        public Builder setTenantLogoHeight(final int logoHeight) {
            model.tenantLogoHeight = logoHeight;
            return this;
        }

        public Builder setPoweredText(final String poweredText) {
            model.poweredText = poweredText;
            return this;
        }

        public Builder setPhotos(final List<Photo> photos) {
            model.photos = photos;
            return this;
        }

        /**
         * Takes an ArrayList while getReportPhotoData hands it back as a List;
         * setAnswersPreparedForServer does the same.
         */
        public Builder setReportPhotoData(final ArrayList<ReportWrapper.ReportPhotos> reportPhotoData) {
            model.reportPhotoData = reportPhotoData;
            return this;
        }

        public Builder setQuestionnaireUnits(final List<ReportModel.Questionary.QuestionnaireUnit> questionnaireUnits) {
            model.questionnaireUnits = questionnaireUnits;
            return this;
        }

        public Builder setAnswersPreparedForServer(final ArrayList<ReportWrapper.ReportAnswers> answersPreparedForServer) {
            model.answersPreparedForServer = answersPreparedForServer;
            return this;
        }

        public Builder setAccountUidLabel(final String accountUIDLabel) {
            model.accountUIDLabel = accountUIDLabel;
            return this;
        }

        public Builder setReferenceLabel(final String referenceLabel) {
            model.referenceUIDLabel = referenceLabel;
            return this;
        }

        /**
         * This value has no getter of its own; it is read only through getDateAndTime.
         */
        public Builder setPreparedTime(final long preparedTime) {
            model.preparedTime = preparedTime;
            return this;
        }
    }
}
