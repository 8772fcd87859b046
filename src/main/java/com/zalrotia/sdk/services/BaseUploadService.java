/*
 * Moves files from the device to S3: audit files, photo snapshots, general upload files and backup
 * files, each through a client from createAmazonS3Service. That method fetches server settings
 * when they are incomplete, then builds an upload client and an audit client once and caches both
 * in CommonSingleton; audit and backup share the audit client. Files up to PART_SIZE go in one
 * putObject; larger ones go through initiate, a loop of uploadPart calls driven by the saved
 * offset, and complete. The upload id, offset and part ETags are saved after each step so a later
 * call resumes at the right part. Progress listeners feed notifications, upload statistics and a
 * server progress call, and two static flags let other code stop a multipart loop between parts.
 */
package com.zalrotia.sdk.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.AuditFiles;
import com.zalrotia.sdk.db.model.BackupFiles;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFileETag;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.exceptions.LvgBackupCancelException;
import com.zalrotia.sdk.services.Events.EventUploadInfo;
import com.zalrotia.sdk.services.Events.EventUploadOfflineFiles;
import com.zalrotia.sdk.services.exception.AwsClientNotReadyException;
import com.zalrotia.sdk.services.exception.AwsUploadException;
import com.zalrotia.sdk.services.notification.NotificationByCmd;
import com.zalrotia.sdk.services.statistic.UploadStatistic;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;
import com.zalrotia.sdk.utils.ValidateFile;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import restmodule.models.Email;
import restmodule.models.setting.LvgSettings;
import restmodule.net.RestManager;

import retrofit.RetrofitError;

/**
 * An Android Service with no abstract methods of its own. All multipart state lives in the
 * database records passed in, not in instance fields, so the static flags and the clients cached
 * in CommonSingleton are the only state shared between calls and instances.
 */
public abstract class BaseUploadService extends Service {

    /**
     * 5 * 1024 * 1024 bytes. It is both the size limit for a single putObject and the length of
     * every multipart part except the last. A file of exactly this size takes the single-request
     * path in both uploadFileAWS and uploadBackupFileAWS.
     */
    public static final int PART_SIZE = 5242880;

    private static final String TAG = BaseUploadService.class.getSimpleName();
    /**
     * INTERVAL_HOUR / 2, which is 30 minutes in milliseconds.
     */
    public static final long DELAY_UPLOAD_FILE_UNKNOWN_ERROR = AlarmManager.INTERVAL_HOUR / 2;

    /* Set when the upload queue must be refreshed;
     * the multipart upload then stops after the current part*/

    protected static final AtomicBoolean isUpdateQueryNeeded = new AtomicBoolean(false);
    /**
     * Checked only between backup parts, so a cancel takes effect once the part in flight has
     * finished. Being static, it is shared by every instance, and clearValues resets it.
     */
    protected static final AtomicBoolean isBackupCanceled = new AtomicBoolean(false);

    /**
     * Client selectors: createAmazonS3Service returns the upload client for AMAZON_UPLOAD and the
     * audit client for both AMAZON_AUDIT and AMAZON_BACKUP, and createAmazonS3Client treats only
     * AMAZON_AUDIT differently from the rest.
     */
    private static final int AMAZON_AUDIT = 0;
    private static final int AMAZON_UPLOAD = 1;
    private static final int AMAZON_BACKUP = 2;

    /**
     * It has no members and source retention, so it only marks which int parameters take the
     * constants above; the compiler discards it and checks no values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AmazonUploadType {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns no interface. Work reaches this service only through the methods its
        // subclasses call.
        return null;
    }


    /**
     * Single putObject with no size check and no progress listener. No region is set here, so the
     * audit client keeps the region it was built with in createAmazonS3Client. Every AWS failure
     * leaves as AwsUploadException.
     */
    protected void awsUploadAudit(AuditFiles uploadFiles) throws AwsUploadException, AwsClientNotReadyException {
        AmazonS3 client = createAmazonS3Service(AMAZON_AUDIT);
        if (client == null) {
            throw new AwsClientNotReadyException();
        }
        // Not null-checked: createAmazonS3Service has already dereferenced the same setting, so
        // reaching this line means it was present.
        LvgSettings serverSetting = CommonSingleton.getInstance().getServerSetting();
        File file = new File(uploadFiles.getAuditFilePath());

        String awsUploadsAudit = serverSetting.getAuditAwsUploadingBucket();
        // A new formatter per call, with Locale.US so the digits stay ASCII. Month and day are not
        // zero-padded, so the date adds three key segments of variable width.
        SimpleDateFormat ft = new SimpleDateFormat("yyyy/M/d", Locale.US);
        String currentData = ft.format(new Date());
        //auditFileType/appName/date/fileName
        String key = String.format(Locale.US, "%s/%s/%s/%s", uploadFiles.getAuditFileType(), CommonUtils.getAppName(), currentData, file.getName());

        try {
            // Blocks until the whole file is sent or the SDK throws.
            client.putObject(awsUploadsAudit, key, file);
        } catch (AmazonServiceException ex) {
            Email.sendError("CRITICAL", "Online upload photo service, AWS service critical error,", null, ex);
            throw createAWSException(ex, null);
        } catch (AmazonClientException e) {
            throw createAWSException(e, null);
        }

    }

    @SuppressWarnings("StatusUpdate")
    protected void awsUploadPhoto(PhotoFiles uploadFiles) throws AwsUploadException, AwsClientNotReadyException {
        AmazonS3 client = createAmazonS3Service(AMAZON_UPLOAD);
        if (client == null) {
            throw new AwsClientNotReadyException();
        }
        LvgSettings serverSetting = CommonSingleton.getInstance().getServerSetting();
        Region usWest2 = Region.getRegion(Regions.fromName(serverSetting.getUploadingRegion()));
        // Mutates the shared cached client, so the region set here also applies to later calls
        // that use the same client. The local-server client overrides setRegion to keep its fixed
        // endpoint.
        client.setRegion(usWest2);

        String awsUploadsAudit = serverSetting.getUploadingBucket();
        String key = uploadFiles.getAwsKey();

        try {
            File file = new File(uploadFiles.getPath());
            client.putObject(new PutObjectRequest(awsUploadsAudit, key, file).withGeneralProgressListener(new UploadSnapshotProgress(uploadFiles)));
        } catch (AmazonServiceException ex) {
            Email.sendError("CRITICAL", "Online upload photo service, AWS service critical error,", null, ex);
            UploadStatistic.getInstance().incError();
            throw createAWSException(ex, null);
        } catch (AmazonClientException e) {
            UploadStatistic.getInstance().incError();
            throw createAWSException(e, null);
        }

    }

