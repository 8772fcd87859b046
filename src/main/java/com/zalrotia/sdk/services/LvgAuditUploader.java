/*
 * Uploads locally saved audit files to an Amazon S3 bucket on a background thread. upload() first
 * has Audit write each audit type to a file, then walks the AuditFiles records, checks each file
 * on disk and passes it to awsUploadAudit. awsUploadAudit builds the object key and sends the file
 * through a client from createAmazonS3Service. The server settings and the client are kept in
 * CommonSingleton, so they are fetched or built only when missing and are then reused by later
 * passes. A static atomic flag lets only one pass run at a time.
 */
package com.zalrotia.sdk.services;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.model.AuditFiles;
import com.zalrotia.sdk.log.audit3.Audit;
import com.zalrotia.sdk.services.exception.AwsClientNotReadyException;
import com.zalrotia.sdk.services.exception.AwsUploadException;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import restmodule.models.Email;
import restmodule.models.setting.LvgSettings;
import restmodule.net.RestManager;

import retrofit.RetrofitError;

public class LvgAuditUploader
{
    private static final String TAG = LvgAuditUploader.class.getSimpleName();

    /**
     * Set when a pass begins and cleared in the finally block; a call to upload() while it is true
     * returns at once, and the request is not queued.
     */
    private static final AtomicBoolean isAuditUploadBusy = new AtomicBoolean(false);

    private Thread thread;

    /**
     * Created lazily by getInstance() on first use and returned on every later call.
     */
    private static LvgAuditUploader lvgAuditUploader;

    public static LvgAuditUploader getInstance()
    {
        if (lvgAuditUploader == null)
            lvgAuditUploader = new LvgAuditUploader();
        return lvgAuditUploader;
    }

    public void upload()
    {
        // compareAndSet checks and claims the flag in one step, so two callers at the same moment
        // cannot both start a thread.
        if (isAuditUploadBusy.compareAndSet(false, true))
        {
            thread = new Thread(() ->
            {
                Log.d(TAG, "Start upload audit file");
                try
                {
                    Log.d(TAG, "Create upload audit file for upload");
                    // Writes the collected audit data of each type out to a file first, so the
                    // records listed next include everything gathered up to now.
                    for (String auditType : Audit.auditTypeNames)
                        Audit.saveToFile(auditType);

                    List<AuditFiles> files = AuditFiles.getAuditFiles();

                    for (AuditFiles aLogFile : files)
                    {
                        File f = new File(aLogFile.getAuditFilePath());
                        if (!f.exists())
                        {
                            Log.d(TAG, "Invalid audit file: file not exists");
                            aLogFile.delete();
                            // return leaves the whole pass, not just this record, so any files
                            // after it wait for the next call to upload().
                            return;
                        }

                        // An empty file is removed from disk and from the database without being
                        // uploaded, and the pass also ends here.
                        if (f.length() == 0)
                        {
                            Log.d(TAG, "Invalid audit file length=0");
                            f.delete();
                            aLogFile.delete();
                            return;
                        }

                        try
                        {
                            awsUploadAudit( aLogFile);
                            // The file and its record are removed only after putObject finished
                            // without an exception; on either AWS exception below both stay, so
                            // the file is tried again on a later pass.
                            f.delete();
                            aLogFile.delete();
                            Log.d(TAG, "Audit file is uploaded - > " + f.getName());
                        } catch (AwsUploadException e)
                        {
                            e.printStackTrace();
                        } catch (AwsClientNotReadyException e)
                        {
                            e.printStackTrace();
                        }

                    }
                } finally
                {
                    // Runs however the thread ends, including the early returns and unexpected
                    // exceptions, so a failed pass does not block later calls to upload().
                    isAuditUploadBusy.set(false);
                }
            });

            thread.start();
        }
    }

