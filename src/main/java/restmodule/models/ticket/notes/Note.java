/*
 * Holds one ticket note as Gson maps it from JSON: its text, timestamps, and either a registered
 * author or an anonymous sender, plus a claim id that is set only from code. getNoteAuthor turns
 * whichever sender is present into display text, using Android string resources the caller
 * chooses.
 */
package restmodule.models.ticket.notes;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.MoreObjects;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Note {
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("content")
    @Expose
    private String content;
    @SerializedName("author")
    @Expose
    private restmodule.models.ticket.Author author;
    @SerializedName("created_at")
    @Expose
    private Date createdAt;
    @SerializedName("updated_at")
    @Expose
    private Date updatedAt;

    private Integer claimId;

    @SerializedName("anonymous")
    @Expose
    private Anonymous anonymous;

    /**
     * @return The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * @param id The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return The content
     */
    public String getContent() {
        return content;
    }

    /**
     * @param content The content
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * @return The author
     */
    public restmodule.models.ticket.Author getAuthor() {
        return author;
    }

    /**
     * @param author The author
     */
    public void setAuthor(restmodule.models.ticket.Author author) {
        this.author = author;
    }

    /**
     * @return The createdAt
     */
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * @param createdAt The created_at
     */
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * @return The updatedAt
     */
    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * @param updatedAt The updated_at
     */
    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Integer getClaimId() {
        return claimId;
    }

    public void setClaimId(Integer claimId) {
        this.claimId = claimId;
    }

    public Anonymous getAnonymous() {
        return anonymous;
    }

    public void setAnonymous(Anonymous anonymous) {
        this.anonymous = anonymous;
    }

    /**
     * Picks the text in priority order. A non-null author wins, formatted with resAuthorPattern
     * from first and last name, with each null replaced by an empty string. Otherwise an anonymous
     * name is used, then an anonymous email, each formatted with resAnonymousPattern. Otherwise
     * the plain resAnonymous string is returned. For example, first name Ann with a null last name
     * fills the author pattern with Ann and an empty string, while an anonymous sender with empty
     * name and email falls through to resAnonymous.
     */
    public String getNoteAuthor(Context context, int resAnonymous, int resAuthorPattern, int resAnonymousPattern) {
        if (getAuthor() != null) {
            return context.getString(resAuthorPattern, MoreObjects.firstNonNull(getAuthor().getFirstName(), ""), MoreObjects.firstNonNull(getAuthor().getLastName(), ""));
        } else if (getAnonymous() != null) {
            if (!TextUtils.isEmpty(getAnonymous().getName())) {
                return context.getString(resAnonymousPattern, getAnonymous().getName());
            } else if (!TextUtils.isEmpty(getAnonymous().getEmail())) {
                return context.getString(resAnonymousPattern, getAnonymous().getEmail());
            }
        }
        return context.getString(resAnonymous);
    }
}