    /**
     * Unlike the other upload methods, it swallows AWS errors here: it logs, emails and counts
     * them and then returns normally. The only thrown exception is AwsClientNotReadyException.
     * Success shows in the saved awsIsUpload flag and offset.
     */
    protected void uploadFileAWS(UploadFiles uploadFile) throws AwsUploadException, AwsClientNotReadyException {
        //check if file exists on device
        if (ValidateFile.validationFile(uploadFile.getFilePath()) != ValidateFile.FilesStatus.VALID_FILE) {
            // The record gets status 150 and S3 is never contacted. getFileCounter excludes that
            // status, so the file drops out of the notification count.
            uploadFile.saveNewStatus(150);
            Log.e(TAG, "File not found on device, was delete by user " + uploadFile.getFilePath());
            Email.sendError("CRITICAL", "File not found on device, was delete by user", uploadFile, null);
            return;
        }
        // Fetched only after the file check, so a missing file never triggers a settings request.
        AmazonS3 client = createAmazonS3Service(AMAZON_UPLOAD);
        if (client == null) {
            Log.e(TAG, "Amazon is null ");
            throw new AwsClientNotReadyException();
        }
        LvgSettings serverSetting = CommonSingleton.getInstance().getServerSetting();
        Region usWest2 = Region.getRegion(Regions.fromName(serverSetting.getUploadingRegion()));
        client.setRegion(usWest2);

        String awsUploadsBucket = serverSetting.getUploadingBucket();
        String uuidKey = uploadFile.getAwsKey();
        //small file
        if (uploadFile.getFileSize() <= PART_SIZE) {
            // Sizes at or below PART_SIZE take a single request. For example, a file of 3000000
            // bytes is sent whole, and its offset jumps straight to 3000000 once the request
            // succeeds.
            try {
                File file = new File(uploadFile.getFilePath());
                PutObjectRequest por = new PutObjectRequest(awsUploadsBucket, uuidKey, file);
                por.setGeneralProgressListener(new UploadProgress(uploadFile));
                client.putObject(por);
                // The record is changed only after putObject returns, so a failed put leaves the
                // offset and flag as they were. The transaction writes both fields together.
                ActiveAndroid.beginTransaction();
                try {
                    uploadFile.setOffset(uploadFile.getFileSize());
                    uploadFile.setAwsIsUpload(true);
                    uploadFile.save();
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
                // A non-intermediate report with the full size, so the server and notification see
                // the final value.
                sendProgressToServerAndShowNotify(false, uploadFile, uploadFile.getFileSize());
            } catch (AmazonServiceException ex) {
                Log.e(TAG, "AmazonServiceException " + ex.getMessage());
                Email.sendError("CRITICAL", "Can't upload file - putObject, AWS service error, abort upload", uploadFile, ex);
                UploadStatistic.getInstance().incError();
            } catch (AmazonClientException e) {
                Log.e(TAG, "AmazonClientException " + e.getMessage());
                // Host-resolution and connect failures are only logged and counted. Other client
                // errors are also emailed, and the record is still left unchanged for a retry.
                if (isNotHttpError(e))
                    Email.sendError("CRITICAL", "Can't upload file - putObject, AWS client error, abort upload", uploadFile, e);
                UploadStatistic.getInstance().incError();
            }
        } else {
            try {
                // Initiation happens only when isAswUploadIdValidation() is true; otherwise the
                // stored upload id and offset are reused, and the loop continues from the saved
                // part.
                if (uploadFile.isAswUploadIdValidation()) {
                    //1
                    InitiateMultipartUploadRequest initiateMultipartUploadRequest = new InitiateMultipartUploadRequest(awsUploadsBucket, uuidKey);
                    InitiateMultipartUploadResult initResponse = client.initiateMultipartUpload(initiateMultipartUploadRequest);
                    // The new upload id is saved at once, so a later call can continue the same
                    // multipart upload instead of starting another.
                    ActiveAndroid.beginTransaction();
                    try {
                        uploadFile.setAwsUploadId(initResponse.getUploadId());
                        uploadFile.save();
                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                }
            } catch (AmazonServiceException e) {
                // A service error at initiation returns without aborting. Nothing was saved yet,
                // so the next call tries initiation again.
                Log.e(TAG, "AmazonServiceException Step 1: Initialize " + e.getMessage());
                Email.sendError("CRITICAL", "Can't init upload - initiateMultipartUpload, AWS service error, abort multipart upload", uploadFile, e);
                UploadStatistic.getInstance().incError();
                return;
            } catch (AmazonClientException e) {
                Log.e(TAG, "AmazonClientException Step 1: Initialize " + e.getMessage());
                if (isNotHttpError(e)) {
                    Email.sendError("CRITICAL", "Can't init upload - initiateMultipartUpload, AWS client error, abort multipart upload", uploadFile, e);
                    // Resets the local multipart state. The remote abort is skipped inside that
                    // method when no upload id is stored.
                    abortMultipartUpload(client, awsUploadsBucket, uuidKey, uploadFile);
                }
                UploadStatistic.getInstance().incError();
                return;
            }

            // Despite its name, this is the total file size, the end of the last part.
            long filePosition = uploadFile.getFileSize();

            // Each pass sends one part starting at the saved offset. The loop ends when
            // isUploaded() reports true, or earlier through an error return or a queue refresh.
            while (!uploadFile.isUploaded()) {

                // The part number is derived from the persisted offset, so a resumed upload
                // continues at the right part. Example: offset 10485760 / 5242880 + 1 = part 3.
                // The division is done on the long offset, before the result is cast to int.
                int partNumber = (int) (uploadFile.getOffset() / PART_SIZE) + 1;

                //5 mb part or end of file
                long partSize = Math.min(PART_SIZE, filePosition - uploadFile.getOffset());

                // partSize is the rest of the file, capped at PART_SIZE. For a file of 12582912
                // bytes at offset 10485760, min(5242880, 2097152) gives a last part of 2097152
                // bytes, numbered 3.
                Log.v(TAG, "AWS Uploading " + partNumber + " part");
                Log.v(TAG, "AWS Uploading " + String.valueOf(partSize) + " bytes..");

                File fileToUpload = new File(uploadFile.getFilePath());
                // The SDK reads partSize bytes from the file starting at the saved offset. A fresh
                // listener per part restarts its byte counters, and it adds the part's starting
                // offset when it reports.
                UploadPartRequest uploadPartRequest = new UploadPartRequest()
                        .withKey(uuidKey)
                        .withBucketName(awsUploadsBucket)
                        .withUploadId(uploadFile.getAwsUploadId())
                        .withFileOffset(uploadFile.getOffset())
                        .withPartNumber(partNumber)
                        .withFile(fileToUpload)
                        .withPartSize(partSize)
                        .withGeneralProgressListener(new UploadProgress(uploadFile));
                try {
                    UploadPartResult uploadResult = client.uploadPart(uploadPartRequest);
                    // Part ETags are kept in the database per file, so completion can list every
                    // part even when the parts were sent across several calls.
                    UploadFileETag.addPartETag(uploadFile, uploadResult.getPartETag());
                    ActiveAndroid.beginTransaction();
                    try {
                        // Advancing and saving the offset after each successful part is what lets
                        // the next pass, or a later call, compute the next part number.
                        uploadFile.setOffset(uploadFile.getOffset() + partSize);
                        uploadFile.save();
                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                    // Reports progress as the new offset, the number of bytes confirmed by S3 so
                    // far.
                    sendProgressToServerAndShowNotify(false, uploadFile, uploadFile.getOffset());
                } catch (AmazonServiceException e) {

                    // NoSuchUpload means S3 no longer knows the stored upload id, so ETags, id and
                    // offset are cleared and the next attempt starts over from part 1. Other
                    // service errors keep the saved state, so a retry resends the same part.
                    if ("NoSuchUpload".equals(e.getErrorCode())) {
                        UploadFileETag.clearPartETags(uploadFile);
                        ActiveAndroid.beginTransaction();
                        try {
                            uploadFile.setAwsUploadId(null);
                            uploadFile.setOffset(0);
                            uploadFile.save();
                            ActiveAndroid.setTransactionSuccessful();
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                    }
                    Log.e(TAG, "AmazonServiceException Step 2: Upload parts " + e.getMessage());
                    Email.sendError("CRITICAL", "Can't upload part - uploadPart, AWS service error, abort multipart upload", uploadFile, e);
                    UploadStatistic.getInstance().incError();

                    return;
                } catch (AmazonClientException ae) {
                    Log.e(TAG, "AmazonClientException Step 2: Upload parts " + ae.getMessage());
                    // Network failures keep the upload id and offset so the upload can resume. Any
                    // other client error also clears the local state through abortMultipartUpload.
                    if (isNotHttpError(ae)) {
                        abortMultipartUpload(client, awsUploadsBucket, uuidKey, uploadFile);
                        Email.sendError("CRITICAL", "Can't upload part - uploadPart, AWS client error, abort multipart upload", uploadFile, ae);
                    }
                    UploadStatistic.getInstance().incError();
                    return;
                }
                /**
                 * if the queue must be refreshed, put the file back in the waiting queue
                 * and stop uploading it*/
                if (isUpdateQueryNeeded.compareAndSet(true, false)) {
                    // Checked only after a part succeeds, so a refresh waits for the current part.
                    // The file keeps its upload id and offset, is put back with status -1, and the
                    // offline uploader is notified to pick up the queue again.
                    try {
                        uploadFile.saveNewStatus(-1);
                        //notify offline uploader
                        EventUploadOfflineFiles.postStartProcessFile();
                    } finally {
                        isUpdateQueryNeeded.set(false);
                    }
                    return; //return from this method
                }
                Log.i(TAG, "AWS chunk uploaded:" + partSize);
            }

            // Lists every ETag stored for this file in the database, including those from earlier
            // calls.
            CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(
                    awsUploadsBucket,
                    uuidKey,
                    uploadFile.getAwsUploadId(),
                    UploadFileETag.getPartETags(uploadFile));
            try {
                // No progress call here: the last part has already reported the full offset.
                client.completeMultipartUpload(compRequest);
                ActiveAndroid.beginTransaction();
                try {
                    uploadFile.setAwsIsUpload(true);
                    uploadFile.save();
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            } catch (AmazonServiceException ae) {
                // Any failure to complete aborts, for both error kinds, so the next attempt
                // restarts from part 1 with a new upload id.
                abortMultipartUpload(client, awsUploadsBucket
                        , uuidKey, uploadFile);
                Log.e(TAG, "AmazonServiceException Step 3: Complete " + ae.getMessage());
                Email.sendError("CRITICAL", "Can't upload file - completeMultipartUpload, AWS service error, abort multipart upload", uploadFile, ae);
                UploadStatistic.getInstance().incError();
            } catch (AmazonClientException ae) {
                Log.e(TAG, "AmazonClientException Step 3: Complete " + ae.getMessage());
                Email.sendError("CRITICAL", "Can't upload file - completeMultipartUpload, AWS client error, abort multipart upload", uploadFile, ae);
                abortMultipartUpload(client, awsUploadsBucket
                        , uuidKey, uploadFile);
                UploadStatistic.getInstance().incError();
            }
        }
    }

    @SuppressWarnings("SimplifiableIfStatement")
    private boolean isNotHttpError(AmazonClientException e) {
        // Returns true only when the message has neither network phrase. For example, "Unable to
        // resolve host ..." gives false, so callers skip the email and keep the multipart state
        // for a retry.
        if (e == null) return false;

        return !e.getMessage().contains("Unable to resolve host") && !e.getMessage().contains("Failed to connect to");
    }


    /**
     * Abort multipart upload
     *
     * @param uploadFile File to abort upload and clear data
     */
    protected void abortMultipartUpload(UploadFiles uploadFile) {
        Log.d(TAG, "uploadFile need to clear");
        // Does nothing without a stored upload id and key. It uses the cached upload client as is,
        // with no settings fetch, and skips the abort when that client has not been built yet or
        // the bucket is empty.
        if (uploadFile != null && !TextUtils.isEmpty(uploadFile.getAwsUploadId()) && !TextUtils.isEmpty(uploadFile.getAwsKey())) {
            AmazonS3 client = CommonSingleton.getInstance().getAwsUploadClient();
            String bucket = CommonSingleton.getInstance().getServerSetting().getUploadingBucket();
            if (client != null && !TextUtils.isEmpty(bucket))
                abortMultipartUpload(client, bucket, uploadFile.getAwsKey(), uploadFile);
        }
    }

    /**
     * Abort multipart upload and reset upload data in uploadFile
     */
    protected boolean abortMultipartUpload(AmazonS3 client, String awsUploadsBucket, String uuidKey, UploadFiles uploadFile) {
        // The local reset comes first, so even when the remote abort fails the file restarts from
        // offset 0 with no upload id. In that case the method returns false.
        Log.d(TAG, "abortMultipartUpload! clear data");
        String uploadId = null;
        try {
            // Read before the reset, because the save below sets the stored id to null.
            uploadId = uploadFile.getAwsUploadId();
            ActiveAndroid.beginTransaction();
            try {
                uploadFile.setOffset(0);
                uploadFile.setAwsUploadId(null);
                uploadFile.save();
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
            UploadFileETag.clearPartETags(uploadFile);
            if (!TextUtils.isEmpty(uploadId))
                client.abortMultipartUpload(new AbortMultipartUploadRequest(awsUploadsBucket, uuidKey, uploadId));
            return true;
        } catch (AmazonServiceException ae) {
            Email.sendError("CRITICAL", "Can't abort multipart upload - abortMultipartUpload, AWS service error, abort multipart upload", uploadFile, ae);
            return false;
        } catch (AmazonClientException ae) {
            Email.sendError("CRITICAL", "Can't abort multipart upload - abortMultipartUpload, AWS client error, abort multipart upload", uploadFile, ae);
            return false;
        }
    }

    /**
     * Delete file from aws s3 bucket
     */
    protected void deleteFileAWS(UploadFiles uploadFile) throws AwsUploadException {

        // Uses the cached upload client directly, not createAmazonS3Service, so that client must
        // already have been built by an earlier call.
        AmazonS3 client = CommonSingleton.getInstance().getAwsUploadClient();
        LvgSettings serverSetting = CommonSingleton.getInstance().getServerSetting();
        Region usWest2 = Region.getRegion(Regions.fromName(serverSetting.getUploadingRegion()));
        client.setRegion(usWest2);

        String awsUploadsBucket = serverSetting.getUploadingBucket();
        String uuidKey = uploadFile.getAwsKey();
        try {
            client.deleteObject(new DeleteObjectRequest(awsUploadsBucket, uuidKey));
        } catch (AmazonServiceException ae) {
            throw createAWSException(ae, null);
        } catch (AmazonClientException ce) {
            throw createAWSException(ce, null);
        }
    }

    /**
     * Same single-or-multipart split as uploadFileAWS, but on the audit client and bucket, with no
     * transactions and no region change. Every AWS error is thrown, and a cancel between parts
     * throws LvgBackupCancelException.
     */
    protected void uploadBackupFileAWS(BackupFiles uploadFile) throws AwsUploadException, AwsClientNotReadyException, LvgBackupCancelException {
        AmazonS3 client = createAmazonS3Service(AMAZON_BACKUP);
        if (client == null) {
            throw new AwsClientNotReadyException();
        }
        LvgSettings serverSetting = CommonSingleton.getInstance().getServerSetting();
        File file = new File(uploadFile.getFilePath());

        // Backups share the audit bucket; the mobile-images first segment keeps them apart from
        // audit keys, which begin with the audit file type.
        String awsUploadsAudit = serverSetting.getAuditAwsUploadingBucket();
        //mobile-images/appName/yyyy/M/d/androidUid-HHmmss/fileName
        String backupFolder = "mobile-images";
        // The key comes only from the record's creation time, the device id and the file name, so
        // repeated calls for one record target the same object. That matters because a saved
        // upload id only works with the key it was started for.
        String key = String.format(Locale.US, "%s/%s/%s/%s/%s", backupFolder, CommonUtils.getAppName(), uploadFile.getCreateDateTimeAsYYYYMDString(), CommonUtils.getAndroidUid() + "-" + uploadFile.getCreateDateTimeAsHHmmssString(), file.getName());

        /*
         *If file more then 5 mb
         * */
        if (uploadFile.getFileSize() > PART_SIZE) {
            try {
                // Same gate as in uploadFileAWS: initiation only when isAswUploadIdValidation() is
                // true; otherwise the stored id and offset continue the upload.
                if (uploadFile.isAswUploadIdValidation()) {
                    InitiateMultipartUploadRequest initiateMultipartUploadRequest = new InitiateMultipartUploadRequest(awsUploadsAudit, key);
                    InitiateMultipartUploadResult initResponse = client.initiateMultipartUpload(initiateMultipartUploadRequest);
                    uploadFile.setAwsUploadId(initResponse.getUploadId());
                    uploadFile.save();
                }

            } catch (AmazonServiceException ae) {
                ae.printStackTrace();
                throw createAWSException(ae, null);
            } catch (AmazonClientException ce) {
                ce.printStackTrace();
                throw createAWSException(ce, null);
            }

            long filePosition = uploadFile.getFileSize();
            while (!uploadFile.isUploaded()) {
                // Same derivation as the upload loop: an offset of 5242880 gives part 2.
                int partNumber = (int) (uploadFile.getOffset() / PART_SIZE) + 1;
                //5 mb part or end of file
                long partSize = Math.min(PART_SIZE, filePosition - uploadFile.getOffset());

                Log.v(TAG, "AWS Uploading " + partNumber + " part");
                Log.v(TAG, "AWS Uploading " + String.valueOf(partSize) + " bytes..");

                UploadPartRequest uploadPartRequest = new UploadPartRequest()
                        .withKey(key)
                        .withBucketName(awsUploadsAudit)
                        .withUploadId(uploadFile.getAwsUploadId())
                        .withFileOffset(uploadFile.getOffset())
                        .withPartNumber(partNumber)
                        .withFile(file)
                        .withPartSize(partSize)
                        .withGeneralProgressListener(new BackupProgress(uploadFile));
                try {
                    UploadPartResult uploadResult = client.uploadPart(uploadPartRequest);
                    UploadFileETag.addPartETag(uploadFile, uploadResult.getPartETag());
                    uploadFile.setOffset(uploadFile.getOffset() + partSize);
                    uploadFile.save();
                    // The running total in the app settings grows by each confirmed part. The
                    // single-request branch adds the whole file size instead.
                    CommonSingleton.getInstance().getAppSetting().setBackupTotalUploadedFilesSize(CommonSingleton.getInstance().getAppSetting().getBackupTotalUploadedFilesSize() + partSize);
                    notifyBackupProgressUpdate(false, uploadFile, uploadFile.getOffset());

                } catch (AmazonServiceException ae) {

                    // Same reset as the upload loop, so a retry initiates afresh. Unlike that
                    // loop, the error is then thrown to the caller.
                    if ("NoSuchUpload".equals(ae.getErrorCode())) {
                        UploadFileETag.clearPartETags(uploadFile);
                        uploadFile.setAwsUploadId(null);
                        uploadFile.setOffset(0);
                        uploadFile.save();
                    }
                    ae.printStackTrace();
                    throw createAWSException(ae, null);
                } catch (AmazonClientException ae) {

                    ae.printStackTrace();
                    if (isNotHttpError(ae)) {
                        // Only errors that are not network failures clear the multipart state.
                        // After a network error the next call resumes at the saved offset.
                        abortMultipartBackUp(client, awsUploadsAudit, key, uploadFile);
                    }
                    throw createAWSException(ae, null);
                }
                // Checked after each part, so the parts already sent, the upload id and the offset
                // all stay saved. The cancel shows up as LvgBackupCancelException, and the flag is
                // cleared for the next backup.
                if (isBackupCanceled.compareAndSet(true, false)) {
                    try {
                        throw new LvgBackupCancelException("Backup Canceled");
                    } finally {
                        isBackupCanceled.set(false);
                    }
                }
                Log.i(TAG, "AWS chunk uploaded:" + partSize);
            }

            CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(
                    awsUploadsAudit,
                    key,
                    uploadFile.getAwsUploadId(),
                    UploadFileETag.getPartETags(uploadFile));

            try {
                // A failed completion aborts the upload before throwing, so the next attempt
                // starts over.
                client.completeMultipartUpload(compRequest);
                uploadFile.setAwsIsUpload(true);
                uploadFile.save();
            } catch (AmazonServiceException ae) {
                abortMultipartBackUp(client, awsUploadsAudit, key, uploadFile);
                ae.printStackTrace();
                throw createAWSException(ae, null);
            } catch (AmazonClientException ae) {
                Log.e(TAG, "BACKUP! AmazonClientException Step 3: Complete " + ae.getMessage());
                ae.printStackTrace();
                abortMultipartBackUp(client, awsUploadsAudit, key, uploadFile);
                throw createAWSException(ae, null);
            }
        } else {
            try {
                // The single-request branch for files up to PART_SIZE. The record, running total
                // and notification are updated only after putObject returns.
                PutObjectRequest putObjectRequest = new PutObjectRequest(awsUploadsAudit, key, file);
                putObjectRequest.setGeneralProgressListener(new BackupProgress(uploadFile));
                client.putObject(putObjectRequest);
                uploadFile.setOffset(uploadFile.getFileSize());
                uploadFile.setAwsIsUpload(true);
                uploadFile.save();
                CommonSingleton.getInstance().getAppSetting().setBackupTotalUploadedFilesSize(CommonSingleton.getInstance().getAppSetting().getBackupTotalUploadedFilesSize() + uploadFile.getFileSize());
                notifyBackupProgressUpdate(false, uploadFile, uploadFile.getFileSize());

            } catch (AmazonServiceException ex) {
                ex.printStackTrace();
                throw createAWSException(ex, null);
            } catch (AmazonClientException e) {
                e.printStackTrace();
                throw createAWSException(e, null);
            }
        }

    }


    /**
     * One putObject with no size check and no AWS catch blocks, so SDK exceptions reach the caller
     * unchanged. It uses the same key layout as uploadBackupFileAWS, and here the notification is
     * sent before the running total is updated.
     */
    protected void sendBackUpReport(BackupFiles uploadFile) throws AwsClientNotReadyException {
        AmazonS3 client = createAmazonS3Service(AMAZON_BACKUP);
        if (client == null) {
            throw new AwsClientNotReadyException();
        }
        LvgSettings serverSetting = CommonSingleton.getInstance().getServerSetting();
        File file = new File(uploadFile.getFilePath());

        String awsUploadsAudit = serverSetting.getAuditAwsUploadingBucket();
        //mobile-images/appName/yyyy/M/d/androidUid-HHmmss/fileName
        String backupFolder = "mobile-images";
        String key = String.format(Locale.US, "%s/%s/%s/%s/%s", backupFolder, CommonUtils.getAppName(), uploadFile.getCreateDateTimeAsYYYYMDString(), CommonUtils.getAndroidUid() + "-" + uploadFile.getCreateDateTimeAsHHmmssString(), file.getName());
        PutObjectRequest putObjectRequest = new PutObjectRequest(awsUploadsAudit, key, file);
        putObjectRequest.setGeneralProgressListener(new BackupProgress(uploadFile));
        client.putObject(putObjectRequest);
        uploadFile.setOffset(uploadFile.getFileSize());
        uploadFile.setAwsIsUpload(true);
        uploadFile.save();
        notifyBackupProgressUpdate(false, uploadFile, uploadFile.getFileSize());
        CommonSingleton.getInstance().getAppSetting().setBackupTotalUploadedFilesSize(CommonSingleton.getInstance().getAppSetting().getBackupTotalUploadedFilesSize() + uploadFile.getFileSize());

    }

    /**
     * Runs in the opposite order to abortMultipartUpload: the remote abort comes first, and local
     * ETags, id and offset are cleared only if it succeeds. On any AWS error the saved state stays
     * and the method returns false.
     */
    protected boolean abortMultipartBackUp(AmazonS3 client, String awsUploadsAudit, String key, BackupFiles uploadFile) {
        try {
            client.abortMultipartUpload(new AbortMultipartUploadRequest(awsUploadsAudit, key, uploadFile.getAwsUploadId()));
            UploadFileETag.clearPartETags(uploadFile);
            uploadFile.setAwsUploadId(null);
            uploadFile.setOffset(0);
            uploadFile.save();
            return true;
        } catch (AmazonServiceException e) {
            e.printStackTrace();
        } catch (AmazonClientException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Notify upload progress
     *
     * @param filesCount - files count is upload
     * @param maxPercent - max percent for one file
     * @param progress   - progress of one file
     */
    protected void notifyProgressUpdate(int filesCount, int maxPercent, int progress) {
        // Both inputs are clamped to 0..100 and then scaled by 100. For example, maxPercent 100
        // and progress 37 become 10000 and 3700.
        if (maxPercent < 0)
            maxPercent = 0;
        if (maxPercent > 100)
            maxPercent = 100;
        if (progress < 0)
            progress = 0;
        if (progress > 100)
            progress = 100;
        final int NORMAL_MAX_PROGRESS = maxPercent * 100;
        int NORMAL_PROGRESS = progress * 100;
        // From Android O, a progress notification is shown through startForeground only while
        // online with files pending; otherwise a generic foreground notification is shown. Both
        // use id 777, so each replaces the other.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (CommonUtils.isHasInternetConnection() && filesCount != 0) {
                Notification notification = NotificationByCmd.getForegroundProgressNotify(filesCount, NORMAL_MAX_PROGRESS, NORMAL_PROGRESS);
                startForeground(777, notification);
            } else {
                startNotifyForegroundService();
            }
        } else
            NotificationByCmd.notifyProgressUpload(filesCount, NORMAL_MAX_PROGRESS, NORMAL_PROGRESS);
    }

    protected void sendProgressToServerAndShowNotify(boolean isIntermediate, UploadFiles uploadFiles, long progress) {
        // The percentage comes from the returned event object, and the same value goes to the
        // notification and to the server.
        final EventUploadInfo eventUploadInfo = EventUploadInfo.postEventUploadInfo(isIntermediate, uploadFiles, progress);
        notifyProgressUpdate(getFileCounter(), 100, eventUploadInfo.currentUploadFileProgress);
        // The server call runs as a task submitted to CommonSingleton, so the upload loop does not
        // wait on it. Retrofit failures are only logged and never affect the upload state.
        CommonSingleton.submit(() -> {
            try {
                RestManager.getPublic().updateProgressUpload(uploadFiles.getTypeAsString(), uploadFiles.getFileUUID(), String.valueOf(eventUploadInfo.currentUploadFileProgress));
            } catch (RetrofitError e) {
                Log.i(TAG, "retrofit error -> updateProgressUpload -> " + e.getMessage());
            }

        });
    }

    protected void notifyBackupProgressUpdate(boolean isIntermediate, BackupFiles uploadFiles, long progress) {
        // Backup progress only updates a notification whose count comes from the total of backup
        // files; nothing is sent to the server.
        final EventUploadInfo eventUploadInfo = EventUploadInfo.postEventUploadInfo(isIntermediate, uploadFiles, progress);
        NotificationByCmd.notifyProgressBackup(BackupFiles.getTotalBackupFiles(), 100, eventUploadInfo.currentUploadFileProgress);
    }

    /**
     * Counts UploadFiles rows whose status is none of -5, 150 and -6. Rows put back with status -1
     * by a queue refresh are still counted.
     */
    protected int getFileCounter() {
        //only new and start processing files
        return new Select().from(UploadFiles.class).where("status != ? and status != ? and status != ? ",
                -5,
                150,
                -6).count();
    }

    /**
     * Create AWS exception based on the AmazonClientException exception
     *
     * @return AWS based on the AmazonClientException
     */
    private AwsUploadException createAWSException(AmazonClientException ce, UploadFiles uploadFiles) {
        // Chosen by overload resolution on the static type: a catch of AmazonClientException lands
        // here even when the object is a service exception. The code and type are passed as empty
        // strings.
        AwsUploadException exception;
        System.out.println("Caught an AmazonClientException.");
        System.out.println("Error Message: " + ce.getMessage());
        // Status 170 is saved only when a record is passed in.
        if (uploadFiles != null)
            uploadFiles.saveNewStatus(170);
        exception = new AwsUploadException(ce.getMessage(), "", "");
        return exception;
    }

    /**
     * Create AWS exception based on the AmazonServiceException exception
     *
     * @return AWS based on the AmazonServiceException
     */
    private AwsUploadException createAWSException(AmazonServiceException ce, UploadFiles uploadFiles) {
        // The service variant carries S3's error code and error type name into the exception,
        // besides the message.
        AwsUploadException exception;
        System.out.println("Caught an AmazonServiceException.");
        System.out.println("Error Message:    " + ce.getMessage());
        System.out.println("HTTP Status Code: " + ce.getStatusCode());
        System.out.println("AWS Error Code:   " + ce.getErrorCode());
        System.out.println("Error Type:       " + ce.getErrorType());
        System.out.println("Request ID:       " + ce.getRequestId());
        if (uploadFiles != null)
            uploadFiles.saveNewStatus(170);
        exception = new AwsUploadException(ce.getMessage(), ce.getErrorCode(), ce.getErrorType().name());
        return exception;
    }

    /**
     * Create AmazonS3Client with Cognito credentials
     *
     * @param awsSessionResponse - server settings with AWS configuration
     * @param amazonUploadType   - type of client to create
     * @return AmazonS3Client
     */
    protected static AmazonS3 createAmazonS3Client(LvgSettings awsSessionResponse, @AmazonUploadType int amazonUploadType) {
        // Starts from the upload settings. The audit type replaces both region and identity pool;
        // the other types replace the region with the Cognito region when one is set.
        String awsRegion = awsSessionResponse.getUploadingRegion();
        String cognitoRegion = awsSessionResponse.getUploadingRegionCognito();
        String identityPoolId = awsSessionResponse.getUploadingIdentityPoolId();
        if (amazonUploadType == AMAZON_AUDIT) {
            awsRegion = awsSessionResponse.getAuditAwsRegion();
            identityPoolId = awsSessionResponse.getAuditAwsIdentityPoolId();
        } else if (!TextUtils.isEmpty(cognitoRegion))
            awsRegion = cognitoRegion;
        // When the server system property is set, every client targets that server instead of AWS.
        if (System.getProperty("zalrotia.server") != null) {
            return createLocalAmazonS3Client(identityPoolId, Regions.fromName(awsRegion));
        }
        // The region given here is used for the Cognito credentials. The upload methods set the S3
        // region separately on the client.
        return new AmazonS3Client(new CognitoCachingCredentialsProvider(LvgApplication.getContext(), identityPoolId, Regions.fromName(awsRegion)));
    }

    /**
     * The client for -Dzalrotia.server=<url> (stubs/localserver): Cognito and S3 are that server,
     * whatever region is set on the client later, with the bucket in the path.
     */
    static AmazonS3 createLocalAmazonS3Client(String identityPoolId, Regions region) {
        String server = System.getProperty("zalrotia.server");
        // Anonymous credentials suffice for the identity client, and its endpoint is pointed at
        // the configured server so identity and credential calls go there.
        AmazonCognitoIdentityClient cognito = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials());
        cognito.setRegion(Region.getRegion(region));
        cognito.setEndpoint(server);
        // Gives the credentials provider the endpoint-bound Cognito client. The other nulls are
        // left for the SDK to handle.
        AmazonS3Client client = new AmazonS3Client(new CognitoCachingCredentialsProvider(LvgApplication.getContext(),
                null, identityPoolId, null, null, cognito, null)) {
            // The override points the endpoint back at the server after every region change;
            // otherwise the region set in the upload methods would move requests away from the
            // local server.
            @Override
            public void setRegion(Region region) {
                super.setRegion(region);
                setEndpoint(server);
            }
        };
        client.setEndpoint(server);
        // Path-style access keeps the host fixed for every bucket.
        client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        return client;
    }

    /**
     * Get AmazonS3Client, loading settings and creating clients if needed
     *
     * @param amazonUploadType - type of client to return
     * @return if success AmazonS3Client, else - null
     */
    protected static AmazonS3 createAmazonS3Service(@AmazonUploadType int amazonUploadType) {
        // Makes a blocking network request when either the upload or the audit settings are not
        // ready. The new settings are stored even if still incomplete, and on a Retrofit error it
        // returns null, which callers turn into AwsClientNotReadyException.
        if (!CommonSingleton.getInstance().getServerSetting().isAWSUploadSettingReady() ||
                !CommonSingleton.getInstance().getServerSetting().isAWSAuditSettingReady()) {
            try {
                LvgSettings resp = RestManager.getPublic().getSettings(null, null);
                CommonSingleton.getInstance().setServerSetting(resp);
            } catch (RetrofitError error) {
                error.printStackTrace();
                Email.sendError("CRITICAL", "Can't get settings from sever, AWS service critical error,", null, error);
                return null;
            }
        }

        // Each client is built only when none is cached, so a built client keeps the settings it
        // was created with. Both clients are built even when only one is requested.
        if (CommonSingleton.getInstance().getAwsUploadClient() == null) {
            AmazonS3 client = createAmazonS3Client(CommonSingleton.getInstance().getServerSetting(), AMAZON_UPLOAD);
            CommonSingleton.getInstance().setAwsUploadClient(client);
        }
        if (CommonSingleton.getInstance().getAwsAuditClient() == null) {
            AmazonS3 client = createAmazonS3Client(CommonSingleton.getInstance().getServerSetting(), AMAZON_AUDIT);
            CommonSingleton.getInstance().setAwsAuditClient(client);
        }

        if (amazonUploadType == AMAZON_UPLOAD) {
            return CommonSingleton.getInstance().getAwsUploadClient();
        } else if (amazonUploadType == AMAZON_AUDIT || amazonUploadType == AMAZON_BACKUP) {
            return CommonSingleton.getInstance().getAwsAuditClient();
        }
        // Reached only for a value outside the three constants.
        return null;
    }

    @Deprecated
    public static void createAmazonS3Service(Context context, OnAmazonS3ServiceCreated amazonS3ServiceCreated) {
        // The callback is invoked from inside the submitted task and may receive null.
        CommonSingleton.submit(() -> amazonS3ServiceCreated.created(createAmazonS3Service(AMAZON_UPLOAD)));
    }

    @Deprecated
    public static void uploadFileToAmazonS3(final String uuidFileName,
                                            final String awsUploadsBucket,
                                            final String uuidKey,
                                            final File file,
                                            final OnAmazonS3UploadResult onAmazonS3UploadResult) {
        // The task reports failure when the client or settings are missing. success() is called
        // only after both the S3 put and the server completion check succeed.
        CommonSingleton.submit(() -> {
            AmazonS3 client = createAmazonS3Service(AMAZON_UPLOAD);
            if (client == null) {
                Log.e(TAG, "Aws client not ready, LvgSetting not contain AWS setting or network error");
                onAmazonS3UploadResult.failure();
                return;
            }
            LvgSettings serverSetting = CommonSingleton.getInstance().getServerSetting();
            if (serverSetting == null) {
                Log.e(TAG, "LvgSetting is null or empty");
                onAmazonS3UploadResult.failure();
                return;
            }
            Region usWest2 = Region.getRegion(Regions.fromName(serverSetting.getUploadingRegion()));
            client.setRegion(usWest2);


            try {
                PutObjectRequest putObjectRequest = new PutObjectRequest(awsUploadsBucket, uuidKey, file);
                putObjectRequest.setGeneralProgressListener(new ProgressListener() {
                    // This method is called periodically as your transfer progresses
                    @Override
                    public void progressChanged(ProgressEvent progressEvent) {
                        // Passes each SDK progress event through unchanged.
                        onAmazonS3UploadResult.progress(progressEvent);
                    }
                });
                client.putObject(putObjectRequest);
                RestManager.getPublic().checkIfUploadCompleted(uuidFileName);
                onAmazonS3UploadResult.success();
            } catch (AmazonServiceException ce) {
                onAmazonS3UploadResult.failure();
                ce.printStackTrace();
            } catch (AmazonClientException ce) {
                onAmazonS3UploadResult.failure();
                ce.printStackTrace();
            } catch (RetrofitError retrofitError) {
                onAmazonS3UploadResult.failure();
                retrofitError.printStackTrace();
            }

        });
    }

    protected void startNotifyForegroundService() {
        // Every exception is caught, so a failure to enter the foreground is only logged.
        try {
            boolean isInternetConnected = CommonUtils.isHasInternetConnection();
            Notification notification = NotificationByCmd.getNotifyUploadService(isInternetConnected);
            startForeground(777, notification);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("!!!!", "BaseUploadService -> startForeground");
        }
    }

    /**
     * progress may fire many times while the request runs; success or failure ends each run that
     * reaches the catch blocks.
     */
    public interface OnAmazonS3UploadResult {
        void success();

        void progress(ProgressEvent progressEvent);

        void failure();
    }

    /**
     * Receives the result of createAmazonS3Service, which may be null.
     */
    public interface OnAmazonS3ServiceCreated {
        void created(AmazonS3 amazonS3Service);
    }

    /**
     * progress counts bytes since the last report and currentProgress counts bytes for this
     * request. The check runs before adding, so a report fires on the event after 1048576 bytes
     * are passed. With 400000-byte events, the fourth event reports offset + 1200000, and the
     * count restarts at 400000.
     */
    private class UploadProgress implements ProgressListener {
        private long progress = 0;
        private long currentProgress = 0;

        private UploadFiles uploadFiles;

        public UploadProgress(UploadFiles uploadFiles) {
            this.uploadFiles = uploadFiles;
        }

        @Override
        public void progressChanged(ProgressEvent progressEvent) {
            //notify every 1 mb
            if (progress > 1048576L) {
                progress = 0;
                sendProgressToServerAndShowNotify(true, uploadFiles, uploadFiles.getOffset() + currentProgress);
            }
            progress += progressEvent.getBytesTransferred();
            currentProgress += progressEvent.getBytesTransferred();
            // Each event also updates the upload statistics, with the photo flag false.
            UploadStatistic.getInstance().update(progressEvent.getEventCode(), false, uploadFiles.getFileSize(), progressEvent.getBytesTransferred());
        }
    }


    /**
     * Same throttling as UploadProgress, for backup records, without statistics.
     */
    private class BackupProgress implements ProgressListener {

        private long progress = 0;
        private long currentProgress = 0;

        private BackupFiles backupFiles;

        public BackupProgress(BackupFiles backupFiles) {
            this.backupFiles = backupFiles;
        }

        @Override
        public void progressChanged(ProgressEvent progressEvent) {

            if (progress > 1048576L) {
                progress = 0;
                // The offset is the start of the current part because it is saved only after the
                // part completes, so adding this request's bytes gives the file position.
                notifyBackupProgressUpdate(true, backupFiles, backupFiles.getOffset() + currentProgress);
            }
            progress += progressEvent.getBytesTransferred();
            currentProgress += progressEvent.getBytesTransferred();
        }
    }

    /**
     * Unlike the other listeners, there is no throttling: every progress event queries the
     * database and refreshes the notification.
     */
    private class UploadSnapshotProgress implements ProgressListener {
        private long currentProgress = 0;

        private PhotoFiles photoFiles;

        public UploadSnapshotProgress(PhotoFiles photoFiles) {
            this.photoFiles = photoFiles;
        }

        @Override
        public void progressChanged(ProgressEvent progressEvent) {
            // The number of photo files currently uploading, used as the file count in the
            // notification.
            int countUpload = PhotoFiles.getCountUploadingFiles();
            // The percentage comes from the bytes sent so far, computed in long; with a size of 0
            // this divides by zero. Example: size 1000, 250 bytes sent in total, gives 25.
            currentProgress += progressEvent.getBytesTransferred();
            int progress = (int) (currentProgress * 100 / photoFiles.getFileSize());
            UploadStatistic.getInstance().update(progressEvent.getEventCode(), true, photoFiles.getFileSize(), progressEvent.getBytesTransferred());
            notifyProgressUpdate(countUpload, 100, progress);
        }
    }

    /**
     * Resets only the backup cancel flag; isUpdateQueryNeeded is left as it is.
     */
    public static void clearValues() {
        isBackupCanceled.set(false);
    }
}