    protected void awsUploadAudit( AuditFiles auditFile) throws AwsUploadException, AwsClientNotReadyException
    {
        AmazonS3 s3Client = createAmazonS3Service();
        // A null client means the settings could not be loaded; upload() catches this exception
        // and keeps the file.
        if (s3Client == null)
            throw new AwsClientNotReadyException();
        LvgSettings settings = CommonSingleton.getInstance().getServerSetting();

        File file = new File(auditFile.getAuditFilePath());

        String bucketName = settings.getAuditAwsUploadingBucket();

        // Month and day are not zero padded and come from the device clock and default time zone,
        // so the ninth day of the third month gives 3/9 rather than 03/09.
        String todayFolder = new SimpleDateFormat("yyyy/M/d", Locale.US).format(new Date());

        // Key layout is auditType/appName/year/M/d/fileName, so objects are grouped by audit type,
        // then by app, then by day.
        String key = String.format(Locale.US, "%s/%s/%s/%s", auditFile.getAuditFileType(), CommonUtils.getAppName(), todayFolder, file.getName());
        Log.d(TAG, " Upload bucket : " + bucketName);
        Log.d(TAG, " Upload to : " + key);

        try
        {
            s3Client.putObject(bucketName, key, file);
        } catch (AmazonServiceException ase)
        {
            // Only service-side errors, where AWS answered with an error, send an email report;
            // client-side errors are converted and rethrown without one.
            Email.sendError("CRITICAL", "Online upload photo service, AWS service critical error,", null, ase);
            throw createAWSException(ase);
        } catch (AmazonClientException e)
        {
            throw createAWSException(e);
        }
    }

    protected AmazonS3 createAmazonS3Service()
    {
        // Settings are fetched again from the server when either the upload or the audit AWS
        // setting is not ready, before any client is made from them.
        if (!CommonSingleton.getInstance().getServerSetting().isAWSUploadSettingReady()
                || !CommonSingleton.getInstance().getServerSetting().isAWSAuditSettingReady())
        {
            try
            {
                LvgSettings settings = RestManager.getPublic().getSettings(null, null);
                CommonSingleton.getInstance().setServerSetting(settings);
            } catch (RetrofitError e)
            {
                e.printStackTrace();
                Email.sendError("CRITICAL", "Can't get settings from sever, AWS service critical error,", null, e);
                // Returning null here makes awsUploadAudit throw AwsClientNotReadyException.
                return null;
            }
        }

        // The client is built once and cached in CommonSingleton; a later settings refresh does
        // not rebuild it while a cached client exists.
        if (CommonSingleton.getInstance().getAwsAuditClient() == null)
        {
            AmazonS3 service = createAmazonS3Client(CommonSingleton.getInstance().getServerSetting());
            CommonSingleton.getInstance().setAwsAuditClient(service);
        }
        return CommonSingleton.getInstance().getAwsAuditClient();
    }

    protected AmazonS3 createAmazonS3Client(LvgSettings settings)
    {
        String regionStr = settings.getAuditAwsRegion();
        String identityPoolId = settings.getAuditAwsIdentityPoolId();
        // When this system property is set, the client comes from BaseUploadService instead of
        // Cognito credentials.
        if (System.getProperty("zalrotia.server") != null) {
            return BaseUploadService.createLocalAmazonS3Client(identityPoolId, Regions.fromName(regionStr));
        }

        // Credentials come from the Cognito identity pool named in the settings; Regions.fromName
        // throws IllegalArgumentException for a region name it does not recognise.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                LvgApplication.getContext(),
                identityPoolId,
                Regions.fromName(regionStr)
        );

        return new AmazonS3Client(credentialsProvider);
    }

    private AwsUploadException createAWSException(AmazonServiceException ase)
    {
        System.out.println("Caught an AmazonServiceException.");
        System.out.println("Error Message:    " + ase.getMessage());
        System.out.println("HTTP Status Code: " + ase.getStatusCode());
        System.out.println("AWS Error Code:   " + ase.getErrorCode());
        System.out.println("Error Type:       " + ase.getErrorType());
        System.out.println("Request ID:       " + ase.getRequestId());

        // Carries the message, the AWS error code and the error type name into the
        // AwsUploadException.
        return new AwsUploadException(ase.getMessage(), ase.getErrorCode(), ase.getErrorType().name());
    }

    private AwsUploadException createAWSException(AmazonClientException ase)
    {
        System.out.println("Caught an AmazonClientException.");
        System.out.println("Error Message: " + ase.getMessage());
        // A client-side failure has no AWS error code or type, so both are passed as empty
        // strings.
        return new AwsUploadException(ase.getMessage(), "", "");
    }
}
