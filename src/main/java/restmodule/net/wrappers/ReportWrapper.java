/*
 * Holds a filled-in report for a ticket: the report type, the answers to its questions, and the
 * attached photos identified by uuid hash and title. JSON mapping goes through the shared Gson
 * from BaseModel. toJson and fromJson convert a whole wrapper, and findAnswerFromUnits looks up
 * one answer by question id in an answer list.
 */
package restmodule.net.wrappers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import restmodule.models.BaseModel;

public class ReportWrapper {

    @Expose
    @SerializedName("report_type_id")
    public int typeId;

    @Expose
    @SerializedName("ticket_id")
    public int ticketId;

    @Expose
    @SerializedName("answers")
    public ArrayList<ReportAnswers> reportAnswers;

    @Expose
    @SerializedName("content_attributes")
    public ArrayList<ReportPhotos> reportPhotos;


    /**
     * One attached photo, referenced by its uuid hash together with a title.
     */
    public static class ReportPhotos {

        @SerializedName("uuid_hash")
        public String uuidHash;

        @SerializedName("title")
        public String title;

        public String getUuidHash() {
            return uuidHash;
        }

        public void setUuidHash(String uuidHash) {
            this.uuidHash = uuidHash;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public ReportPhotos(String uuidHash, String title) {
            this.uuidHash = uuidHash;
            this.title = title;
        }
    }

    /**
     * An answer pairs a question id with its content as text.
     */
    public static class ReportAnswers {

        @SerializedName("question_id")
        public int questionId;

        @SerializedName("content")
        public String content;

        public ReportAnswers(int questionId, String content) {
            this.questionId = questionId;
            this.content = content;
        }
    }

    /**
     * Search for the answer to a question in the list of answers
     *
     * @param path        the question id to look for
     * @param contentList the answers to search
     * @return ReportAnswers Object that fulfill the parameters, null if not found
     */
    public static ReportAnswers findAnswerFromUnits(int path, List<ReportAnswers> contentList) {
        // A null or empty list gives null, the same result as a list with no matching question id.
        if (contentList == null || contentList.size() == 0) {
            return null;
        }

        // Scans the list in order, so with duplicate question ids the first match is returned.
        for (ReportAnswers axis : contentList) {
            if (axis.questionId == path) {
                return axis;
            }
        }
        return null;
    }

    public static String toJson(ReportWrapper object) {
        // A null wrapper gives null rather than a JSON string.
        if (object == null) {
            return null;
        }

        // The anonymous TypeToken subclass supplies the full ReportWrapper type to Gson.
        return BaseModel.getGson().toJson(object, new TypeToken<ReportWrapper>() {
        }.getType());
    }

    /**
     * Any exception during parsing is caught and printed, and null is returned instead, so callers
     * must check for null.
     */
    public static ReportWrapper fromJson(String json) {
        try {
            return BaseModel.getGson().fromJson(json, new TypeToken<ReportWrapper>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getTicketId() {
        return ticketId;
    }

    public void setTicketId(int ticketId) {
        this.ticketId = ticketId;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public ArrayList<ReportPhotos> getReportPhotos() {
        return reportPhotos;
    }

    public void setReportPhotos(ArrayList<ReportPhotos> reportPhotos) {
        this.reportPhotos = reportPhotos;
    }

    public ArrayList<ReportAnswers> getReportAnswers() {
        return reportAnswers;
    }

    public void setReportAnswers(ArrayList<ReportAnswers> reportAnswers) {
        this.reportAnswers = reportAnswers;
    }

    /**
     * The argument order is ticket id then type id, the reverse of the field declarations. Swapped
     * ints would still compile but would send the wrong ids.
     */
    public ReportWrapper(int ticketId, int typeId, ArrayList<ReportPhotos> reportPhotos, ArrayList<ReportAnswers> reportAnswers) {

        this.ticketId = ticketId;
        this.typeId = typeId;
        this.reportPhotos = reportPhotos;
        this.reportAnswers = reportAnswers;
    }
}
