/*
 * Holds a password-reset reply that Gson maps from JSON: a notice string, its details object under
 * the key notice_details, and an error string, each with a getter and setter. Unlike the other two
 * fields, error carries no @Expose.
 */
package restmodule.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResetPassword {


    @Expose
    private String notice;
    @Expose
    @SerializedName("notice_details")
    private NoticeDetails noticeDetails;
    private String error;


    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }


    public NoticeDetails getNoticeDetails() {
        return noticeDetails;
    }

    public void setNoticeDetails(NoticeDetails noticeDetails) {
        this.noticeDetails = noticeDetails;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

}
