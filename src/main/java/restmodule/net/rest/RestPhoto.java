/*
 * Registers uploaded photos with the server through IPhoto's createPhoto, sending file metadata
 * and a JPEG part. The background path takes an UploadFiles row and checks session and tenant. It
 * then builds a thumbnail from the file on disk and may swap in the UUID of a linked video. The
 * other path takes every field ready-made. Both URL-encode the measurement metadata and wrap image
 * bytes in TypedFileFromBytes so the multipart part carries a file name.
 */
package restmodule.net.rest;

import com.google.android.gms.maps.model.LatLng;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.FileUtils;

import java.io.File;
import java.net.URLEncoder;

import restmodule.ECantCreateThumbnail;
import restmodule.ENoAuthSession;
import restmodule.EUserFromOtherTenant;
import restmodule.models.Photo;
import restmodule.models.Session;
import restmodule.net.IRestApi;
import restmodule.net.Rest;

import retrofit.mime.TypedByteArray;

public class RestPhoto extends Rest
{
    private IRestApi.IPhoto service;

    public RestPhoto()
    {
        // Photo creation goes through the long-operation client, not a UI client.
        service = createThreadService(IRestApi.IPhoto.class, true, srvHTTPLongOperationClient, Rest.LOG_LEVEL);
    }

    /**
     * Order matters: session and tenant checks run before any file work, and thumbnail creation
     * runs before the request. A failure therefore throws ENoAuthSession, EUserFromOtherTenant or
     * ECantCreateThumbnail without contacting the server.
     */
    public Photo createPhotoObjectBackground(UploadFiles photo) throws ENoAuthSession, EUserFromOtherTenant, ECantCreateThumbnail
    {
        if (!Session.sessionValidation())
        {
            throw new ENoAuthSession();
        }
        if (!Session.userValidation(photo.getUser(), SessionPrefs.getSession()))
        {
            throw new EUserFromOtherTenant();
        }
        // Only the thumbnail bytes from FileUtils, built with the server setting, are uploaded as
        // the image part; a null result aborts the whole call.
        byte[] thumbnail = FileUtils.createThumbnailForUpload(new File(photo.getFilePath()), CommonSingleton.getInstance().getServerSetting());
        if (thumbnail == null)
        {
            throw new ECantCreateThumbnail();
        }

        TypedFileFromBytes mainImage = new TypedFileFromBytes("application/octet-stream", "file.jpg", thumbnail);
        String videoUUID = photo.getVideoUUID();
        String position = photo.getPosition();
        // The photo's own video UUID is sent unless a linked video exists whose status is not 150,
        // in which case the linked video's UUID is sent instead.
        UploadFiles video = photo.getLinkVideo();
        if (video != null)
        {
            if (video.getStatus() != 150)
            {
                videoUUID = video.getVideoUUID();
                position = photo.getPosition();
            }
        }

        String dimensions = null;
        if (photo.getMeasurementsMetadata() != null)
        {
            try
            {
                // Encoding escapes characters such as '=' and '&', so w=2&h=3 becomes
                // w%3D2%26h%3D3. If encoding throws, dimensions stays null and the photo is still
                // sent without it.
                dimensions = URLEncoder.encode(photo.getMeasurementsMetadata(), "utf-8");
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        // A latitude or longitude of exactly 0 counts as unknown and is sent as null, so a photo
        // at 0.0, 12.5 sends only the longitude.
        return service.createPhoto(photo.getPhotoRequestID(),
                photo.getDemonstrationUUID(),
                videoUUID,
                photo.getLatitude()!=0 ? String.valueOf(photo.getLatitude()) : null,
                photo.getLongitude()!=0 ? String.valueOf(photo.getLongitude()) : null,
                String.valueOf(photo.getFileSize()),
                photo.getChecksum(),
                position,
                mainImage,
                getAppId(),
                getDeviceUUID(),
                photo.getFilePath(),
                photo.getTitle(),
                photo.getCreateDateTimeAsISOString(),
                dimensions);
    }

    /**
     * Foreground variant with no session or tenant checks. A null location sends neither
     * coordinate, and null image bytes send no image part.
     */
    public Photo createPhotoObject(String photoRequestID,
                                   String demonstrationUUID,
                                   String videoUUID,
                                   LatLng location,
                                   String fileSize,
                                   String checksum,
                                   String position,
                                   byte[] mainImageBytes,
                                   String filePath,
                                   String title,
                                   String createDateTimeAsISOString,
                                   String measurementsMetadata)
    {
        TypedFileFromBytes mainImage = null;

        if (mainImageBytes != null)
            mainImage = new TypedFileFromBytes("application/octet-stream", "file.jpg", mainImageBytes);

        String dimensions = null;
        if (measurementsMetadata != null)
        {
            try
            {
                dimensions = URLEncoder.encode(measurementsMetadata, "utf-8");
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return service.createPhoto(photoRequestID, demonstrationUUID, videoUUID,
                location!=null ? String.valueOf(location.latitude) : null,
                location!=null ? String.valueOf(location.longitude) : null,
                fileSize,
                checksum,
                position,
                mainImage,
                getAppId(),
                getDeviceUUID(),
                filePath,
                title,
                createDateTimeAsISOString,
                dimensions);
    }

    /**
     * A TypedByteArray that also reports a file name, so the multipart body sends the bytes as a
     * named file with the given MIME type; both callers here use file.jpg.
     */
    public class TypedFileFromBytes extends TypedByteArray
    {
        private final String filename;

        public TypedFileFromBytes(String mimeType, String filename,
                                  byte[] bytes)
        {
            super(mimeType, bytes);
            this.filename = filename;
        }

        @Override
        public String fileName()
        {
            return filename;
        }
    }
}
