package restmodule.net.rest;

import android.text.TextUtils;

import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.utils.DateUtilities;
import com.zalrotia.sdk.utils.Log;

import java.util.Date;

import restmodule.ECantCreateThumbnail;
import restmodule.ENoAuthSession;
import restmodule.EUserFromOtherTenant;
import restmodule.models.Attachment;
import restmodule.models.Session;
import restmodule.net.IRestApi;
import restmodule.net.Rest;

import retrofit.RestAdapter;

public class RestAttachment extends Rest {
    private static final String TAG = RestAttachment.class.getSimpleName();
    private IRestApi.ITicket serviceBackground;

    /**
     * Built on the long-operation HTTP client with full logging, which suits uploads that can take
     * a long time.
     */
    public RestAttachment() {
        serviceBackground = createThreadService(IRestApi.ITicket.class, true,
                srvHTTPLongOperationClient, RestAdapter.LogLevel.FULL);
    }

    /**
     * Synchronous and Background method
     * <p/>
     * Create ticket attachment object. (Sync)
     * <p/>
     *
     * @param file  creation object
     * @return Created Ticket attachment
     */
    public Attachment createAttachmentsObjectBackground(UploadFiles file) throws ENoAuthSession, EUserFromOtherTenant, ECantCreateThumbnail {
        // The session check runs before the tenant check. Without a session, ENoAuthSession is
        // thrown and the user is never compared.
        if (!Session.sessionValidation())
            throw new ENoAuthSession();

        // Rejects files owned by a user who does not match the current session.
        if (!Session.userValidation(file.getUser(), SessionPrefs.getSession()))
            throw new EUserFromOtherTenant();

        // keep the stored claim ID in sync with the ticket ID
        int claimId = file.getClaims().getTicketId();
        // The file is saved only when the ID actually changes. The request below reads
        // getClaimId(), so the corrected ID is the one sent.
        if (file.getClaimId() != claimId) {
            file.setClaimId(claimId);
            file.save();
        }

        // setup extension of attachment if it is missing
        if (TextUtils.isEmpty(file.getFileExtension()) || TextUtils.isEmpty(file.getFileExtension().trim())) {
            String extension = "photo".equals(file.getAttachmentType()) ? "jpg" : "undefined_extension";
            file.setFileExtension(extension);
        }

        // Formats the time as ISO-style with a numeric zone offset, for example
        // 2020-01-02T03:04:05+0000.
        String contentAtTime = DateUtilities.getCurrentDateTimeAsString(
                "yyyy-MM-dd'T'HH:mm:ssZZ", new Date(file.getContentCreatedAt()));
        Log.d(TAG, "createAttachmentsObjectBackground -> try to make object" +
                " file.getAttachmentRequestID() = " + file.getAttachmentRequestID() +
                ", file.getClaimId() = " + file.getClaimId() +
                ", file.getTitle() = " + (file.getTitle() != null ? file.getTitle() : "none") +
                ", file.getFilePath() = " + file.getFilePath() +
                ", file.getFileSize() = " + file.getFileSize() +
                ", file.getChecksum()" + file.getChecksum() +
                ", file.getFileExtension() = " + file.getFileExtension() +
                ", file.getMimeType() = " + file.getMimeType() +
                ", file.getContentCreatedAt() = " + contentAtTime
        );
        // The same timestamp fills both of the last two arguments. A null title is sent as an
        // empty string.
        return serviceBackground.createAttachment(
                file.getAttachmentRequestID(),
                file.getClaimId(),
                file.getTitle() != null ? file.getTitle() : "",
                file.getFilePath(),
                file.getFileSize(),
                file.getChecksum(),
                file.getFileExtension(),
                file.getMimeType(),
                contentAtTime,
                contentAtTime);
    }

    /**
     * Synchronous and Background method
     * <p/>
     * Create ticket attachment object. (Sync)
     * <p/>
     *
     * @param attachmentRequestID attachmentRequestID unique ID to identificate object at server side
     * @param claimId - claim or demo ID
     * @param title - file name, photo name or video name or ticket reference id
     * @param filePath - file path
     * @param fileSize - file size
     * @param checksum - file checksum
     * @param previewImageName - not sent
     * @param previewImage - not sent
     * @param previewImageChecksum - not sent
     * @param fileExtension - file extension
     * @param mimeType - file mime type
     * @param contentCreatedAtMillis - date time when content been created
     * @return Created Ticket attachment
     */
    public Attachment createAttachmentsObject(String attachmentRequestID, int claimId, String title,
                                              String filePath, long fileSize, String checksum,
                                              String previewImageName, byte[] previewImage, String previewImageChecksum,
                                              String fileExtension, String mimeType, long contentCreatedAtMillis) {
        // This variant skips the session and tenant checks and sends the title as given. The
        // preview arguments are accepted but never forwarded.
        String contentAtTime = DateUtilities.getCurrentDateTimeAsString(
                "yyyy-MM-dd'T'HH:mm:ssZZ", new Date(contentCreatedAtMillis));
        return serviceBackground.createAttachment(
                attachmentRequestID,
                claimId,
                title,
                filePath,
                fileSize,
                checksum,
                fileExtension,
                mimeType,
                contentAtTime,
                contentAtTime);
    }
}
